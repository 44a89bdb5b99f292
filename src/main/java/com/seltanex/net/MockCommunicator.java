/*
 * A simulated unit that keeps everything in its own fields: per-board arrays for default and
 * override messages, one schedule list per board, a configuration map, a clock offset and fixed
 * sensor readings. The server's request methods answer at once by calling the matching invoke
 * callback with that state. The passthrough methods pick a reply by packet type and build it
 * through protocol objects: the info daemon, the librarian, and a display driver and scheduler per
 * board, each created on first use. Those objects hand their output to the invokePassthrough
 * callbacks instead of writing to a socket.
 */
package com.seltanex.net;

import com.seltanex.controlcenter.UnitData;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.protocols.displaydriver.CapabilitiesQueryPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverPacket;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.LocalDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListRequestPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionRequestPacket;
import com.seltanex.protocols.info.InfoFontsDigestPacket;
import com.seltanex.protocols.info.InfoFontsDigestRequestPacket;
import com.seltanex.protocols.info.InfoGetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoGetTimePacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryQueryPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.solarnet.ConnectionLog;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.Organization;
import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A simulated unit inside the server, for units whose mockUnitType is set: it keeps its own state
 * (libraries, the messages and schedules of each board, battery, position, clock, configuration
 * variables, ...) and answers every request from that state at once. What the server relays to
 * it from a client that manages the unit is answered from the same state, as a sign's daemons
 * answer, through the protocols' own reply methods; the replies go back the way the requests came.
 */
public class MockCommunicator extends CachedLibraryCommunicator
{
	/**
	 * Sizes every per-board array and list, so a board index outside 0..15 throws an index
	 * exception in each board method.
	 */
	private static final int BOARDS = 16;
	/**
	 * One day in milliseconds (86,400,000). It is the step between the records of
	 * requestBatteryHistory.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/** The scheduler protocol's version, the layout a unit lists its schedules in. */
	private static final int SCHEDULER_VERSION = 2;
	/** Milliseconds a frame of the simulated display lasts. */
	private static final int FRAME_DELAY = 50;
	/** The info protocol's version, the layout the unit describes its fonts in. */
	private static final int INFO_VERSION = 17;
	/** The unit's fonts: the application's font set, which this list of the shipped font data names. */
	private static final String FONT_SET = "english_fontList.txt";

	/**
	 * May be null; requestNtcipCommunityString then answers null.
	 */
	private final CommunicatorPreferences preferences;
	/**
	 * One message per board, null when none is set; playing prefers the override over this.
	 */
	private final Sequence[] defaults = new Sequence[BOARDS];
	private final Sequence[] overrides = new Sequence[BOARDS];
	/**
	 * Filled with one list per board in the constructor, so schedules.get(board) is valid for
	 * boards 0..15.
	 */
	private final List<List<Schedule>> schedules = new ArrayList<List<Schedule>>();
	/**
	 * A ConcurrentHashMap accepts no null keys or values, so a configuration variable cannot be
	 * stored as null.
	 */
	private final Map<String, String> configuration = new ConcurrentHashMap<String, String>();
	/**
	 * Not final because rebootUnit resets it. Uptime, runtime and the start of the battery history
	 * are all measured from it.
	 */
	private long started = System.currentTimeMillis();
	/**
	 * The simulated clock is the system time plus this offset, in milliseconds. setTime replaces
	 * it and adjustTime adds to it.
	 */
	private long clockOffset;
	private TimeZone timezone = TimeZone.getDefault();
	private long unitID;
	private int arrowPattern, arrowIntensity;
	/**
	 * Newline-separated font names. setFontList replaces this text, and requestFontList, the
	 * digest and the info passthrough all read whatever it holds at the time.
	 */
	private String fontList = FileUtils.slurp(MockCommunicator.class.getClassLoader().getResourceAsStream("fonts/" + FONT_SET));
	/**
	 * Source of the fonts that fontsDescription writes out.
	 */
	private final DisplayFontManager fonts = new DisplayFontManager(null, FONT_SET);
	/**
	 * A latitude of -512 marks "no fix"; value() reports "No Fix" for any latitude at or below
	 * -500.
	 */
	private final GpsPosition position;
	private final double batteryVoltage = 12.8, temperature = 70;
	private final int photocellReading = 512, photocellMinimum = 0, photocellMaximum = 1023;
	/**
	 * Board size used for blank sequences, capabilities and the sign description.
	 */
	private final int width, height;
	/** The unit's info daemon and librarian (the latter over the library cache), for the client. */
	private final InfoProtocol info = new InfoProtocol(null, null, true, false, false)
	{
		// Replaces sending on a stream: every packet this info protocol builds goes to
		// invokePassthroughInfoProtocolPacket.
		@Override
		public void send(InfoPacket p)
		{
			// The replies built in passthrough(InfoPacket) reach the server here.
			invokePassthroughInfoProtocolPacket(p);
		}
	};
	/**
	 * The outer librarian is built over an inner one whose dispatchPacket hands each packet to
	 * invokePassthroughLibrarianProtocolPacket. The boolean flags are passed as they stand.
	 */
	private final LocalLibrarianProtocol library = new LocalLibrarianProtocol(new LocalLibrarianProtocol(null, true)
	{
		@Override
		public void dispatchPacket(LibrarianPacket p)
		{
			invokePassthroughLibrarianProtocolPacket(p);
		}
	}, false);
	/**
	 * Filled lazily by display(board) and scheduler(board), so a board that is never addressed
	 * gets no protocol object.
	 */
	private final LocalDisplayDriverProtocol[] displays = new LocalDisplayDriverProtocol[BOARDS];
	private final SchedulerProtocol[] schedulers = new SchedulerProtocol[BOARDS];

	public MockCommunicator(Organization organization, UnitData ud, CommunicatorPreferences preferences)
	{
		// Field initializers, including the resource read of fontList, run after this super call
		// and before the lines below.
		super(ud);
		this.preferences = preferences;
		for (int i = 0; i < BOARDS; i++)
			schedules.add(new ArrayList<Schedule>());
		// A latitude override above -500 counts as set; anything else gives the -512 no-fix
		// position.
		position = ud.latitudeOverride > -500 ? new GpsPosition(ud.latitudeOverride, ud.longitudeOverride, 0) : new GpsPosition(-512, -512, 0);
		// A width or height of zero or less falls back to 48 by 27.
		width = ud.boardWidth > 0 ? ud.boardWidth : 48;
		height = ud.boardHeight > 0 ? ud.boardHeight : 27;
		// Beacons start off; requestFlashingBeaconsStatus reports on only once the value is
		// exactly "on".
		configuration.put("Flashing Beacons", "off");
		// Like every sign's library, its own holds the blank sequence.
		cache.put(null, new BlankSequence(width, height));
	}

	@Override
	protected void setCapabilityFlags()
	{
		// Enables the daily history that requestBatteryHistory builds.
		supportsBatteryHistory = true;
	}

	@Override
	public void connect(NetworkConnectClient client, PasswordFetcher fetcher)
	{
		// There is no link to open, so the client and password fetcher are ignored.
		setConnected(true);
	}

	@Override
	public void disconnect()
	{
		setConnected(false);
	}

	@Override
	public void requestReconnection()
	{
		disconnect();
		// connect ignores its arguments, so nulls are enough.
		connect(null, null);
	}

	@Override
	public void verifyConnectionStatus()
	{
		requestConnectionStatus();
	}

	/** The simulated unit is in touch whenever it is connected. */
	@Override
	public long getTimeOfLastTraffic()
	{
		// While connected, the current time is returned, so traffic always looks fresh; while
		// disconnected, 0 is returned.
		return isConnected() ? System.currentTimeMillis() : 0;
	}

	@Override
	public long getTimeofLastReceivedTraffic()
	{
		return getTimeOfLastTraffic();
	}

	@Override
	public long getTimeOfLastSentTraffic()
	{
		return getTimeOfLastTraffic();
	}

	/** Answers come at once, so a block changes nothing. */
	@Override
	public void beginRequestBlock()
	{
	}

	@Override
	public void endRequestBlock()
	{
	}

	@Override
	public void getInitialData()
	{
		// Each request answers synchronously through its invoke callback, so the initial data has
		// arrived by the time this returns.
		requestMessageBoardType();
		requestDisplayParameters();
		requestSoftwareVersion();
		requestPosition();
	}

	// The boards.

	private Sequence playing(int board)
	{
		// Returns null when the board has neither an override nor a default.
		return overrides[board] != null ? overrides[board] : defaults[board];
	}

	private static String title(Sequence message)
	{
		// No message is reported as the empty title, the same value that clears an override in the
		// scheduler passthrough.
		return message == null ? "" : message.getTitle();
	}

	@Override
	public void setDefaultMessage(int which, Sequence message)
	{
		// The board index is not checked beyond the array bounds. A null message clears the
		// default.
		defaults[which] = message;
		invokeDefaultMessage(which, title(message));
	}

	@Override
	public void setOverrideMessage(int which, Sequence message)
	{
		overrides[which] = message;
		invokeOverrideMessage(which, title(message));
	}

	@Override
	public void requestCurrentlyDisplayingMessage(int which)
	{
		// May report null when nothing is playing, unlike shown(), which substitutes a blank.
		invokeNowPlaying(which, playing(which));
	}

	@Override
	public void requestDefaultMessage(int whichBoard)
	{
		invokeDefaultMessage(whichBoard, title(defaults[whichBoard]));
	}

	@Override
	public void requestOverrideMessage(int whichBoard)
	{
		invokeOverrideMessage(whichBoard, title(overrides[whichBoard]));
	}

	@Override
	public void requestOperatingStatus(int which)
	{
		invokeOperationStatus(which, 0);
	}

	@Override
	public void requestDisplayParameters()
	{
		// Only the width and height come from the unit; the other arguments are fixed as shown.
		invokeSignDescription(0, width, height, 0, 1, 1);
	}

	@Override
	public void requestMessageBoardType()
	{
		invokeMessageBoardType(ud.mockUnitType, 0, 0);
	}

	@Override
	public void requestPixelFailureReport()
	{
		// An empty report with no failed pixels and no failed regions.
		invokePixelFailureReport(new PixelFailureReportPacket(false, new PixelFailureReportPacket.Report[0], new PixelFailureReportPacket.Rectangle[0]));
	}

	@Override
	public boolean usingScheduling()
	{
		return true;
	}

	@Override
	public void insertSchedule(int whichBoard, Schedule s)
	{
		// Duplicates are allowed. removeSchedule drops only the first equal entry, by equals.
		schedules.get(whichBoard).add(s);
		invokeInsertSchedule(whichBoard, s);
	}

	@Override
	public void removeSchedule(int whichBoard, Schedule s)
	{
		schedules.get(whichBoard).remove(s);
		invokeRemoveSchedule(whichBoard, s);
	}

	/** The schedules as the packets a unit would send: each one written, then read back. */
	@Override
	public void requestScheduleList(int whichBoard) throws IOException
	{
		// The result has one packet per stored schedule, in insertion order; an empty list gives
		// an empty array.
		List<SchedulerPacket> packets = new ArrayList<SchedulerPacket>();
		for (Schedule s : schedules.get(whichBoard))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Each schedule is written in the version-2 layout and parsed back with
			// SchedulerProtocol.readPacket. This yields the same packet types a real unit's list
			// would produce.
			s.write(new DataOutputStream(bytes), SCHEDULER_VERSION);
			packets.add(SchedulerProtocol.readPacket(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
		}
		invokeScheduleList(whichBoard, packets.toArray(new SchedulerPacket[0]));
	}

	// Power, sensors and clock.

	@Override
	public void requestBatteryVoltage()
	{
		invokeBatteryVoltage(batteryVoltage);
	}

	/** One average for each day since the unit started, from the date on. */
	@Override
	public void requestBatteryHistory(long date)
	{
		List<AverageDailyVoltageRecord> days = new ArrayList<AverageDailyVoltageRecord>();
		// Starts at the later of date and started, and steps one day until now. Example: started
		// 2.5 days ago with an earlier date gives records at 0, 1 and 2 days after start. A date
		// in the future gives none.
		for (long day = Math.max(date, started); day <= System.currentTimeMillis(); day += DAY)
			days.add(new AverageDailyVoltageRecord(day, (int) (batteryVoltage * 1000)));
		invokeBatteryHistory(days.toArray(new AverageDailyVoltageRecord[0]));
	}

	@Override
	public void requestProjectedRuntime()
	{
		invokeProjectedRuntime(100.0);
	}

	@Override
	public void requestPhotocellLevel()
	{
		invokePhotocellReading(photocellReading);
	}

	@Override
	public void requestPhotocellLimits()
	{
		invokePhotocellLimits(photocellMinimum, photocellMaximum);
	}

	@Override
	public void requestTemperature()
	{
		invokeTemperature(temperature);
	}

	@Override
	public void requestUptime()
	{
		// Milliseconds since construction or the last rebootUnit.
		invokeUptime(System.currentTimeMillis() - started);
	}

	/** The simulated unit has displayed since it started. */
	@Override
	public void requestRuntime()
	{
		invokeRuntime(System.currentTimeMillis() - started);
	}

	@Override
	public void requestLifetimeRuntime()
	{
		// The simulated unit has no separate lifetime, so it reports the current runtime.
		requestRuntime();
	}

	@Override
	public void requestPosition()
	{
		invokePosition(position);
	}

	@Override
	public void requestCurrentTime()
	{
		// Example: after setTime with a time 60,000 ms ahead of the system clock, this reports now
		// + 60,000 in the stored zone.
		invokeCurrentTime(System.currentTimeMillis() + clockOffset, timezone);
	}

	@Override
	public void setTime(long timeInMS, TimeZone timezone)
	{
		// Only the difference is kept, so the simulated clock keeps running from the time it was
		// set to.
		clockOffset = timeInMS - System.currentTimeMillis();
		this.timezone = timezone;
	}

	@Override
	public void adjustTime(long timeDeltaInMS)
	{
		// Deltas accumulate: +5000 then -2000 leaves the clock 3000 ms ahead.
		clockOffset += timeDeltaInMS;
	}

	// Configuration, fonts and the rest of the unit.

	@Override
	public void requestConfigurationVariable(String name)
	{
		// Answers null for a name never set; the passthrough path uses value() instead, which
		// falls back to "".
		invokeConfigurationVariable(name, configuration.get(name));
	}

	@Override
	public void sendConfigurationVariable(String name, String value)
	{
		// The value must not be null, because the ConcurrentHashMap would throw
		// NullPointerException.
		configuration.put(name, value);
		invokeConfigurationVariable(name, value);
	}

	@Override
	public void requestFlashingBeaconsStatus(int which)
	{
		// The board number is ignored; one setting covers all boards.
		invokeFlashingBeaconsOn("on".equals(configuration.get("Flashing Beacons")));
	}

	@Override
	public void setArrowPattern(int pattern)
	{
		arrowPattern = pattern;
		invokePattern(pattern);
	}

	@Override
	public void requestArrowPattern()
	{
		invokePattern(arrowPattern);
	}

	@Override
	public void requestArrowBoardIntensityControl()
	{
		invokeArrowBoardIntensityControl(arrowIntensity);
	}

	@Override
	public void setFontList(String fonts)
	{
		// Must not be null, because requestFontList and the digest call methods on it.
		fontList = fonts;
	}

	@Override
	public void requestFontList(int which)
	{
		// The empty case is needed because "".split("\n") yields one empty name, not an empty
		// array.
		invokeFontList(fontList.isEmpty() ? new String[0] : fontList.split("\n"));
	}

	@Override
	public void requestFontsDigest() throws IOException
	{
		invokeFontsDigest(fontsDigest());
	}

	private byte[] fontsDigest() throws IOException
	{
		try
		{
			// An MD5 digest of the list text in UTF-8, so any change through setFontList changes
			// the digest.
			return MessageDigest.getInstance("MD5").digest(fontList.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException ex)
		{
			// Wrapped so the missing algorithm fits the IOException the callers already declare.
			throw new IOException(ex);
		}
	}

	@Override
	public void requestFontsDescription(boolean getMessages) throws IOException
	{
		requestFontsDescription();
		// Also lists the unit's own library through the inherited requestLibraryList.
		if (getMessages)
			requestLibraryList(null);
	}

	@Override
	public void requestFontsDescription() throws IOException
	{
		invokeFontsDescription(fontsDescription());
	}

	/** Its fonts described as a unit's info daemon describes them: written, then read back. */
	private InfoFontsDescriptionPacket fontsDescription() throws IOException
	{
		DisplayFont[] list = fonts.getFonts().toArray(new DisplayFont[0]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writes the packet in the version-17 layout, leading type byte included, into a byte
		// buffer.
		InfoFontsDescriptionPacket.writePacket(new DataOutputStream(bytes), INFO_VERSION, list.length, list);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		in.readUnsignedByte(); // the packet type
		// The reading constructor takes the stream after the type byte, so the result is the same
		// packet object a real unit's reply would give.
		return new InfoFontsDescriptionPacket(in, INFO_VERSION);
	}

	/** The simulated unit's fonts are the application's own, so it has no font files to send. */
	@Override
	public void requestFont(FontDescriptionBlock block) throws IOException
	{
		// This always throws; callers must treat font downloads from this unit as failing.
		throw new IOException(id + " has no font " + block.fontName);
	}

	@Override
	public void requestMULTIFont()
	{
		invokeDefaultMULTIFontNumber(1);
	}

	@Override
	public void requestEnergyReport(boolean requestSupplyVoltage, boolean requestSupplyTemperature, boolean requestBatteryVoltage, boolean requestBatteryTemperature, int startIndex, int numberOfReports) throws IOException
	{
		throw new IOException(id + " keeps no energy log");
	}

	@Override
	public InfoFileManagementPacket manageFile(InfoFileManagementPacket request) throws IOException
	{
		throw new IOException(id + " keeps no files");
	}

	/** A reboot restarts the uptime; an upgrade reboots. */
	@Override
	public void rebootUnit()
	{
		// Only the start time resets. The clock offset, messages, schedules and configuration
		// survive a reboot.
		started = System.currentTimeMillis();
	}

	@Override
	public void upgradeUnit(byte[] signedImage)
	{
		rebootUnit();
	}

	@Override
	public boolean setCommunicationPassword(byte[] password)
	{
		// Any password is accepted and nothing is stored.
		return true;
	}

	@Override
	public void requestSoftwareVersion()
	{
		invokeSoftwareVersion("mock " + ud.mockUnitType);
	}

	@Override
	public void setUniqueID(long id)
	{
		unitID = id;
	}

	@Override
	public void requestUnitID()
	{
		invokeUnitID(unitID);
	}

	/** There are no data sources on the simulated unit, so none is described. */
	@Override
	public void requestSources()
	{
	}

	@Override
	public void requestNtcipStatus()
	{
		invokeNtcipStatus(false);
	}

	@Override
	public void requestNtcipCommunityString()
	{
		// Passes null when there are no preferences.
		invokeNtcipCommunityString(preferences == null ? null : preferences.community);
	}

	@Override
	public void requestBaseNtcipUnitData()
	{
		invokeBaseNtcipUnitData(ud.manufacturer, ud.model, ud.version);
	}

	/** Nothing watches the simulated connection. */
	@Override
	public void resetConnectionWatchdog(int seconds)
	{
	}

	/** The simulated unit shows messages as they are. */
	@Override
	public void setMessageBoardDisplayInfo(MessageBoard board)
	{
	}

	/** No packets to log. */
	@Override
	public void setConnectionLog(ConnectionLog connectionLog)
	{
	}

	// What the server relays to the unit from a client that manages it.

	/** A configuration variable as the unit reports it: its readings, else what it holds, else "". */
	private String value(String name)
	{
		// Example: 7,300,000 ms up gives Uptime "7300" in seconds and both runtimes "2" in whole
		// hours.
		long up = System.currentTimeMillis() - started;
		return switch (name)
		{
			case "Battery Voltage" -> Double.toString(batteryVoltage);
			case "Temperature" -> Double.toString(temperature);
			case "Raw Photocell Reading" -> Integer.toString(photocellReading);
			// seconds; the runtimes are in hours
			case "Uptime" -> Long.toString(up / 1000);
			case "Current Runtime", "Lifetime Runtime" -> Long.toString(up / 3600000);
			case "Software Version" -> "mock " + ud.mockUnitType;
			case "Module Type" -> ud.mockUnitType;
			// Degrees as signed millionths: latitude 45.5 and longitude -122.25 give "+45500000,
			// -122250000".
			case "GPS Data" -> position.lat > -500 ? String.format("%+d, %+d", Math.round(position.lat * 1e6), Math.round(position.lon * 1e6)) : "No Fix";
			// the simulated panel is one module
			case "Module Row Count", "Modules Per Row" -> "1";
			case "Unique ID" -> Long.toString(unitID);
			// Names without a reading return the stored value, or "" when none was ever stored.
			default -> configuration.getOrDefault(name, "");
		};
	}

	@Override
	public void passthrough(InfoPacket p) throws IOException
	{
		// Packet types not handled below get no reply. A set is stored first, then every
		// configuration packet is answered with value(). A reading such as "Temperature" therefore
		// still answers "70.0" after being set.
		if (p instanceof InfoConfigurationPacket c)
		{
			// Going through sendConfigurationVariable also tells the server's listeners of the new
			// value.
			if (!c.isQuery())
				sendConfigurationVariable(c.getID(), c.getValue());
			info.sendConfiguration(c.getID(), value(c.getID()));
		}
		else if (p instanceof InfoGetTimePacket)
			info.setTime((System.currentTimeMillis() + clockOffset) / 1000, timezone.getID());
		else if (p instanceof InfoGetPhotocellLimitsPacket)
			info.setPhotocellLimits(photocellMinimum, photocellMaximum);
		else if (p instanceof InfoFontsDigestRequestPacket)
			info.send(new InfoFontsDigestPacket(fontsDigest()));
		else if (p instanceof InfoFontListRequestPacket)
			info.sendFontList(fontList);
		else if (p instanceof InfoFontsDescriptionRequestPacket)
			info.send(fontsDescription());
	}

	/** An item of a library ("" is the unit's own), or that it has none. */
	private void sendItem(String libraryName, String title) throws IOException
	{
		// libraryName must not be null, because isEmpty is called on it once an item is found.
		Sequence item = cache.get(libraryName, title);
		// An unknown title gets an explicit no-such reply. A found item goes out as an own-library
		// item when the name is empty, or as a named-library item otherwise.
		if (item == null)
			library.noSuchSequence(libraryName, title);
		else if (libraryName.isEmpty())
			library.sendItem(item);
		else
			library.sendLibraryItem(libraryName, item);
	}

	@Override
	public void passthrough(LibrarianPacket p) throws IOException
	{
		// The active library is always the unit's own, which is "".
		if (p instanceof LibrarianActiveLibraryQueryPacket)
			library.setActiveLibrary("");
		else if (p instanceof LibrarianItemListRequestPacket)
			library.sendItemList(cache.getList(""));
		else if (p instanceof LibrarianLibraryItemListRequestPacket l)
			library.sendLibraryItemList(l.getLibraryName(), cache.getList(l.getLibraryName()));
		else if (p instanceof LibrarianItemRequestPacket r)
			sendItem("", r.getItemName());
		else if (p instanceof LibrarianLibraryItemRequestPacket r)
			sendItem(r.getLibraryName(), r.getItemName());
		else if (p instanceof LibrarianItemInsertionPacket i)
		{
			// The item is stored before the acknowledgement, so a request that follows the
			// acknowledgement already finds it.
			putMessage("", i.getItem());
			library.acknowledgeInsertion("", i.getItem().getTitle());
		}
		else if (p instanceof LibrarianLibraryItemInsertionPacket i)
		{
			putMessage(i.getLibraryName(), i.getItem());
			library.acknowledgeInsertion(i.getLibraryName(), i.getItem().getTitle());
		}
		else if (p instanceof LibrarianItemDeletionPacket d)
		{
			// Acknowledged whatever deleteMessage does with the name.
			deleteMessage("", d.getItemName());
			library.acknowledgeDeletion("", d.getItemName());
		}
		else if (p instanceof LibrarianLibraryItemDeletionPacket d)
		{
			deleteMessage(d.getLibraryName(), d.getItemName());
			library.acknowledgeDeletion(d.getLibraryName(), d.getItemName());
		}
	}

	/** A board's display driver, for the client. */
	private synchronized LocalDisplayDriverProtocol display(int board)
	{
		// Created once per board under this object's lock, so concurrent passthroughs share one
		// driver per board.
		if (displays[board] == null)
		{
			displays[board] = new LocalDisplayDriverProtocol(new LocalDisplayDriverProtocol(true)
			{
				@Override
				public void dispatchPacket(DisplayDriverPacket p)
				{
					// The board is captured from the enclosing call, so each driver reports on its
					// own channel.
					invokePassthroughDisplayProtocolPacket(board, p);
				}
			}, false);
		}
		return displays[board];
	}

	/** What a board shows: a blank panel when it has nothing to play. */
	private Sequence shown(int board)
	{
		// A new blank sequence is built on each call when the board plays nothing.
		return playing(board) != null ? playing(board) : new BlankSequence(width, height);
	}

	@Override
	public void passthrough(int board, DisplayDriverPacket p) throws IOException
	{
		// The values 1, 1 are passed as they stand. Packet types not listed get no reply.
		if (p instanceof CapabilitiesQueryPacket)
			display(board).sendCapabilities(width, height, FRAME_DELAY, 1, 1);
		else if (p instanceof SequenceQueryPacket)
			display(board).sendSequence(shown(board));
		else if (p instanceof EverythingWorkingPerfectlyPacket)
			display(board).sendSignStatus(0);
	}

	/** A board's scheduler, for the client: each packet it writes is read back and passed on. */
	private synchronized SchedulerProtocol scheduler(int board)
	{
		if (schedulers[board] == null)
		{
			// The empty handler means inbound scheduler packets trigger nothing. The initializer
			// sets the inherited version, authentication and output so replies can be written with
			// no handshake.
			schedulers[board] = new SchedulerProtocol(new SchedulerPacketHandler() {})
			{
				{
					protocolVersion = SCHEDULER_VERSION;
					authenticated = true;
					out = new DataOutputStream(new ByteArrayOutputStream()
					{
						@Override
						public void flush() throws IOException
						{
							// Each flush parses the bytes written since the last one as one packet
							// and passes it on for this board.
							invokePassthroughSchedulerProtocolPacket(board, SchedulerProtocol.readPacket(new DataInputStream(new ByteArrayInputStream(toByteArray()))));
							// Needed because readPacket starts at the buffer's beginning. Without
							// the reset, every later flush would re-read the first packet.
							reset();
						}
					});
				}
			};
		}
		return schedulers[board];
	}

	/** The library's message of that title, as the sequence a board plays; blank when there is none. */
	private Sequence stored(String title)
	{
		// Titles are looked up in the unit's own library only; an unknown title plays as a blank.
		Sequence s = cache.get("", title);
		return s != null ? s : new BlankSequence(width, height);
	}

	/** A change of what a board plays is also told on its display channel, as a sign's display driver tells it. */
	@Override
	public void passthrough(int board, SchedulerPacket p) throws IOException
	{
		// Created before dispatch so any reply below has a channel.
		SchedulerProtocol s = scheduler(board);
		if (p instanceof SchedulerInformationRequestPacket)
			s.sendScheduleList(schedules.get(board).toArray(new Schedule[0]));
		else if (p instanceof SchedulerDefaultSequenceQueryPacket)
			s.setDefaultSequence(title(defaults[board]));
		else if (p instanceof SchedulerOverrideSequenceQueryPacket)
			s.setOverrideSequence(title(overrides[board]));
		else if (p instanceof SchedulerSequencePacket q)
		{
			// The state changes before the confirmation and the display update, so both report the
			// new sequence.
			setDefaultMessage(board, stored(q.getSequenceTitle()));
			s.confirm(p);
			display(board).sendSequence(shown(board));
		}
		else if (p instanceof SchedulerOverrideSequencePacket q)
		{
			// An empty title clears the override, so the board falls back to its default.
			setOverrideMessage(board, q.getSequenceTitle().isEmpty() ? null : stored(q.getSequenceTitle()));
			s.confirm(p);
			display(board).sendSequence(shown(board));
		}
		else if (p instanceof SchedulerCancellationPacket c)
		{
			// Confirmed even when no equal schedule was stored.
			removeSchedule(board, c.getCanceledSchedule());
			s.confirm(p);
		}
		else if (p.getSchedule() != null)
		{
			// Any other packet carrying a schedule counts as an insertion; packets with none are
			// ignored.
			insertSchedule(board, p.getSchedule());
			s.confirm(p);
		}
	}
}
