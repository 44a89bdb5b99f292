package com.seltanex.util;

/**
 * Handles notification that a lengthy operation was performed.
 */
public interface Notifiable
{
	/**
	 * Reports intermediate progress; notifyFinished is called once at the end.
	 */
	public void notify(int value);
	public void notifyFinished();
}
