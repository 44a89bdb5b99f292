/*
 * Defines one method that asks an object to save its data.
 */
package com.seltanex.util;

public interface Saveable
{
	public abstract void saveData();
}
