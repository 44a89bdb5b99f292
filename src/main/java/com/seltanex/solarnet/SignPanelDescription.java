/*
 * Holds a sign panel's pixel width and height as an embedded database value; two panels are equal
 * when both sizes match, and the hash combines them.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Embedded;

/**
 * Size in pixels of one of a sign's panels.
 */
@Embedded
public class SignPanelDescription
{
	public int boardWidth, boardHeight;

	@Override
	public boolean equals(Object o) {
		return o instanceof SignPanelDescription && boardWidth == ((SignPanelDescription)o).boardWidth && boardHeight == ((SignPanelDescription)o).boardHeight;
	}

	@Override
	public int hashCode() {
		return boardWidth * 31 + boardHeight;
	}
}
