package com.seltanex.net;

import com.seltanex.controlcenter.UnitData;
import com.seltanex.formats.Sequence;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.solarnet.ConnectionLog;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.Organization;
import com.seltanex.util.AverageDailyVoltageRecord;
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
 * variables, ...) and answers every request from that state at once.
 */
public class MockCommunicator extends CachedLibraryCommunicator
{
	private static final int BOARDS = 16;
	private static final long DAY = 24 * 60 * 60 * 1000L;
	/** The scheduler protocol's version, the layout a unit lists its schedules in. */
	private static final int SCHEDULER_VERSION = 2;

	private final CommunicatorPreferences preferences;
	private final Sequence[] defaults = new Sequence[BOARDS];
	private final Sequence[] overrides = new Sequence[BOARDS];
	private final List<List<Schedule>> schedules = new ArrayList<List<Schedule>>();
	private final Map<String, String> configuration = new ConcurrentHashMap<String, String>();
	private long started = System.currentTimeMillis();
	private long clockOffset;
	private TimeZone timezone = TimeZone.getDefault();
	private long unitID;
	private int arrowPattern, arrowIntensity;
	private String fontList = "";
	private final GpsPosition position;
	private final double batteryVoltage = 12.8, temperature = 70;
	private final int photocellReading = 512, photocellMinimum = 0, photocellMaximum = 1023;
	private final int width, height;

	public MockCommunicator(Organization organization, UnitData ud, CommunicatorPreferences preferences)
	{
		super(ud);
		this.preferences = preferences;
		for (int i = 0; i < BOARDS; i++)
			schedules.add(new ArrayList<Schedule>());
		position = ud.latitudeOverride > -500 ? new GpsPosition(ud.latitudeOverride, ud.longitudeOverride, 0) : new GpsPosition(-512, -512, 0);
		width = ud.boardWidth > 0 ? ud.boardWidth : 48;
		height = ud.boardHeight > 0 ? ud.boardHeight : 27;
		configuration.put("Flashing Beacons", "off");
	}

	@Override
	protected void setCapabilityFlags()
	{
		supportsBatteryHistory = true;
	}

	@Override
	public void connect(NetworkConnectClient client, PasswordFetcher fetcher)
	{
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
		requestMessageBoardType();
		requestDisplayParameters();
		requestSoftwareVersion();
		requestPosition();
	}

	// The boards.

	private Sequence playing(int board)
	{
		return overrides[board] != null ? overrides[board] : defaults[board];
	}

	private static String title(Sequence message)
	{
		return message == null ? "" : message.getTitle();
	}

	@Override
	public void setDefaultMessage(int which, Sequence message)
	{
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
		List<SchedulerPacket> packets = new ArrayList<SchedulerPacket>();
		for (Schedule s : schedules.get(whichBoard))
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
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
		invokeCurrentTime(System.currentTimeMillis() + clockOffset, timezone);
	}

	@Override
	public void setTime(long timeInMS, TimeZone timezone)
	{
		clockOffset = timeInMS - System.currentTimeMillis();
		this.timezone = timezone;
	}

	@Override
	public void adjustTime(long timeDeltaInMS)
	{
		clockOffset += timeDeltaInMS;
	}

	// Configuration, fonts and the rest of the unit.

	@Override
	public void requestConfigurationVariable(String name)
	{
		invokeConfigurationVariable(name, configuration.get(name));
	}

	@Override
	public void sendConfigurationVariable(String name, String value)
	{
		configuration.put(name, value);
		invokeConfigurationVariable(name, value);
	}

	@Override
	public void requestFlashingBeaconsStatus(int which)
	{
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
		fontList = fonts;
	}

	@Override
	public void requestFontList(int which)
	{
		invokeFontList(fontList.isEmpty() ? new String[0] : fontList.split("\n"));
	}

	@Override
	public void requestFontsDigest() throws IOException
	{
		try
		{
			invokeFontsDigest(MessageDigest.getInstance("MD5").digest(fontList.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IOException(ex);
		}
	}

	/** The simulated unit has no font files to describe or send. */
	@Override
	public void requestFontsDescription(boolean getMessages)
	{
		requestFontsDescription();
		if (getMessages)
			requestLibraryList(null);
	}

	@Override
	public void requestFontsDescription()
	{
		invokeFontsDescription(new InfoFontsDescriptionPacket(new FontDescriptionBlock[0]));
	}

	@Override
	public void requestFont(FontDescriptionBlock block) throws IOException
	{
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
}
