package com.seltanex.render;

import java.util.Iterator;

/**
 * A transition: the frames shown between one frame and the next.
 */
public interface SpecialEffect
{
	/**
	 * May be called more than once; effects built by SpecialEffects give a fresh iterator over the
	 * same frames on each call.
	 */
	Iterator<DisplayFrame> frameIterator();
}
