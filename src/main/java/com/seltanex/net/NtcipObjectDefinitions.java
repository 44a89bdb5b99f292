package com.seltanex.net;

import org.snmp4j.smi.OID;

/**
 * The SNMP objects an NTCIP sign is driven with: NTCIP 1203 (dms), NTCIP 1201 (global) and
 * MIB-II. A scalar's oid ends in its instance ".0"; a table column's oid takes the row's index.
 */
public class NtcipObjectDefinitions
{
	/**
	 * Both prefixes end in a dot, so each object's own arcs are appended as text.
	 */
	private static final String DMS = "1.3.6.1.4.1.1206.4.2.3.";
	private static final String GLOBAL = "1.3.6.1.4.1.1206.4.2.6.";

	/**
	 * One object's oid as dotted text; at() turns it into an instance oid.
	 */
	public static class ObjectDefinition
	{
		public final String oid;

		ObjectDefinition(String oid)
		{
			this.oid = oid;
		}

		/** The instance: the scalar itself, or the column at the row's index. */
		public OID at(int... index)
		{
			// A new OID is built on each call, so one caller's changes never reach another. With
			// no index the oid is unchanged, so scalars carry their ".0" in the text. For example,
			// dmsMessageStatus.at(3, 1) ends in "5.8.1.9.3.1".
			return new OID(oid).append(new OID(index));
		}
	}

	/** An object of the dms tree that no sign has; every model lists it as unsupported. */
	public final ObjectDefinition fake1 = new ObjectDefinition(DMS + "0.0");

	/**
	 * MIB-II sysUpTime.0, in hundredths of a second.
	 */
	public final ObjectDefinition sysUpTime = new ObjectDefinition("1.3.6.1.2.1.1.3.0");
	// moduleTable of the controller (row 1)
	public final ObjectDefinition moduleMake = new ObjectDefinition(GLOBAL + "1.3.1.3");
	public final ObjectDefinition moduleModel = new ObjectDefinition(GLOBAL + "1.3.1.4");
	public final ObjectDefinition moduleVersion = new ObjectDefinition(GLOBAL + "1.3.1.5");
	/** Seconds since 1970, UTC. */
	public final ObjectDefinition globalTime = new ObjectDefinition(GLOBAL + "3.1.0");

	public final ObjectDefinition dmsSignType = new ObjectDefinition(DMS + "1.2.0");
	public final ObjectDefinition vmsCharacterHeightPixels = new ObjectDefinition(DMS + "2.1.0");
	public final ObjectDefinition vmsCharacterWidthPixels = new ObjectDefinition(DMS + "2.2.0");
	public final ObjectDefinition vmsSignHeightPixels = new ObjectDefinition(DMS + "2.3.0");
	public final ObjectDefinition vmsSignWidthPixels = new ObjectDefinition(DMS + "2.4.0");
	public final ObjectDefinition numFonts = new ObjectDefinition(DMS + "3.1.0");
	/**
	 * fontTable columns, indexed by the font row from 1 to numFonts.
	 */
	public final ObjectDefinition fontNumber = new ObjectDefinition(DMS + "3.2.1.2");
	public final ObjectDefinition fontName = new ObjectDefinition(DMS + "3.2.1.3");
	public final ObjectDefinition defaultFont = new ObjectDefinition(DMS + "4.5.0");
	// dmsMessageTable, indexed by memory type and message number
	public final ObjectDefinition dmsMessageMultiString = new ObjectDefinition(DMS + "5.8.1.3");
	public final ObjectDefinition dmsMessageOwner = new ObjectDefinition(DMS + "5.8.1.4");
	public final ObjectDefinition dmsMessageCRC = new ObjectDefinition(DMS + "5.8.1.5");
	public final ObjectDefinition dmsMessageRunTimePriority = new ObjectDefinition(DMS + "5.8.1.8");
	public final ObjectDefinition dmsMessageStatus = new ObjectDefinition(DMS + "5.8.1.9");
	public final ObjectDefinition dmsSWReset = new ObjectDefinition(DMS + "6.2.0");
	/** Duration (2), priority, memory type, number (2), CRC (2), source address (4). */
	public final ObjectDefinition dmsActivateMessage = new ObjectDefinition(DMS + "6.3.0");
	/** Memory type, number (2), CRC (2) of the message shown. */
	public final ObjectDefinition dmsMsgTableSource = new ObjectDefinition(DMS + "6.5.0");
	public final ObjectDefinition dmsIllumMaxPhotocellLevel = new ObjectDefinition(DMS + "7.2.0");
	public final ObjectDefinition dmsIllumPhotocellLevelStatus = new ObjectDefinition(DMS + "7.3.0");
	public final ObjectDefinition shortErrorStatus = new ObjectDefinition(DMS + "9.7.1.0");
	/** Hundredths of a volt. */
	public final ObjectDefinition signVolts = new ObjectDefinition(DMS + "9.8.1.0");
	/** Degrees Celsius. */
	public final ObjectDefinition tempMaxAmbient = new ObjectDefinition(DMS + "9.9.4.0");
}
