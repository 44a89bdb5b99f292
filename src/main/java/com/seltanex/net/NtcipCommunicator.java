/*
 * Maps the program's sign requests onto SNMP GETs and SETs of NTCIP objects. connect opens the
 * transport and reads the controller's make, model and version. Those pick the quirks object that
 * get() consults on every read: values a model fixes are filled in locally, and objects it lacks
 * come back null without being asked. Default and override messages are held here, and a set
 * override wins; showing one validates it in a changeable row before activating it. All traffic
 * goes through the synchronized send, which stamps the traffic times and turns timeouts and SNMP
 * error statuses into IOExceptions.
 */
package com.seltanex.net;

import com.seltanex.controlcenter.UnitData;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.solarnet.ConnectionLog;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.solarnet.Organization;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Drives an NTCIP 1203 sign over SNMP (v1, UDP or, with ntcipTransportType "tcp", TCP; port 161
 * unless the address names one). The sign's make, model and version choose its NtcipQuirks.
 * A message is shown by writing its MULTI text into a changeable message and activating it. The
 * sign has no named libraries: those live in the message cache. What NTCIP has no object for
 * fails with an IOException.
 */
public class NtcipCommunicator extends CachedLibraryCommunicator
{
	private static final String LOG_ID = "NtcipCommunicator";
	private static final NtcipObjectDefinitions OBJECTS = new NtcipObjectDefinitions();
	/**
	 * Memory types of the NTCIP 1203 message table: the changeable rows this class writes, and the
	 * blank message used to clear the sign.
	 */
	private static final int CHANGEABLE = 3, BLANK = 7;
	/**
	 * dmsMessageStatus values: the two requests written to a row, and the two states read back
	 * while the sign checks it.
	 */
	private static final int MODIFY_REQUEST = 6, VALIDATE_REQUEST = 7, VALIDATING = 3, VALID = 4;
	/**
	 * dmsSignType names in the order of their codes 1 to 6; requestMessageBoardType indexes this
	 * array with the code minus one.
	 */
	private static final String[] SIGN_TYPES = { "other", "bos", "cms", "vmsChar", "vmsLine", "vmsFull" };

	/**
	 * Shared by every send. Community, version, timeout and retries are set in the constructor,
	 * and the address is set at each connect.
	 */
	private final CommunityTarget<Address> target = new CommunityTarget<Address>();
	/** What this communicator showed, by its MULTI text, so the sign's report names the same sequence. */
	private final Map<String, Sequence> shown = new ConcurrentHashMap<String, Sequence>();
	/**
	 * Null while disconnected, which makes send fail before anything goes out.
	 */
	private Snmp snmp;
	/**
	 * Stays at the defaults until requestBaseNtcipUnitData has read the controller's identity, so
	 * that first read itself goes through the default quirks.
	 */
	private NtcipQuirks quirks = new NtcipQuirks();
	private MessageBoardDisplayInfo displayInfo;
	private ConnectionLog connectionLog;
	/**
	 * Kept only here; the sign holds just the one message last activated. A set override hides the
	 * default until it is cleared.
	 */
	private Sequence defaultMessage, overrideMessage;
	/**
	 * Volatile so the traffic getters can read them without taking the send lock.
	 */
	private volatile long lastSent, lastReceived;

	public NtcipCommunicator(Organization organization, UnitData ud, CommunicatorPreferences preferences)
	{
		super(ud);
		if (preferences == null)
			preferences = new CommunicatorPreferences();
		target.setCommunity(new OctetString(preferences.community));
		// SNMP v1 with a community string. Timeout and retries decide how long send waits before
		// it reports a missing answer.
		target.setVersion(SnmpConstants.version1);
		target.setTimeout(preferences.timeout);
		target.setRetries(preferences.retries);
	}

	/** The sign reports nothing by itself. */
	@Override
	protected void setCapabilityFlags()
	{
	}

	/**
	 * Returned, not thrown, so each caller writes throw unsupported(...) and the compiler sees the
	 * method end there.
	 */
	private IOException unsupported(String what)
	{
		return new RequestFailedException(what + " is not served over NTCIP");
	}

	/** The quirks of the sign's model; a model without any gets the defaults. */
	private static NtcipQuirks quirksFor(String make, String model, String version)
	{
		// Make, model and version are joined, upper-cased and stripped to letters and digits, so
		// spacing and punctuation do not matter: "ab", "x-1" and "2.0" give "ABX120". A null part
		// reads as "null".
		String s = (make + model + version).toUpperCase().replaceAll("[^A-Z0-9]", "");
		// Narrower markers are tested before the broader ones they belong with, so the first match
		// picks the most specific quirks class. Reordering these tests would hand a specific model
		// the general quirks.
		if (s.contains("XYBERTEX"))
			return new NtcipWancoQuirks.NtcipWancoXyberteXQuirks(make, model, version);
		if (s.contains("LPSTANDARDV001"))
			return new NtcipWancoQuirks.NtcipWancoLPSTANDARDV001Quirks(make, model, version);
		if (s.contains("WANCO"))
			return new NtcipWancoQuirks(make, model, version);
		if (s.contains("TRAFIX3"))
			return new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks.NtcipSolartechTrafix3Quirks(make, model, version);
		if (s.contains("TRAFIX1"))
			return new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks.NtcipSolartechTrafix1Quirks(make, model, version);
		if (s.contains("TRAFIX"))
			return new NtcipSolartechQuirks.NtcipSolartechTrafixQuirks(make, model, version);
		if (s.contains("SOLARTECH"))
			return new NtcipSolartechQuirks(make, model, version);
		return new NtcipQuirks(make, model, version);
	}

	// SNMP

	/**
	 * The values of the objects, null for each one the model does not support. Values the
	 * quirks fix are not asked of the sign.
	 */
	private Variable[] get(OID... oids) throws IOException
	{
		// values stays index-aligned with oids. asked records which indexes went into the PDU, so
		// the answer's bindings, which come back in request order, can be put back in place.
		Variable[] values = new Variable[oids.length];
		List<Integer> asked = new ArrayList<Integer>();
		PDU pdu = new PDU();
		pdu.setType(PDU.GET);
		Map<String, Object> fixed = quirks.getHardCodedOidValues();
		List<String> unsupported = quirks.getUnsupportedOids();
		for (int i = 0; i < oids.length; i++)
		{
			// A hard-coded value wins over the sign: an Integer becomes an Integer32, and anything
			// else an OctetString of its text.
			Object value = fixed.get(oids[i].toDottedString());
			if (value != null)
				values[i] = value instanceof Integer n ? new Integer32(n) : new OctetString(value.toString());
			else if (!unsupported.contains(oids[i].toDottedString()))
			{
				asked.add(i);
				pdu.add(new VariableBinding(oids[i]));
			}
		}
		// When every object is fixed or unsupported nothing is sent, so the method returns even
		// while disconnected.
		if (!asked.isEmpty())
		{
			VariableBinding[] answer = send(pdu);
			for (int i = 0; i < asked.size(); i++)
				values[asked.get(i)] = answer[i].getVariable();
		}
		return values;
	}

	private void set(VariableBinding... values) throws IOException
	{
		PDU pdu = new PDU();
		pdu.setType(PDU.SET);
		for (VariableBinding v : values)
			pdu.add(v);
		send(pdu);
	}

	/**
	 * Synchronized so only one request is on the wire at a time and each answer pairs with its own
	 * request.
	 */
	private synchronized VariableBinding[] send(PDU pdu) throws IOException
	{
		if (snmp == null)
			throw new IOException(id + " is not connected");
		// Stamped before sending, so a request that times out still counts as sent traffic.
		lastSent = System.currentTimeMillis();
		ResponseEvent<Address> event = snmp.send(pdu, target);
		PDU answer = event.getResponse();
		// snmp4j gives no response once the timeout and retries run out; its error, if there is
		// one, is added to the message.
		if (answer == null)
			throw new IOException(id + " did not answer" + (event.getError() != null ? ": " + event.getError() : ""));
		lastReceived = System.currentTimeMillis();
		// The answer is logged before its error status is checked, so failed requests appear in
		// the connection log too.
		if (connectionLog != null)
			connectionLog.readPacket(answer.toString());
		// Any SNMP error status fails the whole request. The error index names the failing
		// binding, counting from 1.
		if (answer.getErrorStatus() != PDU.noError)
			throw new IOException(id + ": " + answer.getErrorStatusText() + " (object " + answer.getErrorIndex() + ")");
		return answer.toArray();
	}

	// Connection

	@Override
	public synchronized void connect(NetworkConnectClient client, PasswordFetcher fetcher) throws IOException
	{
		// Any previous session is closed first, so a second call does not leave two transports
		// open.
		disconnect();
		String address = ud.connectionAddress;
		int colon = address.lastIndexOf(':');
		boolean tcp = "tcp".equalsIgnoreCase(ud.ntcipTransportType);
		// The port follows the last colon: "host:1161" becomes udp:host/1161, and "host" alone
		// becomes udp:host/161.
		target.setAddress(GenericAddress.parse((tcp ? "tcp:" : "udp:") + (colon < 0 ? address + "/161" : address.substring(0, colon) + "/" + address.substring(colon + 1))));
		snmp = new Snmp(tcp ? new DefaultTcpTransportMapping() : new DefaultUdpTransportMapping());
		// The transport must listen before sending, or the sign's responses would not be received.
		snmp.listen();
		try
		{
			// The first request also tests that the sign answers, and it picks the quirks that
			// every later request depends on.
			requestBaseNtcipUnitData();
		}
		catch (IOException ex)
		{
			// A sign that does not answer leaves nothing open and the communicator not connected.
			disconnect();
			throw ex;
		}
		setConnected(true);
	}

	@Override
	public synchronized void disconnect()
	{
		if (snmp != null)
		{
			try
			{
				snmp.close();
			}
			catch (IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
			snmp = null;
		}
		setConnected(false);
	}

	@Override
	public void requestReconnection() throws IOException
	{
		// connect does not use the client or the password fetcher, so nulls are passed.
		connect(null, null);
	}

	@Override
	public void verifyConnectionStatus()
	{
		try
		{
			// The version read serves as a probe. A timeout or SNMP error closes the session.
			requestSoftwareVersion();
		}
		catch (IOException ex)
		{
			Log.info(LOG_ID, "%s does not answer: %s", id, ex);
			disconnect();
		}
	}

	@Override
	public long getTimeOfLastTraffic()
	{
		// The later of the two stamps; both are 0 until traffic has been sent or received.
		return Math.max(lastSent, lastReceived);
	}

	@Override
	public long getTimeofLastReceivedTraffic()
	{
		return lastReceived;
	}

	@Override
	public long getTimeOfLastSentTraffic()
	{
		return lastSent;
	}

	/** Each request is a PDU of its own. */
	@Override
	public void beginRequestBlock()
	{
	}

	@Override
	public void endRequestBlock()
	{
	}

	/** The community is the sign's password. */
	@Override
	public boolean setCommunicationPassword(byte[] password)
	{
		// Only the community this side sends is changed. Nothing is written to the sign, and true
		// is returned without any check.
		target.setCommunity(new OctetString(password));
		return true;
	}

	@Override
	public void requestNtcipCommunityString()
	{
		// Reports the community this side sends, not a value read from the sign.
		invokeNtcipCommunityString(target.getCommunity().toString());
	}

	@Override
	public void requestNtcipStatus()
	{
		invokeNtcipStatus(isConnected());
	}

	// The sign

	@Override
	public void getInitialData() throws IOException
	{
		// The transport type comes from the unit record; the three requests after it read the
		// sign.
		invokeTransportType(ud.ntcipTransportType);
		requestMessageBoardType();
		requestDisplayParameters();
		requestMULTIFont();
	}

	/** Reads the controller's make, model and version, which choose the quirks. */
	@Override
	public void requestBaseNtcipUnitData() throws IOException
	{
		// These reads go through the quirks already in place, which are the defaults on the first
		// connect.
		Variable[] v = get(OBJECTS.moduleMake.at(1), OBJECTS.moduleModel.at(1), OBJECTS.moduleVersion.at(1));
		String make = String.valueOf(v[0]), model = String.valueOf(v[1]), version = String.valueOf(v[2]);
		// The quirks are rebuilt only when the current ones do not report themselves equal to this
		// make, model and version.
		if (!quirks.equals(new Object[] { make, model, version }))
			quirks = quirksFor(make, model, version);
		invokeBaseNtcipUnitData(make, model, version);
	}

	@Override
	public void requestSoftwareVersion() throws IOException
	{
		Variable[] v = get(OBJECTS.moduleVersion.at(1));
		if (v[0] != null)
			invokeSoftwareVersion(v[0].toString());
	}

	@Override
	public void requestMessageBoardType() throws IOException
	{
		Variable[] v = get(OBJECTS.dmsSignType.at(), OBJECTS.vmsCharacterHeightPixels.at(), OBJECTS.vmsCharacterWidthPixels.at());
		// A sign type fixed by the quirks wins, then the sign's own value, then 1 (other).
		int type = quirks.getSignType() != 0 ? quirks.getSignType() : v[0] != null ? v[0].toInt() : 1;
		// The low 7 bits select the name, bit 128 marks a portable sign, and the index is clamped
		// into the array. For example, 4 gives vmsChar; 134 gives 134 & 127 = 6, vmsFull portable;
		// and 0 gives other. Character sizes the model lacks are reported as 0.
		invokeMessageBoardType(SIGN_TYPES[Math.max(0, Math.min((type & 127) - 1, SIGN_TYPES.length - 1))] + (type > 127 ? " portable" : ""),
				v[1] != null ? v[1].toInt() : 0, v[2] != null ? v[2].toInt() : 0);
	}

	@Override
	public void requestDisplayParameters() throws IOException
	{
		Variable[] v = get(OBJECTS.vmsSignWidthPixels.at(), OBJECTS.vmsSignHeightPixels.at());
		// Reported only when both sizes are known. The remaining arguments are not read from the
		// sign and are passed as 0.
		if (v[0] != null && v[1] != null)
			invokeSignDescription(0, v[0].toInt(), v[1].toInt(), 0, 0, 0);
	}

	@Override
	public void requestOperatingStatus(int which) throws IOException
	{
		Variable[] v = get(OBJECTS.shortErrorStatus.at());
		if (v[0] != null)
			invokeOperationStatus(which, v[0].toInt());
	}

	@Override
	public void requestBatteryVoltage() throws IOException
	{
		Variable[] v = get(OBJECTS.signVolts.at());
		// signVolts is in hundredths of a volt: 1275 reports 12.75 V.
		if (v[0] != null)
			invokeBatteryVoltage(v[0].toInt() / 100.0);
	}

	@Override
	public void requestTemperature() throws IOException
	{
		Variable[] v = get(OBJECTS.tempMaxAmbient.at());
		// Celsius to Fahrenheit: 20 gives 180 / 5.0 + 32 = 68.0.
		if (v[0] != null)
			invokeTemperature(v[0].toInt() * 9 / 5.0 + 32);
	}

	@Override
	public void requestPhotocellLevel() throws IOException
	{
		Variable[] v = get(OBJECTS.dmsIllumPhotocellLevelStatus.at());
		if (v[0] != null)
			invokePhotocellReading(v[0].toInt());
	}

	@Override
	public void requestPhotocellLimits() throws IOException
	{
		Variable[] v = get(OBJECTS.dmsIllumMaxPhotocellLevel.at());
		// Only the maximum is read from the sign; the minimum is reported as 0.
		if (v[0] != null)
			invokePhotocellLimits(0, v[0].toInt());
	}

	@Override
	public void requestUptime() throws IOException
	{
		Variable[] v = get(OBJECTS.sysUpTime.at());
		// Only a TimeTicks value is accepted; toMilliseconds turns its hundredths of a second into
		// milliseconds.
		if (v[0] instanceof TimeTicks t)
			invokeUptime(t.toMilliseconds());
	}

	@Override
	public void requestCurrentTime() throws IOException
	{
		Variable[] v = get(OBJECTS.globalTime.at());
		// globalTime counts seconds, so the value is scaled to milliseconds and always reported in
		// UTC.
		if (v[0] != null)
			invokeCurrentTime(v[0].toLong() * 1000, TimeZone.getTimeZone("UTC"));
	}

	@Override
	public void setTime(long timeInMS, TimeZone timezone) throws IOException
	{
		// Whether the clock accepts a set is a quirk of the model. The timezone argument is not
		// used, and milliseconds are truncated to whole seconds.
		if (!quirks.isTimeSettable())
			throw new RequestFailedException(id + "'s clock cannot be set");
		set(new VariableBinding(OBJECTS.globalTime.at(), new Counter32(timeInMS / 1000)));
	}

	@Override
	public void rebootUnit() throws IOException
	{
		set(new VariableBinding(OBJECTS.dmsSWReset.at(), new Integer32(1)));
	}

	@Override
	public void requestFontList(int which) throws IOException
	{
		Variable[] n = get(OBJECTS.numFonts.at());
		List<String> fonts = new ArrayList<String>();
		// Rows run from 1 to numFonts, one GET per row. An unknown count gives an empty list,
		// which is still reported.
		for (int row = 1; n[0] != null && row <= n[0].toInt(); row++)
		{
			Variable[] f = get(OBJECTS.fontNumber.at(row), OBJECTS.fontName.at(row));
			// Each entry is the font number and name joined by a tab. Rows with either value
			// missing are left out.
			if (f[0] != null && f[1] != null)
				fonts.add(f[0].toInt() + "\t" + f[1]);
		}
		invokeFontList(fonts.toArray(new String[0]));
	}

	@Override
	public void requestMULTIFont() throws IOException
	{
		Variable[] v = get(OBJECTS.defaultFont.at());
		if (v[0] != null)
			invokeDefaultMULTIFontNumber(v[0].toInt());
	}

	// Messages

	@Override
	public void requestCurrentlyDisplayingMessage(int which) throws IOException
	{
		Variable[] source = get(OBJECTS.dmsMsgTableSource.at());
		// The source holds the memory type, then the message number in two bytes. Any other value,
		// or one shorter than 3 bytes, leaves the request unanswered.
		if (!(source[0] instanceof OctetString code) || code.length() < 3)
			return;
		// The bytes are read unsigned and the number big-endian: bytes 03 00 02 name row (3, 2).
		Variable[] multi = get(OBJECTS.dmsMessageMultiString.at(code.get(0) & 0xff, (code.get(1) & 0xff) << 8 | code.get(2) & 0xff));
		if (multi[0] == null)
			return;
		// Text this communicator wrote maps back to the Sequence it came from; text from anywhere
		// else is wrapped in a new Message.
		Sequence message = shown.get(multi[0].toString());
		invokeNowPlaying(which, message != null ? message : new Message(new MultiString(multi[0].toString())));
	}

	@Override
	public void setDefaultMessage(int which, Sequence message) throws IOException, ActionFailedException
	{
		// While an override is active, the new default is only stored and is shown when the
		// override is cleared. show runs before the assignment, so a message the sign refuses does
		// not become the default.
		if (overrideMessage == null)
			show(message);
		defaultMessage = message;
	}

	/** Without a message the default one is shown again. */
	@Override
	public void setOverrideMessage(int which, Sequence message) throws IOException, ActionFailedException
	{
		// Clearing the override falls back to the default, or to a blank sign when there is none.
		// The override is recorded only after show succeeds.
		show(message != null ? message : defaultMessage);
		overrideMessage = message;
	}

	@Override
	public void requestDefaultMessage(int whichBoard)
	{
		// Titles come from the messages held here; the sign is not asked.
		invokeDefaultMessage(whichBoard, defaultMessage == null ? "" : defaultMessage.getTitle());
	}

	@Override
	public void requestOverrideMessage(int whichBoard)
	{
		invokeOverrideMessage(whichBoard, overrideMessage == null ? "" : overrideMessage.getTitle());
	}

	/**
	 * Writes the message into the model's changeable message, has the sign validate it, and
	 * activates it for good at the highest priority; no message activates the blank one.
	 */
	private void show(Sequence message) throws IOException, ActionFailedException
	{
		// The blank message's row and CRC, used as they stand when message is null.
		int type = BLANK, slot = 1, crc = 0;
		if (message != null)
		{
			String multi;
			try
			{
				// Laid out against the board last passed to setMessageBoardDisplayInfo.
				multi = message.toMulti(displayInfo).toString();
			}
			catch (TextDoesNotFitOnDisplayException ex)
			{
				Log.warn(LOG_ID, "%s: %s", id, ex.getMessage());
				throw new ActionFailedException();
			}
			type = CHANGEABLE;
			// The row number comes from the quirks, so every message reuses the same changeable
			// row.
			slot = quirks.getDefaultChangeableSlot();
			// The row is put into modify state before its MULTI text, owner and priority are
			// written together in one SET, and only then is it asked to validate. NTCIP accepts
			// writes to a message row only while the row is being modified.
			OID status = OBJECTS.dmsMessageStatus.at(type, slot);
			set(new VariableBinding(status, new Integer32(MODIFY_REQUEST)));
			set(new VariableBinding(OBJECTS.dmsMessageMultiString.at(type, slot), new OctetString(multi)),
					new VariableBinding(OBJECTS.dmsMessageOwner.at(type, slot), new OctetString("SolarNet")),
					new VariableBinding(OBJECTS.dmsMessageRunTimePriority.at(type, slot), new Integer32(255)));
			set(new VariableBinding(status, new Integer32(VALIDATE_REQUEST)));
			Variable[] v = get(status, OBJECTS.dmsMessageCRC.at(type, slot));
			// While the sign is still validating, the status is read again every 250 ms, up to 20
			// more times, about 5 seconds in all. The CRC is read with each status because
			// activation needs it once the row is valid.
			for (int tries = 0; v[0] != null && v[0].toInt() == VALIDATING && tries < 20; tries++)
			{
				try
				{
					Thread.sleep(250);
				}
				catch (InterruptedException ex)
				{
					throw new IOException(ex);
				}
				v = get(status, OBJECTS.dmsMessageCRC.at(type, slot));
			}
			// Any status other than valid refuses the message, including a row still validating
			// after the last try.
			if (v[0] == null || v[0].toInt() != VALID)
			{
				Log.warn(LOG_ID, "%s did not take \"%s\" (status %s)", id, multi, v[0]);
				throw new ActionFailedException();
			}
			// The CRC the sign computed for the validated row; the activation names the row by it.
			crc = v[1].toInt();
			// Recorded only after validation, keyed by the MULTI text that
			// requestCurrentlyDisplayingMessage reads back.
			shown.put(multi, message);
		}
		// Row number and CRC are written big-endian after duration and priority: slot 2 with CRC
		// 0x1A2B gives bytes 00 02 1A 2B. The four source-address bytes stay zero. For a blank
		// sign, row 1 and CRC 0 are sent.
		byte[] activation = { (byte) 0xff, (byte) 0xff, (byte) 255, (byte) type, (byte) (slot >> 8), (byte) slot, (byte) (crc >> 8), (byte) crc, 0, 0, 0, 0 };
		set(new VariableBinding(OBJECTS.dmsActivateMessage.at(), new OctetString(activation)));
	}

	/** The sign's panels and fonts, for turning messages into MULTI. */
	@Override
	public void setMessageBoardDisplayInfo(MessageBoard board)
	{
		displayInfo = board;
	}

	@Override
	public void setConnectionLog(ConnectionLog connectionLog)
	{
		this.connectionLog = connectionLog;
	}

	@Override
	public boolean usingScheduling()
	{
		// Default and override messages are held by this class, not by a schedule on the sign.
		return false;
	}

	// What NTCIP has no object for

	@Override
	public void requestConfigurationVariable(String name) throws IOException
	{
		// Each request from here down fails at once with a RequestFailedException, before any
		// traffic.
		throw unsupported("Configuration variable " + name);
	}

	@Override
	public void requestPosition() throws IOException
	{
		throw unsupported("The position");
	}

	@Override
	public void requestRuntime() throws IOException
	{
		throw unsupported("The runtime");
	}

	@Override
	public void requestLifetimeRuntime() throws IOException
	{
		throw unsupported("The lifetime runtime");
	}

	@Override
	public void requestProjectedRuntime() throws IOException
	{
		throw unsupported("The projected runtime");
	}

	@Override
	public void setArrowPattern(int pattern) throws IOException
	{
		throw unsupported("An arrow pattern");
	}

	@Override
	public void requestArrowPattern() throws IOException
	{
		throw unsupported("The arrow pattern");
	}

	@Override
	public void requestArrowBoardIntensityControl() throws IOException
	{
		throw unsupported("The arrow board intensity");
	}

	@Override
	public void requestFlashingBeaconsStatus(int which) throws IOException
	{
		throw unsupported("The flashing beacons");
	}

	@Override
	public void requestFontsDigest() throws IOException
	{
		throw unsupported("A fonts digest");
	}

	@Override
	public void requestFontsDescription(boolean getMessages) throws IOException
	{
		throw unsupported("A fonts description");
	}

	@Override
	public void requestFontsDescription() throws IOException
	{
		throw unsupported("A fonts description");
	}

	@Override
	public void requestFont(FontDescriptionBlock block) throws IOException
	{
		throw unsupported("A font file");
	}

	@Override
	public void setFontList(String fonts) throws IOException
	{
		throw unsupported("A font list");
	}

	@Override
	public void requestPixelFailureReport() throws IOException
	{
		throw unsupported("A pixel failure report");
	}

	@Override
	public void requestEnergyReport(boolean requestSupplyVoltage, boolean requestSupplyTemperature, boolean requestBatteryVoltage, boolean requestBatteryTemperature, int startIndex, int numberOfReports) throws IOException
	{
		throw unsupported("An energy report");
	}

	@Override
	public void requestScheduleList(int whichBoard) throws IOException
	{
		throw unsupported("Scheduling");
	}

	@Override
	public void insertSchedule(int whichBoard, Schedule s) throws IOException
	{
		throw unsupported("Scheduling");
	}

	@Override
	public void removeSchedule(int whichBoard, Schedule s) throws IOException
	{
		throw unsupported("Scheduling");
	}

	@Override
	public InfoFileManagementPacket manageFile(InfoFileManagementPacket request) throws IOException
	{
		throw unsupported("File management");
	}

	@Override
	public void requestSources() throws IOException
	{
		throw unsupported("Data sources");
	}

	@Override
	public void upgradeUnit(byte[] signedImage) throws IOException
	{
		throw unsupported("An upgrade");
	}

	@Override
	public void setUniqueID(long id) throws IOException
	{
		throw unsupported("A unique ID");
	}

	@Override
	public void requestUnitID() throws IOException
	{
		throw unsupported("The unique ID");
	}

	@Override
	public void resetConnectionWatchdog(int seconds) throws IOException
	{
		throw unsupported("A connection watchdog");
	}
}
