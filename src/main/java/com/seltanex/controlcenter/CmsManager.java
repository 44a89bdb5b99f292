package com.seltanex.controlcenter;

/**
 * Opens units for management.
 */
public interface CmsManager
{
	/**
	 * Opens the unit in its own tab, or finds the tab it already has; switchTo selects that tab.
	 */
	void manageCmsUnit(UnitData unit, boolean switchTo);
}
