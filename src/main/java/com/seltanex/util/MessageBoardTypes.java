/*
 * Holds string identifiers for message-board types as public constants; being Strings, they are
 * compared with equals.
 */
package com.seltanex.util;

public class MessageBoardTypes
{
	static public final String MB_TYPE_NONE			= "none";
	static public final String MB_TYPE_AB			= "arrowboard";
	static public final String MB_TYPE_RADAR_SPEED_TRAILER	= "radartrailer";
	static public final String MB_TYPE_SPEED_LIMIT_TRAILER	= "speedtrailer";
	static public final String MB_TYPE_CHARACTER_CELL	= "charcell";
	static public final String MB_TYPE_LINE_MATRIX = "linematrix";
	static public final String MB_TYPE_FULL_MATRIX = "fullmatrix";
}
