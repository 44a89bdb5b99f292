package com.seltanex.controlcenter;

/**
 * Program-wide switches.
 */
public class App
{
	/**
	 * Developer mode: adds the developer submenu to the unit menu and keeps unit connections open.
	 */
	public static boolean hasThePower = false;
}
