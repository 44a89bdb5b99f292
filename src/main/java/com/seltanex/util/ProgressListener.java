/*
 * Receives progress as an int amount done out of an int total.
 */
package com.seltanex.util;

public interface ProgressListener
{
	public void progress(int amountDownloaded, int out_of);
}
