package com.seltanex.net;

/**
 * How a server-side communicator talks to its unit: for NTCIP signs the SNMP community, and the
 * time and number of tries each request gets.
 */
public class CommunicatorPreferences
{
	/**
	 * MockCommunicator reports this as the unit's NTCIP community string.
	 */
	public String community = "public";
	public long timeout = 5000;
	public int retries = 2;
}
