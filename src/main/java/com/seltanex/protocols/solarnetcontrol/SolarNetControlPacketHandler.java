/*
 * Gives one empty method for each SolarNet control message type, so a listener subclass overrides
 * only the messages it needs. Each message's invoke method chooses which of these methods it
 * calls, and SolarNetControlProtocol passes every received message to every registered handler in
 * turn.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.solarnet.messages.MsgCreateOrganization;

/**
 * Receives SolarNet control messages; every method does nothing unless overridden.
 */
public class SolarNetControlPacketHandler
{
	public void handlePacket(MsgResponse msg) {}
	public void createAccount(MsgCreateAccount msg) {}
	public void createUnit(MsgCreateUnit msg) {}
	public void createOrganization(MsgCreateOrganization msg) {}
	public void getUnitList(MsgGetUnitList msg) {}
	public void unitList(MsgUnitList msg) {}
	public void getUserList(MsgGetUserList msg) {}
	public void userList(MsgUserList msg) {}
	public void deleteUser(MsgDeleteUserAccount msg) {}
	public void deleteUnit(MsgDeleteUnit msg) {}
	public void setCurrentOrganization(MsgSetCurrentOrganization msg) {}
	public void setCurrentUnit(MsgSetCurrentUnit msg) {}
	/**
	 * MsgUnitConnected arrives here, and it is the server's answer to MsgSetCurrentUnit.
	 */
	public void connectedToUnit(MsgUnitConnected msg) {}
	public void getOrganizationList(MsgGetOrganizationList msg) {}
	public void organizationList(MsgOrganizationList msg) {}
	public void getNotifications(MsgGetNotifications msg) {}
	/**
	 * Gson skips transient fields, so only the packed arrays of each group arrive; the add lists
	 * are not filled on this side.
	 */
	public void setNotifications(MsgSetNotifications msg) {}
	public void getLogs(MsgGetLogs msg) {}
	public void logs(MsgLogs msg) {}
	public void authenticate(MsgAuthenticate msg) {}
	public void reconnect(MsgRequestReconnect msg) {}
	public void libraryDescription(MsgLibraryDescription msg) {}
	public void font(MsgFont msg) {}
	public void unassignedUnits(MsgGetUnassignedUnits msg) {}
	public void organizationSettings(MsgOrganizationSettings msg) {}
	public void debugUnit(MsgDebugUnit msg) {}
	public void positionHistory(MsgPositionHistory msg) {}
	public void findUnit(MsgFindUnit msg) {}
	public void atennaHistory(MsgAntennaHistory msg) {}
	public void batteryInfo(MsgBatteryInfo msg) {}
	public void connectionlessProtocol(MsgConnectionlessProtocol msg) {}
	public void itsDataSources(MsgItsDataSources msg) {}
	public void jobsiteList(MsgJobsiteList msg) {}
	/**
	 * A single message type serves as a query, as a full list, as updates and as deletes, so an
	 * override must check query and which arrays are set.
	 */
	public void scenarioList(MsgScenarioList msg) {}
	/**
	 * The same message is used for the query and for the reply, so an override tells them apart by
	 * the query flag.
	 */
	public void sensorHistory(MsgSensorHistory msg) {}
	/**
	 * A colorCode of -1 means the unit is inactive.
	 */
	public void unitStatus(MsgUnitStatus msg) {}
}
