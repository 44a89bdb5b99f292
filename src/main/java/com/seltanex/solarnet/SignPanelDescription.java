package com.seltanex.solarnet;

/**
 * The size in pixels of one sign panel as the sign reported it.
 */
public class SignPanelDescription {
	public int boardWidth = -1;
	public int boardHeight = -1;

	@Override
	public boolean equals(Object o) {
		return o instanceof SignPanelDescription && ((SignPanelDescription) o).boardWidth == boardWidth && ((SignPanelDescription) o).boardHeight == boardHeight;
	}

	@Override
	public int hashCode() {
		return boardWidth * 31 + boardHeight;
	}
}
