/*
 * Declares two drawing operations: multi-line text within a given size, and a single-colour pixel
 * mask.
 */
package com.seltanex.gui;

public interface LowLevelGraphics {
	public void drawMultiLineString(String message, int padding, int x_size, int y_size);
	public void drawMonochromePixelImage( int left, int top, int[][] mask, int width, int height, int maxCol, int maxLine, int colour);
}
