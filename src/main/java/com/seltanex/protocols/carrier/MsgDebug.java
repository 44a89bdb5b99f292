/*
 * Bundles debug switches, optional organization and font targets and a result string as control
 * packet 38; invoke passes the whole packet to the handler's debug method.
 */
package com.seltanex.protocols.carrier;

public class MsgDebug extends CarrierControlPacket
{
	public static final int ID = 38;
	
	/**
	 * Every switch starts false; the organization fields start null and the font hash starts as an
	 * empty string.
	 */
	public boolean dumpAllStacks = false;
	public boolean countActiveConnectingThreads = false;
	
	public boolean regenerateInterchangeReports = false;
	public boolean upgradeReport = false;
	public boolean debugSolarTrak = false;
	public boolean debugServerConnections = false;
	public String result;
	public boolean checkForDuplicateSolarcomms = false;
	public boolean fetchDuplicateSolarcommsInSolarTechOrganization = false;
	public boolean debugOrganization = false;
	public String organizationID = null;
	public String organizationName = null;
	public boolean deleteFontFromDatabase = false;
	public String targetDeleteFontMd5 = "";
	
	public int getID() { return ID; }
	
	
	public void invoke(CarrierControlPacketHandler h)
	{
		h.debug(this);
	}
	
}
