package com.seltanex.solarnet;

/**
 * A unit that is only a SolarTrak modem, with no sign, arrow board or camera the server knows of.
 */
public abstract class SolarTrakUnit extends Asset {
	/**
	 * The class is abstract; the info goes unchanged to Asset.
	 */
	public SolarTrakUnit(AssetInfo info) {
		super(info);
	}
}
