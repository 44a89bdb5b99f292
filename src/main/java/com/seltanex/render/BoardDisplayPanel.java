package com.seltanex.render;

/**
 * Anything frames are drawn to: a preview panel, an off-screen buffer or a sign's LED driver.
 */
public interface BoardDisplayPanel
{
	int boardWidth();
	int boardHeight();

	/**
	 * Rough time one frame takes to draw, in milliseconds.
	 */
	int getDrawTime();

	/**
	 * DisplayBuffer passes the frame's own pixel density here.
	 */
	void draw(DisplayFrame frame, int pixelDensity);
}
