package com.seltanex.solarnet;

import static com.seltanex.solarnet.MessageBoard.NoConnectionReason.*;

import com.mongodb.ReadPreference;
import com.seltanex.controlcenter.MessageBoardManager;
import com.seltanex.formats.EmptySequence;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.net.CommunicatorPreferences;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.RequestFailedException;
import com.seltanex.util.TextDoesNotFitOnDisplayException;
import com.seltanex.util.Utilities;
import com.seltanex.util.WaitLock;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.query.Query;

/**
 * A message board (asset type 0): its settings (MessageBoardInfo), the mirror of what its sign
 * last reported (MessageBoardData: the messages programmed on each panel) and its readings. Its
 * MessageBoardCommunicator talks to the sign; what the sign reports comes back through Reports.
 */
public class MessageBoard extends Asset implements MessageBoardDisplayInfo {
	/**
	 * Fonts are built once, on first use, and shared by every board. The class lock in
	 * getUnitDisplayFontManager guards the creation.
	 */
	private static final String LOG_ID = "MESSAGEBOARD";
	/** How long a query waits for the sign's answer. */
	private static final long WAIT = 10000;
	/** A sign's projected runtime, such as "21 days" or "12 hours". */
	private static final Pattern RUNTIME = Pattern.compile("([\\d.]+)\\s*(day)?");
	/** The first number of a software version ("TRAFIX-2.1.10", "2.8.0"): the hardware revision it runs on. */
	private static final Pattern REVISION = Pattern.compile("^\\D*(\\d+)");
	/** How often the package for one target is sent before the server gives up on it. */
	private static final int UPGRADE_ATTEMPTS = 3;
	private static DisplayFontManager fonts;

	/** Why the last attempt to reach the sign failed or the connection ended; NONE while connected. */
	public enum NoConnectionReason {
		NONE, UNKNOWN, BAD_PASSWORD, IO_EXCEPTION, CONNECTION_REFUSED, GENERAL_SECURITY_EXCEPTION, NO_ROUTE_TO_HOST, BAD_TCPMUX_RESPONSE, SOCKET_TIMED_OUT, SOCKET_EXCEPTION, EXCEPTION, CONNECTION_POOL_EMPTY, CONNECTION_TIMED_OUT, CONNECTION_DROPPED, CONNECTION_IMMEDIATELY_DROPPED, PROTOCOL_ERROR, ATTEMPT_IN_PROGRESS, CONNECTION_EXCEPTION
	}

	interface Request {
		void send(MessageBoardCommunicator c) throws IOException;
	}

	volatile MessageBoardInfo info;
	public volatile NoConnectionReason noConnectionReason = NONE;
	private final MessageBoardData data;
	private volatile PixelFailureReportPacket pixelFailureReport;
	private final MessageBoardLocks locks = new MessageBoardLocks();
	/**
	 * Set while connect runs, so an attempt from the pool and an immediate reconnect never
	 * overlap.
	 */
	private final AtomicBoolean connecting = new AtomicBoolean();
	private volatile MessageBoardCommunicator communicator;
	/** The settings the communicator was made from. */
	private String communicatorSettings;
	/**
	 * The time, in milliseconds, when the current session began; 0 while there is none. Reports
	 * sets and clears it.
	 */
	private volatile long connectedSince;
	/** The connectedSince of the session an upgrade last went over: the next attempt waits for another session. */
	private volatile long upgradeSentOn;
	/** Hours, as the sign last reported them; -1 until it has. */
	private volatile int signRuntime = -1;

	public MessageBoard(MessageBoardInfo info) {
		super(info);
		this.info = info;
		data = getData(info.id);
	}

	/** The board's MessageBoardData shares the board's ID. */
	private static MessageBoardData getData(ObjectId id) {
		Datastore ds = SolarNetServer.getMorphiaDS();
		MessageBoardData d = ds.get(MessageBoardData.class, id);
		// A board without a record gets a fresh one. That record is deleted and saved again under
		// the board's ID, so later lookups by that ID find it and nothing is left under the ID it
		// was made with.
		if (d == null) {
			d = MessageBoardData.createNew(ds);
			ds.delete(d);
			d.id = id;
			ds.save(d);
		}
		return d;
	}

	@Override
	public String getMongoID() {
		return info.id.toString();
	}

	@Override
	public int getAssetTypeID() {
		return 0;
	}

	@Override
	public String getAssetType() {
		return "MessageBoard";
	}

	@Override
	public void reloadPersistentData() {
		// Read from the primary so that a change another server just wrote is seen. A missing
		// record keeps the old settings, and restart still runs.
		MessageBoardInfo fresh = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class).filter("_id =", info.id).useReadPreference(ReadPreference.primary()).get();
		if (fresh != null) {
			info = fresh;
			assetInfo = fresh;
		}
		restart();
	}

	@Override
	public String getMessageBoardType(boolean fetchDataIfNecessary) {
		fetch(fetchDataIfNecessary, locks.mbtypeList, MessageBoardCommunicator::requestMessageBoardType);
		return info.messageBoardType;
	}

	public SignPanelDescription getSignPanelDescription(int board) {
		return info.signPanelDescriptions[board];
	}

	/** What the sign last reported showing on the panel. */
	public Sequence getCurrentlyPlaying(int board, boolean fetchDataIfNecessary) {
		fetch(fetchDataIfNecessary, locks.currentlyPlaying, c -> c.requestCurrentlyDisplayingMessage(board));
		return data.programmedCurrentMessage[board];
	}

	/** The title of the panel's override message, or null when it has none. */
	public String getOverrideMessage(int board, boolean fetchDataIfNecessary) {
		fetch(fetchDataIfNecessary, locks.overrideMessage, c -> c.requestOverrideMessage(board));
		Sequence s = data.programmedOverrideMessage[board];
		String title = s != null ? s.getTitle() : null;
		return title == null || title.isEmpty() ? null : title;
	}

	public PixelFailureReportPacket getPixelFailureReport(boolean fetchDataIfNecessary) {
		fetch(fetchDataIfNecessary, locks.pixelFailureReport, MessageBoardCommunicator::requestPixelFailureReport);
		return pixelFailureReport;
	}

	public long getUptime(boolean fetchDataIfNecessary) {
		fetch(fetchDataIfNecessary, locks.uptime, MessageBoardCommunicator::requestUptime);
		return getTransientData().uptime;
	}

	public long getRuntime(boolean fetchDataIfNecessary) {
		fetch(fetchDataIfNecessary, locks.runtime, MessageBoardCommunicator::requestRuntime);
		return getTransientData().runtime;
	}

	/** The sign's clock, or -1 when it has not reported it. */
	public long getUnitTime() {
		AssetTransientData d = getTransientData();
		return d.clockOffset == Long.MIN_VALUE ? -1 : System.currentTimeMillis() + d.clockOffset;
	}

	/** Degrees Fahrenheit; -1000 when unknown. */
	public double getTemperature(boolean fetchDataIfNecessary) {
		fetch(fetchDataIfNecessary, locks.temperature, MessageBoardCommunicator::requestTemperature);
		return getTransientData().temperature;
	}

	public boolean getFlashingBeaconsOn(boolean fetchDataIfNecessary) {
		fetch(fetchDataIfNecessary, locks.flashingBeacons, c -> c.requestFlashingBeaconsStatus(0));
		return getTransientData().flashingBeaconsOn;
	}

	/**
	 * Sets the software the board should run, once its version and hardware are known, and sends
	 * the sign the package (upgrades/upgrade_<version>_to_<target>.stu) when an upgrade on the way
	 * is critical, or important and the organization upgrades automatically.
	 */
	public void checkSoftwareVersion() {
		AssetTransientData d = getTransientData();
		if (d.softwareVersion == null || d.hardwareRevision < 0)
			return;
		String version = d.softwareVersion;
		String target = SolarNetServer.getTargetTRAFFIXVersion(d.hardwareRevision);
		// When compareVersions holds for the running version against the target, nothing is
		// changed or sent.
		if (Utilities.compareVersions(version, target))
			return;
		// A new target starts its attempts from 0 and is stored before any package goes out.
		if (!target.equals(info.targetSoftwareVersion)) {
			Log.info(LOG_ID, "%s runs %s and should run %s", getLoggingID(), version, target);
			info.targetSoftwareVersion = target;
			info.targetSoftwareVersionAttempts = 0;
			info.save();
		}
		// Critical upgrades are always sent; important ones only when the organization upgrades
		// automatically.
		if (!SolarNetServer.isUpgradeCritical(target, version) && !(organization.automaticUpgrades && SolarNetServer.isUpgradeImportant(target, version)))
			return;
		MessageBoardCommunicator c = communicator;
		// Both times start at 0, so nothing is sent before the first session. After that, at most
		// one package goes out per session, and no more than UPGRADE_ATTEMPTS per target.
		if (c == null || !c.canUpgradeUnit || connectedSince == upgradeSentOn || info.targetSoftwareVersionAttempts >= UPGRADE_ATTEMPTS)
			return;
		byte[] upgrade = SolarNetServer.getUpgrade(version, target);
		if (upgrade == null)
			return;
		// Counted before sending, so a transfer that fails still uses up an attempt.
		upgradeSentOn = connectedSince;
		info.targetSoftwareVersionAttempts++;
		info.save();
		Log.info(LOG_ID, "%s: sending the upgrade from %s to %s (attempt %d)", getLoggingID(), version, target, info.targetSoftwareVersionAttempts);
		// The transfer runs on the upgrade pool, not on the caller's thread.
		SolarNetServer.upgradeThreadPool.execute(() -> ask(s -> s.upgradeUnit(upgrade)));
	}

	/** The number of boards connected to their signs. */
	public static int countRunningConnectors() {
		int n = 0;
		for (MessageBoard mb : SolarNetServer.getMessageBoards()) {
			if (mb.isConnected())
				n++;
		}
		return n;
	}

	@Override
	public boolean isConnected() {
		MessageBoardCommunicator c = communicator;
		return c != null && c.isConnected();
	}

	public boolean isNtcipUnit() {
		return "ntcip".equals(info.connectionType);
	}

	/** The application's font set, which messages are laid out in for NTCIP signs. */
	@Override
	public DisplayFontManager getUnitDisplayFontManager() {
		synchronized (MessageBoard.class) {
			if (fonts == null)
				fonts = new DisplayFontManager();
			return fonts;
		}
	}

	// the sign

	/** The communicator, made through the factory from the board's record the first time. */
	MessageBoardCommunicator communicator() throws IOException {
		// Taken on the same lock as restart, so a communicator is never disposed while another is
		// being made. The settings are recorded together with the communicator they made it.
		synchronized (locks) {
			if (communicator == null) {
				MessageBoardCommunicator c = MessageBoardCommunicator.getCommunicator(organization, info.toUnitData(), new CommunicatorPreferences());
				c.setMessageBoardDisplayInfo(this);
				c.setLoggingTag(getLoggingID());
				c.addListener(new Reports(c));
				communicatorSettings = settings();
				communicator = c;
			}
			return communicator;
		}
	}

	/** What the communicator is made from: when it changes, the sign is reached anew. */
	private String settings() {
		// Any change in these five fields gives a different string and so a new communicator.
		return info.connectionType + " " + info.address + " " + info.password + " " + info.mockUnitType + " " + info.ntcipTransportType;
	}

	/** After the record changed: a new communicator when the way to the sign changed. */
	private void restart() {
		synchronized (locks) {
			// The communicator is only replaced when the way to the sign changed; start then
			// reconnects.
			if (communicator != null && !settings().equals(communicatorSettings)) {
				communicator.dispose();
				communicator = null;
			}
		}
		start();
	}

	/** Connects to the sign (on the connection pool), or lets it go when the board is not active. */
	@Override
	public void start() {
		if (!isActive() || isDeleted()) {
			MessageBoardCommunicator c = communicator;
			if (c != null && c.isConnected())
				c.disconnect();
		} else if (!isConnected()) {
			SolarNetServer.connectionThreadPool.execute(this::connect);
		}
	}

	/** Reaches the sign unless an attempt is under way; when it fails noConnectionReason tells why. */
	private void connect() {
		// A second caller does not wait for the attempt under way; it only records why it did not
		// connect.
		if (!connecting.compareAndSet(false, true)) {
			noConnectionReason = ATTEMPT_IN_PROGRESS;
			return;
		}
		try {
			MessageBoardCommunicator c = communicator();
			// Stored before connecting, so failed attempts are recorded too.
			data.lastConnectionAttemptTime = System.currentTimeMillis();
			saveData();
			c.connect(null, null);
			c.getInitialData();
			readings(c);
		} catch (Exception ex) {
			// An error after the connection came up keeps the reason Reports set (NONE).
			if (!isConnected())
				noConnectionReason = reason(ex);
			Log.info(LOG_ID, "%s: no connection (%s): %s", getLoggingID(), noConnectionReason, ex);
		} finally {
			connecting.set(false);
		}
	}

	private static NoConnectionReason reason(Exception ex) {
		// String.valueOf turns a null message into "null", so the text checks below never throw.
		String m = String.valueOf(ex.getMessage());
		if (m.contains("refused the login"))
			return BAD_PASSWORD;
		if (m.startsWith("Bad TCPMUX"))
			return BAD_TCPMUX_RESPONSE;
		// ConnectException and NoRouteToHostException come before SocketException, which they
		// extend.
		if (ex instanceof ConnectException)
			return CONNECTION_REFUSED;
		if (ex instanceof NoRouteToHostException)
			return NO_ROUTE_TO_HOST;
		if (ex instanceof SocketTimeoutException)
			return SOCKET_TIMED_OUT;
		if (ex instanceof SocketException)
			return SOCKET_EXCEPTION;
		if (ex instanceof GeneralSecurityException || ex.getCause() instanceof GeneralSecurityException)
			return GENERAL_SECURITY_EXCEPTION;
		return ex instanceof IOException ? IO_EXCEPTION : CONNECTION_EXCEPTION;
	}

	/** The readings the board keeps up to date: asked for on connecting, then hourly. */
	private static void readings(MessageBoardCommunicator c) throws IOException {
		c.requestBatteryVoltage();
		c.requestOperatingStatus(0);
		c.requestCurrentTime();
	}

	/** Reconnects a lost sign, drops an inactive board's, and asks a quiet one how it is. */
	@Override
	public void verifyConnection() {
		MessageBoardCommunicator c = communicator;
		// Only the first matching case runs: reconnect or drop, then readings older than an hour
		// (3600000 ms), then a probe when the line has been quiet longer than the timeout for this
		// address.
		if (c == null || !c.isConnected() || !isActive() || isDeleted())
			start();
		else if (System.currentTimeMillis() - getAssetData().batteryVoltageTime > 3600000L)
			ask(MessageBoard::readings);
		else if (System.currentTimeMillis() - c.getTimeOfLastTraffic() > MessageBoardCommunicator.calculateTimeoutFromAddress(info.connectionType, info.address))
			c.verifyConnectionStatus();
		super.verifyConnection();
	}

	/** Reconnects at once (on the connection pool), then runs done. */
	public void immediateReconnectRequested(Runnable done) {
		SolarNetServer.connectionThreadPool.execute(() -> {
			connect();
			done.run();
		});
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);
		start();
	}

	@Override
	public void setAddress(String address) {
		super.setAddress(address);
		restart();
	}

	private void saveData() {
		SolarNetServer.getMorphiaDS().save(data);
	}

	/** The communicator of a connected sign. */
	private MessageBoardCommunicator sign() throws IOException {
		MessageBoardCommunicator c = communicator;
		if (c == null || !c.isConnected())
			throw new IOException(getLoggingID() + " is not connected");
		return c;
	}

	/** Sends a request to a connected sign; a session that cannot send is dropped, not one that cannot serve it. */
	private boolean ask(Request r) {
		MessageBoardCommunicator c = communicator;
		if (c == null || !c.isConnected())
			return false;
		try {
			r.send(c);
			return true;
		} catch (RequestFailedException ex) {
			Log.info(LOG_ID, "%s cannot serve the request: %s", getLoggingID(), ex);
			return false;
		} catch (IOException ex) {
			Log.info(LOG_ID, "%s does not take requests: %s", getLoggingID(), ex);
			c.disconnect();
			return false;
		}
	}

	/** When fetching, asks the sign and waits a while for its answer to reach Reports. */
	private void fetch(boolean fetch, ArrayList<WaitLock> answer, Request r) {
		// The lock exists before the request goes out, so a fast answer still finds it. The wait,
		// up to WAIT ms, only happens when the request was sent. Without fetching, or without a
		// connection, the last known value is returned.
		if (fetch && isConnected()) {
			WaitLock l = locks.newLock(answer);
			if (ask(r))
				l.waitUntilFinished(WAIT);
		}
	}

	@Override
	public double getBatteryVoltage(boolean fetchDataIfNecessary) {
		fetch(fetchDataIfNecessary, locks.batteryVoltage, MessageBoardCommunicator::requestBatteryVoltage);
		return super.getBatteryVoltage(false);
	}

	@Override
	public double getProjectedRuntime(boolean fetchDataIfNecessary) {
		fetch(fetchDataIfNecessary, locks.projectedRuntime, MessageBoardCommunicator::requestProjectedRuntime);
		return super.getProjectedRuntime(false);
	}

	/** The sign works out its runtime itself once it has reported it. */
	@Override
	protected int calculateProjectedRuntime() {
		// signRuntime is in hours; -1 falls back to the asset's own estimate.
		return signRuntime >= 0 ? signRuntime : super.calculateProjectedRuntime();
	}

	@Override
	public void requestBatteryVoltage() throws IOException {
		sign().requestBatteryVoltage();
	}

	@Override
	public void requestProjectedRuntime() throws IOException {
		sign().requestProjectedRuntime();
	}

	@Override
	public void requestConfigurationVariable(String name) throws IOException {
		sign().requestConfigurationVariable(name);
	}

	public void requestCurrentlyPlaying(int board) throws IOException {
		sign().requestCurrentlyDisplayingMessage(board);
	}

	public void requestOverrideMessage(int board) throws IOException {
		sign().requestOverrideMessage(board);
	}

	public void requestUptime() throws IOException {
		sign().requestUptime();
	}

	public void requestRuntime() throws IOException {
		sign().requestRuntime();
	}

	public void requestTemperature() throws IOException {
		sign().requestTemperature();
	}

	public void requestFlashingBeacons() throws IOException {
		sign().requestFlashingBeaconsStatus(0);
	}

	/** Turns the beacons "on" or "off" (on the connection pool), then runs done. */
	public void setFlashingBeacons(String state, Runnable done) {
		SolarNetServer.connectionThreadPool.execute(() -> {
			ask(c -> c.sendConfigurationVariable("Flashing Beacons", state));
			done.run();
		});
	}

	/** A message of the sign's library (null: its own), asked of the sign when it is not known yet. */
	public Sequence getMessage(String libraryName, String name) throws IOException {
		MessageBoardCommunicator c = sign();
		Sequence s = c.getMessage(libraryName, name);
		if (s == null) {
			// The tagged lock is made before the request. Reports finishes it on the message, or
			// with false on noSuchMessage.
			WaitLock l = locks.newTaggedLock("message:" + name);
			c.requestMessage(libraryName, name);
			l.waitUntilFinished(WAIT);
			s = c.getMessage(libraryName, name);
		}
		if (s == null)
			throw new IOException(getLoggingID() + " has no message " + name);
		return s;
	}

	/** Shows the message over the panel's schedule; none ends the override. */
	public void setOverrideMessage(int board, Sequence message) throws IOException {
		show(board, message, true);
		mirror(data.programmedOverrideMessage, board, message);
	}

	public void setDefaultMessage(int board, Sequence message) throws IOException {
		show(board, message, false);
	}

	/** Puts the message in the sign's library and shows it; a refusal is "Message not activated.". */
	private void show(int board, Sequence message, boolean override) throws IOException {
		MessageBoardCommunicator c = sign();
		try {
			// A null message is not stored. It is passed on as it is, which ends the override or
			// default.
			if (message != null)
				c.putMessage(null, message);
			if (override)
				c.setOverrideMessage(board, message);
			else
				c.setDefaultMessage(board, message);
		} catch (ActionFailedException | TextDoesNotFitOnDisplayException ex) {
			throw new IOException("Message not activated." + (ex.getMessage() != null ? " " + ex.getMessage() : ""), ex);
		}
	}

	/** Keeps what a panel shows in the board's data. */
	private void mirror(Sequence[] panels, int board, Sequence message) {
		// A panel number beyond the array is ignored and nothing is saved. A null message is kept
		// as an EmptySequence, so a mirrored panel is never null.
		if (board < panels.length) {
			panels[board] = message != null ? message : new EmptySequence();
			saveData();
		}
	}

	/** Turns what the sign reports into the board's state, its records and its listeners' news. */
	private final class Reports extends MessageBoardManager {
		Reports(MessageBoardCommunicator c) {
			super(c, false);
		}

		@Override
		public void dataReceived() {
			recordUnitTraffic();
		}

		@Override
		public void connectionChanged(boolean connected) {
			long now = System.currentTimeMillis();
			// Repeated reports of the same state are ignored; connectedSince > 0 means connected.
			if (connected == (connectedSince > 0))
				return;
			if (connected) {
				connectedSince = now;
				noConnectionReason = NONE;
			} else {
				// A drop within 10000 ms of connecting counts as immediate.
				noConnectionReason = now - connectedSince < 10000 ? CONNECTION_IMMEDIATELY_DROPPED : CONNECTION_DROPPED;
				connectedSince = 0;
				data.lostConnectionTime = now;
				saveData();
			}
			Log.info(LOG_ID, "%s %s", getLoggingID(), connected ? "connected" : "lost its connection");
			notifyListenersOfConnectionStatus(connected);
			calculateUnitStatus();
		}

		@Override
		public void nowPlaying(int board, Sequence message) {
			mirror(data.programmedCurrentMessage, board, message);
			locks.finish(locks.currentlyPlaying);
		}

		@Override
		public void overrideMessage(int board, String name) {
			Sequence[] o = data.programmedOverrideMessage;
			// The panel is only replaced and saved when the title differs. The stored value is an
			// EmptySequence that carries only the name.
			if (board < o.length && (o[board] == null || !Objects.equals(o[board].getTitle(), name)))
				mirror(o, board, new EmptySequence(name));
			locks.finish(locks.overrideMessage);
		}

		@Override
		public void message(String libraryName, Sequence message) {
			locks.finish("message:" + message.getTitle());
		}

		@Override
		public void noSuchMessage(String libraryName, String name) {
			locks.finish("message:" + name, false);
		}

		/** Recorded and passed on as SolarTrak's readings are. */
		@Override
		public void batteryVoltage(double volts) {
			solartrakBattery(volts);
			locks.finish(locks.batteryVoltage);
		}

		@Override
		public void projectedRuntime(String report) {
			Matcher m = RUNTIME.matcher(report);
			if (m.find()) {
				// The number is in hours unless "day" follows it. "21 days" gives 21 * 24 = 504,
				// "1.5 days" gives 36, and "12 hours" gives 12. Fractions are cut: "2.5 hours"
				// gives 2.
				signRuntime = (int) (Double.parseDouble(m.group(1)) * (m.group(2) != null ? 24 : 1));
				verifyRuntimeData(true);
			}
			locks.finish(locks.projectedRuntime);
		}

		@Override
		public void operationStatus(int board, int status) {
			recordTransientData(d -> d.operationalStatus = status);
			sendToListeners(l -> l.operationalStatus(board, status));
		}

		/** A fix of the sign's own GPS (source 0). */
		@Override
		public void position(GpsPosition position) {
			processGpsPosition(position, 0);
		}

		/** Records a reading and wakes whoever waits for it. */
		private void reading(Consumer<AssetTransientData> change, ArrayList<WaitLock> answer) {
			recordTransientData(change);
			locks.finish(answer);
		}

		@Override
		public void temperature(double fahrenheit) {
			reading(d -> d.temperature = fahrenheit, locks.temperature);
		}

		@Override
		public void uptime(long uptime) {
			reading(d -> d.uptime = uptime, locks.uptime);
		}

		@Override
		public void runtime(long runtime) {
			reading(d -> d.runtime = runtime, locks.runtime);
		}

		@Override
		public void currentTime(long time, TimeZone timezone) {
			// Sign time minus server time; getUnitTime adds it back to the server clock.
			long offset = time - System.currentTimeMillis();
			recordTransientData(d -> d.clockOffset = offset);
		}

		@Override
		public void flashingBeaconsOn(boolean on) {
			reading(d -> d.flashingBeaconsOn = on, locks.flashingBeacons);
		}

		@Override
		public void pixelFailureReport(PixelFailureReportPacket report) {
			pixelFailureReport = report;
			locks.finish(locks.pixelFailureReport);
		}

		@Override
		public void ntcipStatus(boolean active) {
			recordTransientData(d -> d.ntcipStatus = active);
		}

		@Override
		public void softwareVersion(String version) {
			Matcher m = REVISION.matcher(version);
			// "TRAFIX-2.1.10" gives 2 and "2.8.0" gives 2. A version without digits gives -1,
			// which checkSoftwareVersion treats as unknown.
			int revision = m.find() ? Integer.parseInt(m.group(1)) : -1;
			recordTransientData(d -> {
				d.softwareVersion = version;
				d.hardwareRevision = revision;
			});
		}

		@Override
		public void messageBoardType(String type) {
			if (type != null && !type.equals(info.messageBoardType)) {
				info.messageBoardType = type;
				info.save();
			}
			locks.finish(locks.mbtypeList);
		}

		@Override
		public void signDescription(int board, int width, int height, int mask, int encoding, int pixelEncoding) {
			// Panels the board has no description for are ignored. The record is only saved when
			// the size changed.
			SignPanelDescription p = board < info.signPanelDescriptions.length ? info.signPanelDescriptions[board] : null;
			if (p != null && (p.boardWidth != width || p.boardHeight != height)) {
				p.boardWidth = width;
				p.boardHeight = height;
				info.save();
			}
		}
	}

	private void register(Organization org) {
		// The board is in the server's map before it joins its organization and connects.
		synchronized (SolarNetServer.messageboards) {
			SolarNetServer.messageboards.put(getMongoID(), this);
		}
		register(org, this);
		start();
	}

	public static void loadUnits() {
		Query<MessageBoardInfo> query = SolarNetServer.getMorphiaDS().find(MessageBoardInfo.class);
		// The cursor stays open while each board is built, and building one reads or writes its
		// data record.
		query.disableCursorTimeout();
		query.batchSize(1024);
		for (MessageBoardInfo i : query.fetch())
			new MessageBoard(i).register(SolarNetServer.organizations.get(i.organizationID));
	}

	/** Loads a board another server created. */
	public static void newUnit(Organization org, String unitID) {
		MessageBoardInfo i = SolarNetServer.getMorphiaDS().get(MessageBoardInfo.class, new ObjectId(unitID));
		if (i != null)
			new MessageBoard(i).register(org);
		else
			Log.error(LOG_ID, "No message board %s to load", unitID);
	}

	public static Asset findBySolarCommID(String solarCommID) {
		MessageBoardInfo i = SolarNetServer.getMorphiaDS().createQuery(MessageBoardInfo.class).filter("solarcommID =", solarCommID).useReadPreference(ReadPreference.primary()).get();
		if (i == null)
			return null;
		// A board already loaded is returned instead of building a second object for it.
		Asset loaded = SolarNetServer.getAsset(i.id.toString());
		if (loaded != null)
			return loaded;
		MessageBoard mb = new MessageBoard(i);
		mb.register(SolarNetServer.organizations.get(i.organizationID));
		return mb;
	}

	/** A board SolarTrak reported and the server did not know: it joins the SolarTech organization. */
	public static MessageBoard createUnit(InterchangeMessage msg) {
		MessageBoardInfo i = newInfo();
		i.name = "SN-" + msg.serial;
		i.description = "Serial Number " + msg.serial;
		i.address = msg.address;
		i.connectionType = "secure";
		i.active = true;
		i.solarcommID = msg.serial;
		// The service renewal date starts at the initialization date.
		i.serviceRenewalDate = i.initializationDate;
		Organization org = SolarNetServer.getSolarTechOrganization();
		i.organizationID = org.id.toString();
		i.save();
		MessageBoard mb = new MessageBoard(i);
		mb.register(org);
		SolarNetServer.solarnetCollaborator.weCreatedAUnit(mb);
		mb.updateInterchangeReport();
		ArrayList<Asset> list = new ArrayList<Asset>();
		list.add(mb);
		// Every account of the organization gets its global notifications for the new board.
		for (UserAccount acct : org.getUserAccounts())
			acct.applyGlobalNotifications(list);
		return mb;
	}

	private static MessageBoardInfo newInfo() {
		MessageBoardInfo i = new MessageBoardInfo();
		i.id = new ObjectId();
		i.unitID = UniqueUnitIDGenerator.nextID();
		i.initializationDate = System.currentTimeMillis();
		return i;
	}

	/** Creates a board from a client's settings (no id) or changes the board; null for an unknown board. */
	public static MessageBoard createOrModify(MsgCreateUnit msg, boolean mayReassign, UserAccount account) {
		// A null or empty id creates a board; an id the server does not know gives null.
		boolean creation = msg.id == null || msg.id.isEmpty();
		MessageBoard mb = creation ? new MessageBoard(newInfo()) : SolarNetServer.getMessageBoard(msg.id);
		if (mb == null)
			return null;
		mb.copyInChanges(msg, creation, mayReassign, account);
		if (msg.messageBoardType != null)
			mb.info.messageBoardType = msg.messageBoardType;
		mb.info.useConnectionlessProtocol = msg.connectionless;
		mb.info.save();
		// A new board is registered, which starts it. A changed one restarts, so new connection
		// settings take effect.
		if (creation) {
			mb.register(mb.organization);
			SolarNetServer.solarnetCollaborator.weCreatedAUnit(mb);
		} else {
			mb.notifyCollaboratorOfChange();
			mb.restart();
		}
		return mb;
	}

	@Override
	public String toString() {
		return "MB(" + info.id + " => " + info.name + ")";
	}
}
