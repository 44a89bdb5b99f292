package com.seltanex.controlcenter;

/**
 * Program-wide switches.
 */
public class App
{
	/**
	 * Developer mode (-Dcontrolcenter.hasThePower=true): adds the developer submenu to the unit menu,
	 * offers synthetic (mock) units in the New Unit dialog and keeps unit connections open.
	 */
	public static boolean hasThePower = Boolean.getBoolean("controlcenter.hasThePower");
}
