package com.seltanex.controlcenter;

/**
 * A tab that manages a unit; the tab's close button calls close() instead of removing the tab.
 */
public interface CmsUnitManager
{
	/**
	 * The tab stays unless the implementation removes it.
	 */
	void close();
}
