package com.seltanex.util;

import com.seltanex.render.DisplayFrame;

/**
 * Callback for the frames a display panel draws.
 */
public interface DrawListener
{
	/** Called with each frame a display panel draws. */
	public void draw(DisplayFrame frame);
}
