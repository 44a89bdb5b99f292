/*
 * Connects a unit's secure session by one of four routes, lays a protocol for each channel over
 * it, and turns each request into a packet on the matching channel. Answers arrive asynchronously
 * on the session's own thread. They are dispatched by channel to handlers that update the message
 * cache, call the matching invoke method, and then pass every packet on unchanged. Requests return
 * as soon as they are sent; readings such as voltage or uptime come back as configuration
 * variables and are parsed into typed readings. The state all of this shares is the current
 * SecureProtocol, which connect replaces and bind rewires.
 */
package com.seltanex.net;

import com.seltanex.controlcenter.UnitData;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.arrowboard.ArrowBoardProtocol;
import com.seltanex.protocols.arrowboard.MsgIntensityControl;
import com.seltanex.protocols.arrowboard.MsgPattern;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverPacket;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDigestPacket;
import com.seltanex.protocols.info.InfoHistoricalBatteryVoltagePacket;
import com.seltanex.protocols.info.InfoHistoricalBatteryVoltageRequestPacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoSensorLogPacket;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.MsgUnitStatus;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.protocols.unitmultiplexer.StatelessUnitMultiplexedSecureProtocol;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.scheduler.Schedule;
import com.seltanex.solarnet.ConnectionLog;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.Organization;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.PasswordFetcher;

import java.io.DataOutput;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Drives a unit over a SecureProtocol session: straight to the unit's port 1, through a SolarNet
 * server that passes the session on, over a channel of the server's carrier, or inside a unit
 * multiplexer. Requests go out on the session's channels (info 1, librarian 2, sources 3, display
 * 16+n, scheduler 32+n, arrow board 6); what comes back is passed to the managers, and the
 * server's reports on channel 4 too. The unit's readings are its configuration variables.
 */
public class SolartechCommunicator extends MessageBoardCommunicator
{
	private static final String LOG_ID = "SolartechCommunicator";
	/**
	 * Display and scheduler protocols are kept per board. A board index outside 0 to 15 fails on
	 * the arrays.
	 */
	private static final int BOARDS = 16;
	/**
	 * Seconds that manageFile waits for an answer.
	 */
	private static final long FILE_TIMEOUT = 60;

	private final UnitData ud;
	private final CarrierControlProtocol carrier;
	private final StatelessUnitMultiplexedSecureProtocol multiplexed;
	/**
	 * Set only for the server route; connectThroughServer tries them in order.
	 */
	private final String[] servers;
	private final String organization, username, password, clientVersion;

	/**
	 * Replaced by bind on every connect. Volatile because both the session thread's disconnect
	 * listener and the request threads read it.
	 */
	private volatile SecureProtocol secure;
	private EmbededInfoProtocol info;
	private EmbededLibrarianProtocol librarian;
	private EmbededSourceProtocol source;
	private SolarNetControlProtocol control;
	private ArrowBoardProtocol arrow;
	/**
	 * Filled lazily by display() and scheduler() and emptied by bind, always under the displays
	 * lock.
	 */
	private final EmbededDisplayDriverProtocol[] displays = new EmbededDisplayDriverProtocol[BOARDS];
	private final EmbededSchedulerProtocol[] schedulers = new EmbededSchedulerProtocol[BOARDS];
	/**
	 * Passes file-management answers from the session thread to the caller blocked in manageFile.
	 */
	private final BlockingQueue<InfoFileManagementPacket> files = new LinkedBlockingQueue<InfoFileManagementPacket>();
	private ConnectionManager connectionManager;
	/**
	 * Kept from the last connect so requestReconnection can reuse them.
	 */
	private NetworkConnectClient client;
	private PasswordFetcher fetcher;
	/**
	 * Filled from librarian answers; setMessageCache may swap in another cache.
	 */
	private MessageCache cache = new MessageCache();
	private ConnectionLog connectionLog;
	private volatile long lastSent, lastReceived;

	/** The unit is reached at its own address (the server dials it). */
	public SolartechCommunicator(Organization organization, UnitData ud)
	{
		this(ud, null, null, null, null, null, null, null);
	}

	/** The session goes to the first of the servers that answers, which passes it on to the unit. */
	public SolartechCommunicator(UnitData ud, String organization, String username, String password, String version, String[] servers)
	{
		this(ud, null, null, servers, organization, username, password, version);
	}

	public SolartechCommunicator(CarrierControlProtocol carrier, UnitData ud)
	{
		this(ud, carrier, null, null, null, null, null, null);
	}

	/** The multiplexer has registered the session already; the communicator cannot reconnect it. */
	public SolartechCommunicator(StatelessUnitMultiplexedSecureProtocol protocol, UnitData ud)
	{
		this(ud, null, protocol, null, null, null, null, null);
	}

	/**
	 * Every public constructor ends here. At most one of carrier, multiplexed and servers is set,
	 * and none of them means a direct connection.
	 */
	private SolartechCommunicator(UnitData ud, CarrierControlProtocol carrier, StatelessUnitMultiplexedSecureProtocol multiplexed, String[] servers, String organization, String username, String password, String clientVersion)
	{
		this.ud = ud;
		this.carrier = carrier;
		this.multiplexed = multiplexed;
		this.servers = servers;
		this.organization = organization;
		this.username = username;
		this.password = password;
		this.clientVersion = clientVersion;
		id = ud.id;
		solarnetID = ud.solarnetID;
		// A session is bound at once, so the protocol fields are never null. A multiplexed unit
		// keeps the multiplexer's session for its whole life.
		bind(multiplexed != null ? multiplexed : new SecureProtocol());
	}

	@Override
	protected void setCapabilityFlags()
	{
		fontDigests = true;
		canUpgradeUnit = true;
		supportsBatteryHistory = true;
	}

	/** Puts this communicator's channel protocols on a new session. */
	private void bind(SecureProtocol sp)
	{
		secure = sp;
		// Both arrays are guarded by the displays lock. Emptying them makes each board's protocol
		// be recreated on the new session the first time it is used.
		synchronized (displays)
		{
			Arrays.fill(displays, null);
			Arrays.fill(schedulers, null);
		}
		// Each channel protocol is subclassed so its incoming packets go to this class's handler
		// for that channel.
		info = new EmbededInfoProtocol(sp, 1)
		{
			@Override
			public void dispatchPacket(InfoPacket p)
			{
				fromInfo(p);
			}
		};
		sp.setInfoProtocol(info);
		librarian = new EmbededLibrarianProtocol(sp, 2)
		{
			@Override
			public void dispatchPacket(LibrarianPacket p)
			{
				fromLibrarian(p);
			}
		};
		sp.setLibrarianProtocol(librarian);
		source = new EmbededSourceProtocol(sp, 3)
		{
			@Override
			public void dispatchPacket(EventsPacket p)
			{
				fromSource(p);
			}
		};
		sp.setSourceProtocol(source);
		control = new SolarNetControlProtocol(sp, 4);
		control.addListener(new ServerReports());
		sp.setSolarNetControlProtocol(control);
		arrow = new ArrowBoardProtocol(sp);
		// Only the current session's disconnect is reported. A session already replaced by bind
		// may close later without marking the new one disconnected.
		sp.addDisconnectListener(p -> {
			if (p == secure)
				invokeConnectionChanged(false);
		});
	}

	/** The display driver of a board, put on the session the first time it is asked for. */
	private EmbededDisplayDriverProtocol display(int board)
	{
		synchronized (displays)
		{
			// Created once per session and board, on channel 16 plus the board.
			if (displays[board] == null)
			{
				displays[board] = new EmbededDisplayDriverProtocol(secure, 16 + board)
				{
					@Override
					public void dispatchPacket(DisplayDriverPacket p)
					{
						fromDisplay(board, p);
					}
				};
				secure.setDisplayDriverProtocol(displays[board], board);
			}
			// Returned through sending(), so every display request stamps the send time.
			return sending(displays[board]);
		}
	}

	private EmbededSchedulerProtocol scheduler(int board)
	{
		synchronized (displays)
		{
			if (schedulers[board] == null)
			{
				// The handler passed in is empty. Incoming packets are parsed here from the
				// channel's stream instead and routed to fromScheduler for this board.
				schedulers[board] = new EmbededSchedulerProtocol(secure, 32 + board, new SchedulerPacketHandler() {})
				{
					@Override
					public void readPacket() throws IOException
					{
						fromScheduler(board, SchedulerProtocol.readPacket(in));
					}
				};
				secure.setSchedulerProtocol(schedulers[board], board);
			}
			return sending(schedulers[board]);
		}
	}

	/** Every request passes its protocol through here, which notes when traffic was last sent. */
	private <T> T sending(T protocol)
	{
		// Stamped when the protocol is fetched, just before the request goes out, so a request
		// that then fails still counts as sent.
		lastSent = System.currentTimeMillis();
		return protocol;
	}

	private void received(Object packet)
	{
		// Called on the session thread for every packet, server reports included.
		lastReceived = System.currentTimeMillis();
		if (debug)
			Log.info(LOG_ID, "%s received %s", id, packet);
		if (connectionLog != null)
			connectionLog.readPacket(packet.getClass().getSimpleName() + ": " + packet);
	}

	@Override
	public synchronized void connect(NetworkConnectClient client, PasswordFetcher fetcher) throws Exception
	{
		// Stored first, so a later reconnection reuses them even when this attempt fails.
		this.client = client;
		this.fetcher = fetcher;
		// A multiplexed session is owned by the multiplexer, so connect only reports its state.
		if (multiplexed == null)
		{
			// The old session is disposed before a new one is bound; this also reports the loss
			// when the old session was up.
			disconnect();
			SecureProtocol sp = new SecureProtocol();
			bind(sp);
			if (carrier != null)
				carrier.registerChannel(sp, ud.solarnetID);
			else if (servers != null)
				connectThroughServer(sp);
			else
			{
				// The second argument differs for a unit reached by secure modem.
				connectionManager = new ConnectionManager(ud.connectionAddress, UnitData.CONN_TYPE_SECURE_MODEM.equals(ud.connectionType) ? 2 : 0, null, true);
				connectionManager.connect(client);
				// A unit marked MULTI_PASSWORD connects with a null password and the fetcher. A
				// missing or empty password is replaced by the fixed default text.
				if (UnitData.MULTI_PASSWORD.equals(ud.password))
					sp.connect(connectionManager.getConnection(1), "root", null, fetcher);
				else
					sp.connect(connectionManager.getConnection(1), "root", ud.password == null || ud.password.isEmpty() ? "DEFAULT_UNIT_PASSWORD" : ud.password, fetcher);
			}
			// Each session gets its own reader thread, named after the unit; it runs the session,
			// which feeds the channel handlers.
			new Thread(sp::run, LOG_ID + " " + id).start();
		}
		// Over the carrier the server reports whether it has the unit.
		if (carrier == null)
			invokeConnectionChanged(isConnected());
	}

	private void connectThroughServer(SecureProtocol sp) throws IOException
	{
		// Servers are tried in order. The loop ends either by break at the first server that takes
		// the session, or by rethrowing the last server's failure.
		for (int i = 0; ; i++)
		{
			try
			{
				connectionManager = new ConnectionManager(servers[i], 5, null, true);
				connectionManager.connect(client);
				// The server is given the organization's credentials and the client version, not
				// the unit's password.
				sp.connect(connectionManager.getConnection(2001), organization, username, password, clientVersion);
				break;
			}
			catch (IOException ex)
			{
				// The failed server's connection is dropped before the next server is tried.
				connectionManager.disconnect();
				if (i == servers.length - 1)
					throw ex;
				Log.warn(LOG_ID, "%s: %s did not take the session: %s", id, servers[i], ex);
			}
		}
		// The server now holds the session and is told which unit to pass it on to; passthrough
		// asks it to hand the session through to that unit.
		MsgSetCurrentUnit m = new MsgSetCurrentUnit();
		m.unitID = ud.solarnetID;
		m.passthrough = true;
		control.sendMessage(m);
	}

	@Override
	public synchronized void disconnect()
	{
		// Read before disposing, so a change is reported only when the session was actually up.
		boolean was = isConnected();
		// A multiplexed session belongs to the multiplexer and stays alive.
		if (multiplexed == null)
			secure.dispose();
		if (connectionManager != null)
			connectionManager.disconnect();
		connectionManager = null;
		if (was)
			invokeConnectionChanged(false);
	}

	@Override
	public void dispose()
	{
		disconnect();
		// Unlike disconnect, dispose also ends a multiplexed session.
		secure.dispose();
	}

	@Override
	public boolean isConnected()
	{
		return secure.connected();
	}

	@Override
	public void requestReconnection() throws IOException
	{
		try
		{
			// For a multiplexed unit this only reports the state. Any exception that is not an
			// IOException is wrapped in one.
			connect(client, fetcher);
		}
		catch (IOException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new IOException(ex);
		}
	}

	@Override
	public void requestConnectionStatus()
	{
		invokeConnectionChanged(isConnected());
	}

	/** Asks the unit for something; a session that cannot send is dropped. */
	@Override
	public void verifyConnectionStatus()
	{
		try
		{
			// The answer comes back later through fromInfo and is not awaited; only a request that
			// fails to go out leads to the disconnect.
			requestUptime();
		}
		catch (IOException ex)
		{
			Log.info(LOG_ID, "%s does not answer: %s", id, ex);
			disconnect();
		}
	}

	@Override
	public boolean isStateful()
	{
		// Stateful only when this communicator owns the session.
		return multiplexed == null;
	}

	// What comes back from the unit.

	private void fromInfo(InfoPacket p)
	{
		received(p);
		// Each packet goes to at most one typed handler. File answers are queued for manageFile
		// instead of being reported.
		if (p instanceof InfoConfigurationPacket c)
			configuration(c.getID(), c.getValue());
		else if (p instanceof InfoSetPhotocellLimitsPacket l)
			invokePhotocellLimits(l.getMin(), l.getMax());
		else if (p instanceof InfoSetTimePacket t)
			invokeCurrentTime(t.getTime() * 1000, TimeZone.getTimeZone(t.getTimeZone()));
		else if (p instanceof InfoHistoricalBatteryVoltagePacket h)
			invokeBatteryHistory(h.records);
		else if (p instanceof InfoEmsDataLogPacket e)
			invokeEnergyReport(e);
		else if (p instanceof InfoSensorLogPacket s)
			invokeEnergyReport(s);
		else if (p instanceof InfoFontListPacket f)
			invokeFontList(f.getText().split("\n"));
		else if (p instanceof InfoFontsDigestPacket d)
			invokeFontsDigest(d.getMD5());
		else if (p instanceof InfoFontsDescriptionPacket d)
			invokeFontsDescription(d);
		else if (p instanceof InfoDebugLogPacket d)
			invokeDebugLogPacket(d);
		else if (p instanceof InfoRadarBinaryPacket r)
			invokeRadarBinaryPacket(r);
		else if (p instanceof InfoFileManagementPacket f)
			files.add(f);
		// Every packet is also passed through, whether a handler took it or not.
		invokePassthroughInfoProtocolPacket(p);
	}

	/** A configuration variable, and the reading it stands for where there is one. */
	private void configuration(String name, String value)
	{
		// The raw value is always reported first; an empty or null value stops there.
		invokeConfigurationVariable(name, value);
		if (value == null || value.isEmpty())
			return;
		try
		{
			switch (name)
			{
				// Numbers are parsed by name. A value that does not parse is logged, and only the
				// raw variable stays reported.
				case "Battery Voltage" -> invokeBatteryVoltage(Double.parseDouble(value));
				case "Temperature" -> invokeTemperature(Double.parseDouble(value));
				case "Raw Photocell Reading" -> invokePhotocellReading(Integer.parseInt(value));
				// seconds; the runtimes are in hours
				case "Uptime" -> invokeUptime((long) (Double.parseDouble(value) * 1000));
				// Hours to milliseconds: "1.5" gives 5,400,000.
				case "Current Runtime" -> invokeRuntime((long) (Double.parseDouble(value) * 3600000));
				case "Lifetime Runtime" -> invokeLifetimeRuntime((long) (Double.parseDouble(value) * 3600000));
				case "Projected Runtime" -> invokeProjectedRuntime(value);
				// Only the exact text "on" counts as on; likewise, only "active" marks the NTCIP
				// interface as up.
				case "Flashing Beacons" -> invokeFlashingBeaconsOn("on".equals(value));
				case "NTCIP Interface Status" -> invokeNtcipStatus("active".equals(value));
				case "NTCIP Community String" -> invokeNtcipCommunityString(value);
				case "Software Version" -> invokeSoftwareVersion(value.trim());
				case "Adaptive Blanking Level" -> invokeAdaptiveBlankingLevel(Integer.parseInt(value));
				// The module type text is reported as the board type, with no character sizes.
				case "Module Type" -> invokeMessageBoardType(value, 0, 0);
				case "Unique ID" -> invokeUnitID(Long.parseLong(value));
				case "GPS Data" -> {
					// "latitude, longitude" in signed millionths of a degree ("+39740000, -104990000"), or a text such as "No Fix"
					String[] d = value.split(", ");
					// Integer.parseInt accepts the leading plus, so the example gives 39.74 and
					// -104.99 degrees. A value that does not split into two parts reports the
					// position (-512, -512).
					invokePosition(d.length == 2 ? new GpsPosition(Integer.parseInt(d[0]) / 1e6, Integer.parseInt(d[1]) / 1e6, 0) : new GpsPosition(-512, -512, 0));
				}
				default -> {}
			}
		}
		catch (NumberFormatException ex)
		{
			Log.warn(LOG_ID, "%s: %s is \"%s\"", id, name, value);
		}
	}

	private void fromLibrarian(LibrarianPacket p)
	{
		received(p);
		// Insertions and lists update the cache before listeners are told, so a listener reading
		// getMessage or getLibraryList sees the new data. A null library name means items outside
		// any named library.
		if (p instanceof LibrarianItemInsertionPacket i)
			message(null, i.getItem());
		else if (p instanceof LibrarianLibraryItemInsertionPacket i)
			message(i.getLibraryName(), i.getItem());
		else if (p instanceof LibrarianItemListPacket l)
			messageList(null, l.getItems());
		else if (p instanceof LibrarianLibraryItemListPacket l)
			messageList(l.getLibraryName(), l.getItems());
		else if (p instanceof LibrarianDeletionAcknowledgementPacket d)
		{
			// A confirmed deletion also drops the cached copy.
			cache.remove(d.getLibrary(), d.getTitle());
			invokeMessageDeleted(d.getLibrary(), d.getTitle());
		}
		else if (p instanceof LibrarianNoSuchSequencePacket n)
			invokeNoSuchMessage(n.getLibraryName(), n.getSequenceName());
		else if (p instanceof LibrarianErrorPacket e)
			invokeLibrarianError(e.getErrorCode(), e.getError());
		else if (p instanceof LibrarianLibraryListPacket l)
			invokeListOfLibraries(l.getLibraries());
		invokePassthroughLibrarianProtocolPacket(p);
	}

	private void message(String libraryName, Sequence message)
	{
		cache.put(libraryName, message);
		invokeMessage(libraryName, message);
	}

	private void messageList(String libraryName, String[] names)
	{
		cache.putList(libraryName, names);
		invokeMessageList(libraryName, names);
	}

	private void fromDisplay(int board, DisplayDriverPacket p)
	{
		received(p);
		// board is the one whose channel the packet came in on.
		if (p instanceof SequencePacket s)
			invokeNowPlaying(board, s.getSequence());
		else if (p instanceof SignStatusPacket s)
			invokeOperationStatus(board, s.code());
		else if (p instanceof CapabilitiesPacket c)
			invokeSignDescription(board, c.boardWidth, c.boardHeight, 0, c.bitsPerPixel, c.bitsPerColor);
		else if (p instanceof PixelFailureReportPacket r)
			invokePixelFailureReport(r);
		invokePassthroughDisplayProtocolPacket(board, p);
	}

	private void fromScheduler(int board, SchedulerPacket p)
	{
		received(p);
		// Specific packet types are tested first. Any other packet that carries a schedule is
		// taken as an inserted schedule.
		if (p instanceof SchedulerInformationPacket i)
			invokeScheduleList(board, i.getSchedulerPackets());
		else if (p instanceof SchedulerSequencePacket s)
			invokeDefaultMessage(board, s.getSequenceTitle());
		else if (p instanceof SchedulerOverrideSequencePacket s)
			invokeOverrideMessage(board, s.getSequenceTitle());
		else if (p instanceof SchedulerCancellationPacket c)
			invokeRemoveSchedule(board, c.getSchedule());
		else if (p.getSchedule() != null)
			invokeInsertSchedule(board, p.getSchedule());
		invokePassthroughSchedulerProtocolPacket(board, p);
	}

	private void fromSource(EventsPacket p)
	{
		received(p);
		if (p instanceof EventsEventDescriptionPacket e)
			invokeSourceDescription(e);
		else if (p instanceof EventsTextSourceInformationPacket t)
			invokeSourceDescription(t);
		else if (p instanceof EventsGraphicsSourceInformationPacket g)
			invokeSourceDescription(g);
		invokePassthroughSourceProtocolPacket(p);
	}

	/** What the server tells of the unit, when the session goes through it. */
	private class ServerReports extends SolarNetControlPacketHandler
	{
		@Override
		public void connectedToUnit(MsgUnitConnected m)
		{
			// Server reports count as received traffic, just as unit packets do.
			received(m);
			invokeConnectionStatus(m);
			// On the carrier route this is the only way the connection state is reported, since
			// connect reports nothing there.
			invokeConnectionChanged(m.connected);
		}

		@Override
		public void unitStatus(MsgUnitStatus m)
		{
			received(m);
			invokeStatusDescription(m.status, m.colorCode);
		}

		@Override
		public void batteryInfo(MsgBatteryInfo m)
		{
			received(m);
			invokeBatteryInfo(m);
			// A battery report also updates the plain voltage reading.
			invokeBatteryVoltage(m.currentVoltage);
		}
	}

	// Requests.

	private void configuration(String name) throws IOException
	{
		// The answer arrives as an InfoConfigurationPacket and is parsed in configuration(name,
		// value).
		sending(info).requestConfiguration(name);
	}

	@Override
	public void getInitialData() throws IOException
	{
		// The four requests go out back to back; their answers arrive later through the handlers.
		requestMessageBoardType();
		requestDisplayParameters();
		requestSoftwareVersion();
		requestPosition();
	}

	@Override
	public void requestBatteryVoltage() throws IOException
	{
		configuration("Battery Voltage");
	}

	@Override
	public void requestCurrentlyDisplayingMessage(int which) throws IOException
	{
		// The display driver answers with a SequencePacket, which fromDisplay reports.
		display(which).querySequence();
	}

	@Override
	public void requestLibraryList(String libraryName) throws IOException
	{
		if (libraryName == null)
			sending(librarian).requestItemList();
		else
			sending(librarian).requestLibraryItemList(libraryName);
	}

	@Override
	public void requestConfigurationVariable(String name) throws IOException
	{
		configuration(name);
	}

	@Override
	public void sendConfigurationVariable(String name, String value) throws IOException
	{
		sending(info).sendConfiguration(name, value);
	}

	@Override
	public void requestMessage(String libraryName, String name) throws IOException
	{
		if (libraryName == null)
			sending(librarian).requestItem(name);
		else
			sending(librarian).requestLibraryItem(libraryName, name);
	}

	@Override
	public void requestOperatingStatus(int which) throws IOException
	{
		// The answer comes back as a SignStatusPacket.
		display(which).everythingWorkingPerfectly();
	}

	@Override
	public void requestPosition() throws IOException
	{
		configuration("GPS Data");
	}

	/** The daily averages since the date (epoch milliseconds). */
	@Override
	public void requestBatteryHistory(long date) throws IOException
	{
		// Sent as a one-off packet whose write delegates to the request packet's writer and which
		// handles nothing itself. The history returns as an InfoHistoricalBatteryVoltagePacket.
		sending(info).send(new InfoPacket()
		{
			@Override
			public void write(DataOutput out, int protocolVersion) throws IOException
			{
				InfoHistoricalBatteryVoltageRequestPacket.writePacket(out, protocolVersion, date);
			}

			@Override
			public void runHandler(InfoPacketHandler h)
			{
			}
		});
	}

	@Override
	public void requestPhotocellLevel() throws IOException
	{
		configuration("Raw Photocell Reading");
	}

	@Override
	public void requestPhotocellLimits() throws IOException
	{
		// The limits come back as an InfoSetPhotocellLimitsPacket carrying the minimum and
		// maximum.
		sending(info).getPhotocellLimits();
	}

	@Override
	public void requestTemperature() throws IOException
	{
		configuration("Temperature");
	}

	@Override
	public void requestUptime() throws IOException
	{
		configuration("Uptime");
	}

	@Override
	public void requestRuntime() throws IOException
	{
		configuration("Current Runtime");
	}

	@Override
	public void requestLifetimeRuntime() throws IOException
	{
		configuration("Lifetime Runtime");
	}

	@Override
	public void requestProjectedRuntime() throws IOException
	{
		configuration("Projected Runtime");
	}

	@Override
	public void requestDisplayParameters() throws IOException
	{
		// Board 0's capabilities are reported for the sign.
		display(0).queryCapabilities();
	}

	@Override
	public void requestFontList(int which) throws IOException
	{
		sending(info).requestFontList();
	}

	/** The unit's echo of the message follows the upload, as a message() callback. */
	@Override
	public void putMessage(String libraryName, Sequence message) throws IOException
	{
		if (libraryName == null)
			sending(librarian).sendItem(message);
		else
			sending(librarian).sendLibraryItem(libraryName, message);
		// Reading the message back brings the unit's copy through message(), which stores it in
		// the cache.
		requestMessage(libraryName, message.getTitle());
	}

	@Override
	public void deleteMessage(String libraryName, String messageName) throws IOException
	{
		if (libraryName == null)
			sending(librarian).deleteItem(messageName);
		else
			sending(librarian).deleteLibraryItem(libraryName, messageName);
	}

	@Override
	public void setDefaultMessage(int which, Sequence message) throws IOException
	{
		// Only the title goes to the scheduler, so the sequence must already be on the unit;
		// putMessage uploads it.
		scheduler(which).setDefaultSequence(message.getTitle());
	}

	/** A null message clears the override. */
	@Override
	public void setOverrideMessage(int which, Sequence message) throws IOException
	{
		scheduler(which).setOverrideSequence(message == null ? "" : message.getTitle());
	}

	@Override
	public void setArrowPattern(int pattern) throws IOException
	{
		MsgPattern m = new MsgPattern();
		m.pattern = pattern;
		sending(arrow).send(m);
	}

	@Override
	public void requestArrowPattern() throws IOException
	{
		MsgPattern m = new MsgPattern();
		m.query = true;
		sending(arrow).send(m);
	}

	@Override
	public void requestArrowBoardIntensityControl() throws IOException
	{
		MsgIntensityControl m = new MsgIntensityControl();
		m.query = true;
		sending(arrow).send(m);
	}

	@Override
	public void requestCurrentTime() throws IOException
	{
		// The time comes back as an InfoSetTimePacket, in seconds, with the unit's zone name.
		sending(info).getTime();
	}

	@Override
	public void setTime(long timeInMS, TimeZone timezone) throws IOException
	{
		// Whole seconds and the zone's ID are sent.
		sending(info).setTime(timeInMS / 1000, timezone.getID());
	}

	@Override
	public void requestFlashingBeaconsStatus(int which) throws IOException
	{
		configuration("Flashing Beacons");
	}

	@Override
	public void requestFontsDigest() throws IOException
	{
		sending(info).requestFontsDigest();
	}

	/** With getMessages, the messages of the unit's library are asked for too. */
	@Override
	public void requestFontsDescription(boolean getMessages) throws IOException
	{
		requestFontsDescription();
		if (getMessages)
			requestLibraryList(null);
	}

	@Override
	public void requestFontsDescription() throws IOException
	{
		sending(info).requestFontsDescription(false);
	}

	@Override
	public void requestFont(FontDescriptionBlock block) throws IOException
	{
		sending(info).requestFont(block.fontName);
	}

	/** The fonts described with their NTCIP (MULTI) numbers. */
	@Override
	public void requestMULTIFont() throws IOException
	{
		// Passing true is the only difference from requestFontsDescription().
		sending(info).requestFontsDescription(true);
	}

	@Override
	public void requestPixelFailureReport() throws IOException
	{
		display(0).requestPixelFailureReport(false);
	}

	/**
	 * The unit logs battery and solar (supply) voltages, newest last; temperatures are not
	 * logged.
	 */
	@Override
	public void requestEnergyReport(boolean requestSupplyVoltage, boolean requestSupplyTemperature, boolean requestBatteryVoltage, boolean requestBatteryTemperature, int startIndex, int numberOfReports) throws IOException
	{
		// The temperature flags are dropped, and the unit is sent startIndex + numberOfReports and
		// 1: a start of 10 with 5 reports sends 15 and 1.
		sending(info).requestEmsDataLog(requestBatteryVoltage, false, requestSupplyVoltage, false, startIndex + numberOfReports, 1);
	}

	@Override
	public long getTimeOfLastTraffic()
	{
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

	/** Requests made inside the block go out together at its end. */
	@Override
	public void beginRequestBlock()
	{
		// Nothing leaves until endRequestBlock turns sending back on.
		enablePacketSending(false);
	}

	@Override
	public void endRequestBlock()
	{
		enablePacketSending(true);
	}

	private void enablePacketSending(boolean on)
	{
		try
		{
			secure.enablePacketSending(on);
		}
		catch (IOException ex)
		{
			// A failure to switch sending is logged, not thrown, since the block methods declare
			// no exception.
			Log.warn(LOG_ID, ex);
		}
	}

	@Override
	public void requestOverrideMessage(int whichBoard) throws IOException
	{
		// The scheduler answers with a SchedulerOverrideSequencePacket holding the title.
		scheduler(whichBoard).requestOverrideSequence();
	}

	@Override
	public void requestDefaultMessage(int whichBoard) throws IOException
	{
		scheduler(whichBoard).requestDefaultSequence();
	}

	@Override
	public void requestScheduleList(int whichBoard) throws IOException
	{
		scheduler(whichBoard).requestScheduleList();
	}

	@Override
	public void insertSchedule(int whichBoard, Schedule s) throws IOException
	{
		scheduler(whichBoard).send(s);
	}

	@Override
	public void removeSchedule(int whichBoard, Schedule s) throws IOException
	{
		scheduler(whichBoard).cancelSchedule(s);
	}

	@Override
	public boolean usingScheduling()
	{
		return true;
	}

	/** Waits up to a minute for the unit's answer. */
	@Override
	public synchronized InfoFileManagementPacket manageFile(InfoFileManagementPacket request) throws IOException
	{
		// Synchronized so only one file request is outstanding at a time. An answer left over from
		// an earlier, timed-out request is cleared so it is not taken for this one.
		files.clear();
		sending(info).send(request);
		try
		{
			// fromInfo puts the answer in the queue on the session thread; null after 60 seconds
			// means no answer came.
			InfoFileManagementPacket answer = files.poll(FILE_TIMEOUT, TimeUnit.SECONDS);
			if (answer == null)
				throw new IOException(id + " did not answer the file request");
			return answer;
		}
		catch (InterruptedException ex)
		{
			// An interrupt while waiting becomes an InterruptedIOException, for callers that
			// handle only IOException.
			throw new InterruptedIOException();
		}
	}

	@Override
	public void putFile(String destination, byte[] data) throws IOException
	{
		sending(info).putFile(destination, data);
	}

	@Override
	public void deleteFile(String destination) throws IOException
	{
		sending(info).deleteFile(destination);
	}

	@Override
	public String[] getLibraryList(String libName)
	{
		// Served from the cache with nothing sent, so the list reflects the last answer received.
		return cache.getList(libName);
	}

	@Override
	public Sequence getMessage(String libName, String messageName)
	{
		return cache.get(libName, messageName);
	}

	@Override
	public void setFontList(String fonts) throws IOException
	{
		sending(info).sendFontList(fonts);
	}

	@Override
	public void rebootUnit() throws IOException
	{
		sending(info).rebootMachine();
	}

	@Override
	public boolean setCommunicationPassword(byte[] password) throws IOException
	{
		// Sends the new secret to the unit and returns true without waiting for an answer.
		sending(info).setSecret(password);
		return true;
	}

	@Override
	public void requestNtcipStatus() throws IOException
	{
		configuration("NTCIP Interface Status");
	}

	@Override
	public void requestNtcipCommunityString() throws IOException
	{
		configuration("NTCIP Community String");
	}

	/** A Solartech unit is described by its own record. */
	@Override
	public void requestBaseNtcipUnitData()
	{
		// Answered from the unit record, with no traffic.
		invokeBaseNtcipUnitData(ud.manufacturer, ud.model, ud.version);
	}

	@Override
	public void requestSources() throws IOException
	{
		// Two requests go out: one for event sources and one for data sources.
		sending(source).eventSourceNotificationRequest();
		source.dataSourceNotificationRequest();
	}

	@Override
	public LibrarianProtocol getLibrarian()
	{
		return librarian;
	}

	@Override
	public void requestListOfLibraries() throws IOException
	{
		sending(librarian).requestLibraryList();
	}

	@Override
	public void requestSoftwareVersion() throws IOException
	{
		configuration("Software Version");
	}

	@Override
	public void requestMessageBoardType() throws IOException
	{
		configuration("Module Type");
	}

	/** The signed package goes to /upgrade.stu and /upgrade.go tells the unit to install it at the reboot that follows. */
	@Override
	public void upgradeUnit(byte[] signedImage) throws IOException
	{
		// The image must be on the unit before the marker file and the reboot, in that order.
		sending(info).putFile("/upgrade.stu", signedImage);
		info.putFile("/upgrade.go", "Go!".getBytes(StandardCharsets.UTF_8));
		rebootUnit();
	}

	@Override
	public void confirmLibraryCache() throws IOException
	{
		// Re-reading the item list refreshes the cache through messageList.
		requestLibraryList(null);
	}

	@Override
	public void setUniqueID(long id) throws IOException
	{
		// Written as a configuration variable; any echo comes back through configuration(name,
		// value).
		sendConfigurationVariable("Unique ID", Long.toString(id));
	}

	@Override
	public void requestUnitID() throws IOException
	{
		configuration("Unique ID");
	}

	@Override
	public void resetConnectionWatchdog(int seconds) throws IOException
	{
		// The watchdog is a configuration variable holding the seconds as text.
		sendConfigurationVariable("Connection Watchdog", Integer.toString(seconds));
	}

	@Override
	public void passthrough(InfoPacket p) throws IOException
	{
		// Until the session is up the info channel has no stream to write to.
		if (!isConnected())
			throw new IOException("Not connected");
		sending(info).send(p);
	}

	@Override
	public void passthrough(LibrarianPacket p) throws IOException
	{
		sending(librarian).send(p);
	}

	@Override
	public void passthrough(EventsPacket p) throws IOException
	{
		sending(source).send(p);
	}

	@Override
	public void passthrough(int board, DisplayDriverPacket p) throws IOException
	{
		display(board).send(p);
	}

	@Override
	public void passthrough(int board, SchedulerPacket p) throws IOException
	{
		scheduler(board).send(p);
	}

	/** A Solartech unit lays out its messages itself. */
	@Override
	public void setMessageBoardDisplayInfo(MessageBoard board)
	{
	}

	@Override
	public void setConnectionLog(ConnectionLog connectionLog)
	{
		this.connectionLog = connectionLog;
	}

	@Override
	public UnitData getUnitData()
	{
		return ud;
	}

	@Override
	public void setMessageCache(MessageCache cache)
	{
		// Later librarian answers fill the new cache; the old one is no longer updated.
		this.cache = cache;
	}
}
