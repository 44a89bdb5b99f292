/*
 * Reports a fixed board size and draw time to whatever lays out text, while draw discards every
 * frame, so nothing is ever shown.
 */
package com.seltanex.render;

/**
 * A board that shows nothing, for laying out text off-screen.
 */
public class NullDisplayPanel implements BoardDisplayPanel
{
	private final int width, height, drawTime;

	/**
	 * Without a draw time, the board reports 0.
	 */
	public NullDisplayPanel(int width, int height) {
		this(width, height, 0);
	}

	public NullDisplayPanel(int width, int height, int drawTime) {
		this.width = width;
		this.height = height;
		this.drawTime = drawTime;
	}

	@Override
	public int boardWidth() {return width;}
	@Override
	public int boardHeight() {return height;}
	@Override
	public int getDrawTime() {return drawTime;}
	@Override
	public void draw(DisplayFrame frame, int pixelDensity) {}
}
