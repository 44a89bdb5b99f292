/*
 * Stand-in for the sign's LED display driver, which is the device's software, not this project's:
 * it passes the frames it is given to a panel on screen (or any other BoardDisplayPanel).
 */
package com.seltanex.display;

import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFrame;

public class DisplayDriver implements BoardDisplayPanel
{
	private final BoardDisplayPanel panel;

	public DisplayDriver(BoardDisplayPanel panel)
	{
		this.panel = panel;
	}

	public int boardWidth() { return panel.boardWidth(); }
	public int boardHeight() { return panel.boardHeight(); }
	public int getDrawTime() { return panel.getDrawTime(); }

	public void draw(DisplayFrame frame, int pixelDensity)
	{
		panel.draw(frame, pixelDensity);
	}

	/** The sign re-checks its link to the LED modules in idle time; a panel has no such link. */
	public void commParanoia(long millis)
	{
	}
}
