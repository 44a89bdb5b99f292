/*
 * Queries or sets an organization's settings: upgrade and password automation, arrowboard pattern
 * permission, two gateway endpoints with a key, a timeout, contact info and API key state. invoke
 * routes the message to the handler's organizationSettings method.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.ContactInfo;
import com.seltanex.util.Utilities;

public class MsgOrganizationSettings extends SolarNetControlMessage
{
	public static final int ID = 27;
	
	public boolean query; // otherwise it's "set".
	public boolean automaticUpgrades;
	public boolean automaticPasswords;
	public boolean canChangeArrowboardPatterns;
	public boolean useGateway;
	public String gatewayHost;
	public int gatewayPort;
	public byte[] gatewayKey;
	public String gatewayHost2;
	public int gatewayPort2;
	/**
	 * Stays at -1 unless set; toString prints it followed by an "s".
	 */
	public int timeout = -1;
	public ContactInfo contactInfo;
	public String apiKey = "";
	public boolean apiKeyValid = false;
	public String apiUserName;
	
	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.organizationSettings(this);
	}
	
	@Override
	public String toString()
	{
		// Prints the mode, three flags, both gateway endpoints, the timeout, the key bytes and the
		// API key fields. canChangeArrowboardPatterns, contactInfo and apiUserName are left out.
		return "{" + ((query) ? "query" : "set: ") + (automaticUpgrades ? "automatic upgrades" : "no automatic upgrades") + ", " + (automaticPasswords ? "automatic passwords" : "no automatic passwords") + ", " + (useGateway ? "use VPN gateway" : "no VPN gateway") + " (" + gatewayHost + ":" + gatewayPort + ", " + gatewayHost2 + ":" + gatewayPort2 + ", " + timeout + "s, " + Utilities.arrayToString(gatewayKey) + " apiKey " + apiKey + " apiKeyValid "+ apiKeyValid + ")}";
	}			
}
