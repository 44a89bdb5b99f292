/*
 * A base listener for the reports of one unit: every method but position(GpsPosition) is an empty
 * hook, so a subclass overrides only the callbacks it needs and may use the communicator it was
 * built with. Nothing in this class reads invokeInSwingThread, and nothing here calls
 * dataReceived; both are left to whatever code drives these hooks. position(GpsPosition) is the
 * one method with a body: it filters a GPS report and fans it out to two other overridable hooks,
 * so a subclass can take the fix as numbers, as text, or both.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.displaydriver.DisplayDriverPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.render.DisplayFont;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AverageDailyVoltageRecord;
import com.seltanex.util.GpsPosition;

import java.util.TimeZone;

/**
 * Listens to what a unit reports through its MessageBoardCommunicator. Every callback does
 * nothing unless overridden; with invokeInSwingThread the callbacks run on the Swing thread.
 */
public class MessageBoardManager
{
	/**
	 * Final, so a manager stays tied to the one unit it was created for.
	 */
	public final MessageBoardCommunicator communicator;
	/**
	 * Public and not final, so the flag can be changed after construction.
	 */
	public boolean invokeInSwingThread;

	public MessageBoardManager(MessageBoardCommunicator communicator, boolean invokeInSwingThread)
	{
		this.communicator = communicator;
		this.invokeInSwingThread = invokeInSwingThread;
	}

	/** After any callback that carries data from a connected unit. */
	public void dataReceived() {}

	/**
	 * The connection hooks come first; connectionStatus carries the unit's full connection
	 * message, while connectionChanged only gives a flag.
	 */
	public void connectionChanged(boolean connected) {}
	public void connectionStatus(MsgUnitConnected status) {}

	/**
	 * The librarian hooks name a library first; the scheduler and now-playing hooks that follow
	 * take a board number first, so an override can tell a unit's boards apart.
	 */
	public void message(String libraryName, Sequence message) {}
	public void noSuchMessage(String libraryName, String messageName) {}
	public void messageDeleted(String libraryName, String messageName) {}
	public void libraryList(String libraryName, String[] messageNames) {}
	public void listOfLibraries(String[] libraries) {}
	public void librarianError(int code, String text) {}
	public void nowPlaying(int board, Sequence message) {}
	public void defaultMessage(int board, String messageName) {}
	public void overrideMessage(int board, String messageName) {}
	public void scheduleList(int board, SchedulerPacket[] schedules) {}
	public void schedule(int board, Schedule schedule) {}
	public void scheduleCanceled(int board, Schedule schedule) {}

	/**
	 * The status and display hooks that follow pass plain values; only pixelFailureReport hands
	 * over the whole packet.
	 */
	public void operationStatus(int board, int status) {}
	public void statusDescription(String status, int severity) {}
	public void signDescription(int board, int width, int height, int mask, int encoding, int pixelEncoding) {}
	public void messageBoardType(String typeDescription) {}
	public void pixelFailureReport(PixelFailureReportPacket report) {}
	public void flashingBeaconsOn(boolean on) {}
	public void pattern(int pattern) {}
	public void arrowBoardIntensityControl(int intensityControl) {}
	public void adaptiveBlankingLevel(int level) {}

	/** A valid fix is passed on to position(latitude, longitude) and position(text). */
	public void position(GpsPosition position)
	{
		// A lock quality of zero or less counts as no fix, and neither overload below is called.
		// Example: a report with lockQuality 0 is dropped, and one with lockQuality 1 reaches both
		// hooks.
		if (position.lockQuality > 0)
		{
			// The numeric overload always runs before the text overload, so an override of the
			// text form can rely on the numbers having been delivered first.
			position(position.lat, position.lon);
			// String.format without a locale uses the default one, so the separator can differ:
			// lat 51.5 and lon -0.12 give "51.50000, -0.12000" in an English locale, with commas
			// as decimal marks in some others.
			position(String.format("%.5f, %.5f", position.lat, position.lon));
		}
	}

	/**
	 * Within this class this hook is reached only through position(GpsPosition), after the
	 * lock-quality check.
	 */
	public void position(double latitude, double longitude) {}
	/**
	 * Gets the five-decimal text built above; overriding only this hook is enough to show the fix
	 * as a label.
	 */
	public void position(String locationDescription) {}

	/**
	 * The power hooks come in pairs of forms: batteryHistory takes either hourly readings or daily
	 * averages, and projectedRuntime either a report string or a percentage.
	 */
	public void batteryVoltage(double volts) {}
	public void batteryHistory(double[] hourlyReadings) {}
	public void batteryHistory(AverageDailyVoltageRecord[] dailyAverages) {}
	public void batteryInfo(MsgBatteryInfo info) {}
	public void projectedRuntime(String report) {}
	public void projectedRuntime(double percent) {}
	public void energyData(double batteryChargeVoltage, double batteryChargeCurrent, double batteryDischargeVoltage, double batteryDischargeCurrent) {}
	public void energyReport(InfoEmsDataLogPacket report) {}
	public void sensorLogs(InfoSensorLogPacket logs) {}
	public void photocellReading(int reading) {}
	public void photocellLimits(int minimum, int maximum) {}
	public void temperature(double fahrenheit) {}
	public void uptime(long uptime) {}
	public void runtime(long runtime) {}
	public void lifetimeRuntime(long runtime) {}
	public void currentTime(long time, TimeZone timezone) {}

	/**
	 * The configuration and identity hooks that follow pass single values or whole info packets,
	 * unchanged.
	 */
	public void configurationVariable(String name, String value) {}
	public void softwareVersion(String version) {}
	public void unitID(long unitID) {}
	public void fontList(String[] fonts) {}
	public void fontsDigest(byte[] digest) {}
	public void fontsDescription(InfoFontsDescriptionPacket description) {}
	public void font(DisplayFont font) {}
	public void fontSetId(int id) {}
	public void debugLogs(InfoDebugLogPacket logs) {}
	public void radarBinary(InfoRadarBinaryPacket data) {}
	public void antennaHistory(MsgAntennaHistory history) {}
	public void recoveryRebootPerformedByUnit(String description) {}

	/**
	 * Three overloads share one name; Java picks the one matching the static type of the packet
	 * passed.
	 */
	public void sourceDescription(EventsEventDescriptionPacket source) {}
	public void sourceDescription(EventsTextSourceInformationPacket source) {}
	public void sourceDescription(EventsGraphicsSourceInformationPacket source) {}

	public void ntcipStatus(boolean active) {}
	public void ntcipCommunityString(String community) {}
	public void baseNtcipUnitData(String make, String model, String version) {}
	public void defaultNTCIPMultiFont(int font) {}
	public void transportType(String type) {}

	/**
	 * The passthrough hooks hand over whole protocol packets without interpreting them; the
	 * scheduler and display forms also carry the board number.
	 */
	public void passthroughInfoProtocolPacket(InfoPacket packet) {}
	public void passthroughSourceProtocolPacket(EventsPacket packet) {}
	public void passthroughSchedulerProtocolPacket(int board, SchedulerPacket packet) {}
	public void passthroughLibrarianProtocolPacket(LibrarianPacket packet) {}
	public void passthroughDisplayProtocolPacket(int board, DisplayDriverPacket packet) {}
}
