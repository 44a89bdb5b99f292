/*
 * Defines a callback that receives the chosen scrolling-text prefix, suffix, interval string and
 * duration.
 */
package com.seltanex.util;

public interface ScrollingTextRequester
{
	public void handleScrollingText(String prefix, String suffix, String saveIntervalString, int duration);
}
