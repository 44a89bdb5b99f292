/*
 * Stand-in for a sign (a CMS unit): the device's own software behind its secure port, which is not
 * part of this project. It takes SecureProtocol sessions (user "root" and the password it is
 * given), the older connections to each daemon on its own port (challenged with the password as
 * the comm secret) and TCPMUX requests for those ports (or 1, the session) on the unit's port, and
 * answers board 0's channels with the project's protocol classes on the daemon's side:
 * info (1) from a map of configuration variables, its clock, the shipped font data and the files
 * under FOLDER/files; the librarian (2) from a librarian.Librarian over FOLDER/library; sources
 * (3) with a few text data sources; the display driver (16) with its capabilities, its status and
 * the sequence it shows; the scheduler (32) with the schedules, default and override sequence it
 * is sent, which choose what the display shows. It holds the serial number and upgrade secret its
 * upgrade packages are made for (FOLDER/files/etc/solartech), installs a package at a reboot,
 * installs add-on keyboards, carries out provisions, and takes its factory password when its
 * secret is cleared.
 *
 *     java standin.Sign PASSWORD [FOLDER [PORT]]
 *
 * FOLDER defaults to "sign"; PORT to the setting standin.port (-Dstandin.port=N), else 1, the
 * unit's port that the desktop program and the server connect to. The settings standin.serial
 * and standin.secret give a fresh sign its serial number (else its unique ID) and upgrade secret
 * (else PASSWORD). With the setting standin.tcpmuxOnly=true it is a sign of software 1.9-2.0: no
 * secure session, and its daemons only through TCPMUX on the unit's port.
 */
package standin;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.STUPackage;
import com.seltanex.formats.Sequence;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.display.DisplayController.SourceDaemon;
import com.seltanex.librarian.Librarian;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.protocols.displaydriver.CapabilitiesQueryPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.DisplayIntensityQueryPacket;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.EverythingWorkingPerfectlyPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.PixelFailureReportRequestPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SequenceQueryPacket;
import com.seltanex.protocols.displaydriver.SignShutdownPacket;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoConfigurationNotificationPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataRequestPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontListRequestPacket;
import com.seltanex.protocols.info.InfoFontPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionRequestPacket;
import com.seltanex.protocols.info.InfoFontsDigestPacket;
import com.seltanex.protocols.info.InfoFontsDigestRequestPacket;
import com.seltanex.protocols.info.InfoGetFontPacket;
import com.seltanex.protocols.info.InfoGetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoGetTimePacket;
import com.seltanex.protocols.info.InfoPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoRebootPacket;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.info.InfoSetSolarPanelOrientationPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationRequestPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerSignShutdownPacket;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

public class Sign
{
	private static final String LOG_ID = "SIGN";
	/** The board: 48 x 27 pixels in 3 rows of 6 modules, one bit a pixel, a frame every 50 ms. */
	private static final int WIDTH = 48, HEIGHT = 27, FRAME_DELAY = 50;
	/** The text data sources: a reading's configuration variable, or the unit's clock. */
	private static final String[] SOURCES = {"Battery Voltage", "Temperature", "Time"};
	/** The daemons' own older ports, each also asked for by number through TCPMUX on the unit's port. */
	private static final int DISPLAY = 50401, LIBRARIAN = 40401, SCHEDULER = 40701, SOURCES_PORT = 30101, INFO = 40001;
	private static final int[] DAEMONS = {DISPLAY, LIBRARIAN, SCHEDULER, SOURCES_PORT, INFO};

	private final File folder, files;
	private final Librarian librarian;
	/** The display's client of the librarian, which fetches the sequences it shows. */
	private final LocalLibrarianProtocol shelf = new LocalLibrarianProtocol(null, true);
	private final Scheduler scheduler = new Scheduler();
	private final TreeSet<Schedule> schedules = new TreeSet<Schedule>();
	private final HashMap<String, String> configuration = new HashMap<String, String>();
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Timer timer = new Timer("Sign display", true);
	/** A sign of software 1.9-2.0 (the setting standin.tcpmuxOnly) has no secure session and serves its daemons only through TCPMUX on the unit's port. */
	private final boolean tcpmuxOnly = Boolean.getBoolean("standin.tcpmuxOnly");
	/** Its text sources, with the text the configuration gives them (and the time of its clock). */
	private final SourceDaemon sources = new SourceDaemon(SOURCES, this::text);
	/** Its modules all work. */
	private final int status = 0;
	private DirectConnectionManager listener;
	private String password, timeZone = TimeZone.getDefault().getID(), defaultSequence = "", playing, fontList;
	private long bootTime = System.currentTimeMillis(), clockOffset;
	private int photocellMin = 20, photocellMax = 220, intensity = 8;
	private boolean signOn = true;
	private Sequence shown, fetched;
	private DisplayFontManager fonts;

	public Sign(String password, File folder) throws IOException
	{
		this.password = password;
		this.folder = folder;
		files = new File(folder, "files");
		files.mkdirs();
		librarian = new Librarian(new File(folder, "library").getPath());
		shelf.addListener(new LibrarianPacketHandler() {
			@Override
			public void itemInsertionPacket(LibrarianItemInsertionPacket p)
			{
				fetched = p.getItem();
			}
		});
		librarian.addLocalClient(shelf);
		// Every sign's library holds the blank sequence.
		if (fetch("_blank") == null)
			shelf.sendItem(new BlankSequence(WIDTH, HEIGHT));
		resetConfiguration();
		// The unit's serial number and upgrade secret, which its upgrade packages are made for.
		File serial = new File(files, "etc/solartech/serial"), secret = new File(files, "etc/solartech/secret");
		serial.getParentFile().mkdirs();
		if (!serial.exists())
			FileUtils.writeFile(serial, System.getProperty("standin.serial", configuration.get("Unique ID")));
		if (!secret.exists())
			FileUtils.writeFile(secret, System.getProperty("standin.secret", password));
		File list = new File(folder, "fonts/fontList.txt");
		setFontList(list.isFile() ? FileUtils.slurp(list) : FileUtils.slurp(resource("english_fontList.txt")));
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length == 0)
		{
			System.err.println("Usage: java standin.Sign PASSWORD [FOLDER [PORT]]");
			System.exit(2);
		}
		new Sign(args[0], new File(args.length > 1 ? args[1] : "sign")).start(args.length > 2 ? Integer.parseInt(args[2]) : Integer.getInteger("standin.port", 1));
	}

	/** Takes sessions on the port; the display follows the scheduler from now on. */
	public void start(int port) throws IOException
	{
		listener = new DirectConnectionManager("127.0.0.1", 0, null, false);
		listener.listen(this::mux, port, false, null);
		for (int daemon : tcpmuxOnly ? new int[0] : DAEMONS)
			listener.listen(c -> serve(daemon, c), daemon, false, null);
		timer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				play();
				sources.update();
			}
		}, 0, 1000);
		Log.info(LOG_ID, "A sign (unique ID %s) on port %d, its files in %s", configuration.get("Unique ID"), port, folder);
	}

	public void stop()
	{
		timer.cancel();
		listener.close();
		for (Session s : sessions)
			s.end();
	}

	/**
	 * The unit's port: a TCPMUX client (RFC 1078) names the port it wants on a line as soon as it
	 * connects, and is answered "+" and served as there; a secure client waits for the sign to
	 * speak first.
	 */
	private void mux(ConnectionManagerConnection c)
	{
		int port = 1;
		try
		{
			c.setSoTimeout(500);
			StringBuilder line = new StringBuilder();
			for (int ch; (ch = c.getInputStream().read()) != '\n';)
			{
				if (ch == -1)
					throw new IOException("The request was cut off after \"" + line + "\"");
				line.append((char) ch);
			}
			int asked = port = Integer.parseInt(line.toString().trim());
			boolean served = port == 1 ? !tcpmuxOnly : Arrays.stream(DAEMONS).anyMatch(d -> d == asked);
			c.getOutputStream().write((served ? "+\r\n" : "-No service on port " + port + "\r\n").getBytes(StandardCharsets.US_ASCII));
			if (!served)
			{
				c.close();
				return;
			}
		}
		catch (SocketTimeoutException quiet)
		{
			// a secure client
			if (tcpmuxOnly)
			{
				Log.info(LOG_ID, "No secure session on a sign of TCPMUX only");
				c.close();
				return;
			}
		}
		catch (IOException | NumberFormatException ex)
		{
			Log.info(LOG_ID, "No service: %s", ex);
			c.close();
			return;
		}
		try
		{
			c.setSoTimeout(0);
		}
		catch (IOException ex)
		{
			Log.warn(LOG_ID, ex);
		}
		serve(port, c);
	}

	private void serve(int port, ConnectionManagerConnection c)
	{
		Session s;
		try
		{
			if (port == 1)
			{
				s = new Session();
				s.protocol.accept(c, configuration.get("Unique ID"), (organization, user) -> "root".equals(user) ? password : null);
			}
			else
				s = new Session(port, c);
		}
		catch (IOException ex)
		{
			Log.info(LOG_ID, "No session: %s", ex);
			return;
		}
		librarian.addLocalClient(s.desk);
		sessions.add(s);
		s.run();
		sessions.remove(s);
		librarian.removeLocalClient(s.desk);
	}

	private interface Reply
	{
		void send() throws IOException;
	}

	/** Answers a request from what the sign holds, one request at a time. */
	private synchronized void answer(Reply r)
	{
		send(r);
	}

	private static void send(Reply r)
	{
		try
		{
			r.send();
		}
		catch (IOException ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	private static InputStream resource(String font) throws IOException
	{
		InputStream in = Sign.class.getClassLoader().getResourceAsStream("fonts/" + font);
		if (in == null)
			throw new IOException("No font data " + font);
		return in;
	}

	private static byte[] md5(byte[]... parts) throws IOException
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			for (byte[] part : parts)
				md.update(part);
			return md.digest();
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IOException(ex);
		}
	}

	/** A reset keeps the software version the sign runs. */
	private synchronized void resetConfiguration()
	{
		String version = configuration.getOrDefault("Software Version", "2.8.0");
		configuration.clear();
		InformationDaemon.insertDefaultConfigurationValues(configuration);
		String[] values = {"Software Version", version, "Unique ID", Integer.toString(folder.getAbsolutePath().hashCode() & 0x7fffffff),
			"Module Row Count", "3", "Modules Per Row", "6", "Module Type", "V4", "Battery Voltage", "12.80", "Battery Voltage Offset", "0",
			"Temperature", "68.0", "Temperature Offset", "0", "Temperature Raw Reading", "68.0", "Raw Photocell Reading", "1800", "Power Source", "solar",
			"Solar Voltage", "17.50", "Solar Current", "1.20", "Load Current", "0.80", "EMS Data Available", "false",
			"Projected Runtime", "21 days", "Current Runtime", "0", "Lifetime Runtime", "0", "Scrolling Enabled", "true"};
		for (int i = 0; i < values.length; i += 2)
			configuration.put(values[i], values[i + 1]);
	}

	/**
	 * "Uptime" counts seconds from the last boot, "Free Disk Space" the bytes free for FOLDER/files;
	 * any other variable is held, "" when unknown.
	 */
	private String value(String id)
	{
		if ("Free Disk Space".equals(id))
			return Long.toString(files.getUsableSpace());
		return "Uptime".equals(id) ? Long.toString((System.currentTimeMillis() - bootTime) / 1000) : configuration.getOrDefault(id, "");
	}

	/**
	 * A variable the sign changed goes to the session that asked for the change and to every
	 * session that asked to hear of changes.
	 */
	private void announce(String id, Session asker)
	{
		for (Session s : sessions)
		{
			if (s == asker || s.notified)
				send(() -> s.info.sendConfiguration(id, value(id)));
		}
	}

	/** The unit's file at the path, under FOLDER/files. */
	private File unitFile(String path) throws IOException
	{
		File f = new File(files, path).getCanonicalFile();
		if (!f.toPath().startsWith(files.getCanonicalFile().toPath()))
			throw new IOException(path + " is not one of the unit's files");
		return f;
	}

	/**
	 * Carries out the provision in the file, as "Provisioning File" asks, and reports in
	 * "Provisioning Status" and "Provisioning Result". A provision (.stp) is a properties file of
	 * the configuration variables it sets, "Provisioning Type" (required) and "Provisioning
	 * Version" among them.
	 */
	private void provision(String file, Session asker)
	{
		try
		{
			configure("Provisioning Status", "Provisioning from " + file);
			configure("Provisioning Result", "INPROGRESS");
			Properties provision = new Properties();
			try (InputStream in = new FileInputStream(unitFile(file)))
			{
				provision.load(in);
			}
			if (provision.getProperty("Provisioning Type", "").isEmpty())
				throw new IOException(file + " names no provisioning type");
			for (String key : provision.stringPropertyNames())
			{
				configure(key, provision.getProperty(key));
				announce(key, asker);
			}
			configure("Provisioning Status", "");
			configure("Provisioning Result", "SUCCESS");
		}
		catch (IOException ex)
		{
			Log.warn(LOG_ID, "Provisioning failed: %s", ex.toString());
			configure("Provisioning Status", ex.getMessage());
			configure("Provisioning Result", "FAILURE");
		}
		announce("Provisioning Status", asker);
		announce("Provisioning Result", asker);
	}

	/**
	 * At boot the sign installs the upgrade package (/upgrade.stu) left with its go file
	 * (/upgrade.go) when the package is valid for it (formats.STUPackage): its software version
	 * becomes the package's meta/to.
	 */
	private void install() throws IOException
	{
		File stu = new File(files, "upgrade.stu"), go = new File(files, "upgrade.go");
		if (!go.isFile())
			return;
		String why = new STUPackage(stu).verify(value("Software Version"), FileUtils.slurp(new File(files, "etc/solartech/serial")).trim(),
			FileUtils.slurp(new File(files, "etc/solartech/secret")).trim(), files.getUsableSpace());
		if (why == null)
		{
			try (ZipFile zip = new ZipFile(stu))
			{
				String to = FileUtils.slurp(zip.getInputStream(zip.getEntry("meta/to"))).trim();
				Log.info(LOG_ID, "Installed the upgrade package (%d bytes, %d entries): software version %s, was %s", stu.length(), zip.size(), to, value("Software Version"));
				configuration.put("Software Version", to);
			}
		}
		else
			Log.warn(LOG_ID, "The upgrade package (%d bytes) was not installed: %s", stu.length(), why);
		Files.deleteIfExists(stu.toPath());
		Files.delete(go.toPath());
	}

	/** A reading moves with its offset ("Battery Voltage" with "Battery Voltage Offset"). */
	private void configure(String id, String value)
	{
		String reading = id.replaceFirst(" Offset$", "");
		if (!reading.equals(id) && configuration.containsKey(reading))
		{
			try
			{
				double moved = Double.parseDouble(configuration.get(reading)) + Double.parseDouble(value) - Double.parseDouble(configuration.getOrDefault(id, "0"));
				configuration.put(reading, String.format(Locale.ROOT, "%.2f", moved));
			}
			catch (NumberFormatException ex)
			{
				Log.warn(LOG_ID, "%s \"%s\" is not a number", id, value);
			}
		}
		configuration.put(id, value);
		Log.info(LOG_ID, "%s = %s", id, value);
	}

	private double reading(String id)
	{
		try
		{
			return Double.parseDouble(value(id));
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}

	/** The unit's clock, in epoch seconds. */
	private long now()
	{
		return System.currentTimeMillis() / 1000 + clockOffset;
	}

	private String text(String source)
	{
		if ("Time".equals(source))
			return DateTimeFormatter.ofPattern("HH:mm").withZone(TimeZone.getTimeZone(timeZone).toZoneId()).format(Instant.ofEpochSecond(now()));
		return value(source);
	}

	/** The fonts of the list, copied from the shipped font data into FOLDER/fonts. */
	private void setFontList(String list) throws IOException
	{
		File dir = new File(folder, "fonts");
		dir.mkdirs();
		for (String line : list.split("\r?\n"))
		{
			String[] entry = line.split("\t");
			if (entry.length == 3 && !new File(dir, entry[2]).exists())
			{
				try (InputStream in = resource(entry[2]))
				{
					Files.copy(in, new File(dir, entry[2]).toPath());
				}
			}
		}
		FileUtils.writeFile(new File(dir, "fontList.txt"), list);
		fontList = list;
		fonts = new DisplayFontManager(dir.getPath());
	}

	private byte[] fontsDigest() throws IOException
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(fontList.getBytes(StandardCharsets.UTF_8));
		for (DisplayFont f : fonts.getFonts())
			all.write(f.md5);
		return md5(all.toByteArray());
	}

	/** The item of the active library, or null. */
	private synchronized Sequence fetch(String title) throws IOException
	{
		fetched = null;
		shelf.requestItem(title);
		return fetched;
	}

	/** Shows what the scheduler chooses whenever its choice changes. */
	private synchronized void play()
	{
		scheduler.firstCycleCompleted();
		scheduler.calculateScheduledSequence();
		String title = signOn ? scheduler.getScheduledSequence() : "_blank";
		if (title.equals(playing))
			return;
		playing = title;
		send(() -> {
			Sequence s = fetch(title);
			show(s != null ? s : new BlankSequence(WIDTH, HEIGHT));
		});
	}

	/** The item was stored or deleted: if it is the one shown, the display fetches it again. */
	private synchronized void replay(String title)
	{
		if (title.equals(playing))
			playing = null;
	}

	/** The display driver holds the sequence and tells every session that it shows it. */
	private synchronized void show(Sequence s)
	{
		shown = s;
		Log.info(LOG_ID, "Showing \"%s\"", s.getTitle());
		for (Session x : sessions)
			if (x.display != null)
				send(() -> x.display.sendSequence(s));
	}

	private void schedule(SchedulerProtocol protocol, SchedulerPacket p) throws IOException
	{
		if (p instanceof SchedulerInformationRequestPacket)
			protocol.sendScheduleList(schedules.toArray(new Schedule[schedules.size()]));
		else if (p instanceof SchedulerDefaultSequenceQueryPacket)
			protocol.setDefaultSequence(defaultSequence);
		else if (p instanceof SchedulerOverrideSequenceQueryPacket)
			protocol.setOverrideSequence(scheduler.getOverrideSequence() == null ? "" : scheduler.getOverrideSequence());
		else if (p instanceof SchedulerSequencePacket s)
		{
			scheduler.setDefaultSequence(defaultSequence = s.getSequenceTitle());
			protocol.confirm(p);
		}
		else if (p instanceof SchedulerOverrideSequencePacket s)
		{
			scheduler.setOverrideSequence(s.getSequenceTitle().isEmpty() ? null : s.getSequenceTitle());
			protocol.confirm(p);
		}
		else if (p instanceof SchedulerSignShutdownPacket s)
		{
			signOn = s.getSignOn();
			protocol.confirm(p);
		}
		else if (p.getSchedule() != null)
		{
			Schedule s = p.getSchedule();
			if (p instanceof SchedulerCancellationPacket c)
				schedules.remove(c.getCanceledSchedule());
			else
			{
				for (Schedule held : schedules)
				{
					if (held.conflicts(s))
					{
						protocol.refuseSchedule("It conflicts with " + held, p);
						return;
					}
				}
				schedules.add(s);
			}
			scheduler.addSchedule(s);
			protocol.confirm(p);
		}
		Log.info(LOG_ID, "Scheduler: %s", p);
		play();
	}

	/**
	 * One session and its channels, or one connection to a daemon on its older port (the protocol
	 * of that port only, the others null); it answers the info channel itself.
	 */
	private class Session extends InfoPacketHandler
	{
		final SecureProtocol protocol;
		final ConnectionManagerConnection link;
		final InfoProtocol info;
		/** Requests go to the librarian through the desk, and its answers back on the channel. */
		final LibrarianProtocol library;
		final LocalLibrarianProtocol desk = new LocalLibrarianProtocol(null, true) {
			@Override
			public void dispatchPacket(LibrarianPacket p)
			{
				Sign.send(() -> library.send(p));
			}
		};
		final SourceProtocol sources;
		final DisplayDriverProtocol display;
		final SchedulerProtocol scheduling;
		boolean notified;

		/** A secure session: every channel. */
		Session()
		{
			protocol = new SecureProtocol(null, true, false);
			link = null;
			info = new EmbededInfoProtocol(protocol, 1);
			library = new EmbededLibrarianProtocol(protocol, 2) {
				@Override
				public void dispatchPacket(LibrarianPacket p)
				{
					lend(p);
				}
			};
			sources = new EmbededSourceProtocol(protocol, 3) {
				@Override
				public void dispatchPacket(EventsPacket p)
				{
					Sign.this.sources.answer(this, p);
				}
			};
			display = new EmbededDisplayDriverProtocol(protocol, 16);
			scheduling = new EmbededSchedulerProtocol(protocol, 32, new SchedulerPacketHandler() {}) {
				@Override
				public void readPacket() throws IOException
				{
					SchedulerPacket p = SchedulerProtocol.readPacket(in);
					answer(() -> schedule(this, p));
				}
			};
			listen();
			protocol.setInfoProtocol(info);
			protocol.setLibrarianProtocol(library);
			protocol.setSourceProtocol(sources);
			protocol.setDisplayDriverProtocol(display, 0);
			protocol.setSchedulerProtocol(scheduling, 0);
		}

		/** The daemon of an older port on the connection, challenged with the password. */
		Session(int port, ConnectionManagerConnection c) throws IOException
		{
			byte[] secret = password.getBytes(StandardCharsets.UTF_8);
			protocol = null;
			link = c;
			info = port == INFO ? new InfoProtocol(null, secret, true, false, false) : null;
			library = port != LIBRARIAN ? null : new LibrarianProtocol(null, secret, true, false, false, new LibrarianPacketHandler() {}) {
				@Override
				public void dispatchPacket(LibrarianPacket p)
				{
					lend(p);
				}
			};
			sources = port != SOURCES_PORT ? null : new SourceProtocol(null, secret, true, false, false) {
				@Override
				public void dispatchPacket(EventsPacket p)
				{
					Sign.this.sources.answer(this, p);
				}
			};
			display = port == DISPLAY ? new DisplayDriverProtocol(null, secret, c, true, false, null) : null;
			scheduling = port != SCHEDULER ? null : new SchedulerProtocol(null, secret, true, false, false, new SchedulerPacketHandler() {}) {
				@Override
				public void readPacket() throws IOException
				{
					SchedulerPacket p = SchedulerProtocol.readPacket(in);
					answer(() -> schedule(this, p));
				}
			};
			listen();
		}

		/** Runs the session (or the daemon's connection) until it ends. */
		void run()
		{
			if (protocol != null)
			{
				protocol.run();
				return;
			}
			SolartechProtocol daemon = info != null ? info : library != null ? library : sources != null ? sources : display != null ? display : scheduling;
			if (daemon != display) // the display driver's protocol was made on the connection
				daemon.connect(link);
			daemon.run();
		}

		void end()
		{
			if (protocol != null)
				protocol.dispose();
			else
				link.close();
		}

		/** A stored or deleted item is shown afresh; every request goes to the librarian. */
		private void lend(LibrarianPacket p)
		{
			if (p instanceof LibrarianItemInsertionPacket i)
				replay(i.getItem().getTitle());
			else if (p instanceof LibrarianItemDeletionPacket d)
				replay(d.getItemName());
			desk.sibling.dispatchPacket(p);
		}

		private void listen()
		{
			if (info != null)
				info.addListener(this);
			if (display == null)
				return;
			display.addListener(new PacketHandler() {
				@Override
				public void capabilitiesQueryPacket(CapabilitiesQueryPacket p)
				{
					answer(() -> display.sendCapabilities(WIDTH, HEIGHT, FRAME_DELAY, 1, 1));
				}

				@Override
				public void sequenceQueryPacket(SequenceQueryPacket p)
				{
					answer(() -> display.sendSequence(shown));
				}

				@Override
				public void sequencePacket(SequencePacket p)
				{
					answer(() -> show(p.getSequence()));
				}

				@Override
				public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket p)
				{
					answer(() -> display.sendSignStatus(status));
				}

				@Override
				public void displayIntensityPacket(DisplayIntensityPacket p)
				{
					answer(() -> intensity = p.intensity());
				}

				@Override
				public void displayIntensityQueryPacket(DisplayIntensityQueryPacket p)
				{
					answer(() -> display.sendDisplayIntensity(intensity));
				}

				@Override
				public void signShutdownPacket(SignShutdownPacket p)
				{
					answer(() -> {
						signOn = p.on();
						play();
					});
				}

				@Override
				public void pixelFailureReportRequestPacket(PixelFailureReportRequestPacket p)
				{
					answer(() -> display.sendPixelFailureReport(p.initiateTest, PixelFailureReportPacket.NULL_REPORT_ARRAY, new PixelFailureReportPacket.Rectangle[0]));
				}
			});
		}

		@Override
		public void configurationPacket(InfoConfigurationPacket p)
		{
			answer(() -> {
				if (p.isQuery())
				{
					info.sendConfiguration(p.getID(), value(p.getID()));
					return;
				}
				configure(p.getID(), p.getValue());
				announce(p.getID(), this);
				if ("Provisioning File".equals(p.getID()) && !p.getValue().isEmpty())
					provision(p.getValue(), this);
			});
		}

		@Override
		public void configurationNotificationPacket(InfoConfigurationNotificationPacket p)
		{
			notified = p.wantsNotification();
		}

		@Override
		public void getTimePacket(InfoGetTimePacket p)
		{
			answer(() -> info.setTime(now(), timeZone));
		}

		@Override
		public void setTimePacket(InfoSetTimePacket p)
		{
			answer(() -> {
				clockOffset = p.getTime() - System.currentTimeMillis() / 1000;
				timeZone = p.getTimeZone();
				Log.info(LOG_ID, "Time set to %d (%s)", p.getTime(), timeZone);
				info.setTime(now(), timeZone);
			});
		}

		@Override
		public void getPhotocellLimitsPacket(InfoGetPhotocellLimitsPacket p)
		{
			answer(() -> info.setPhotocellLimits(photocellMin, photocellMax));
		}

		@Override
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p)
		{
			answer(() -> {
				photocellMin = p.getMin();
				photocellMax = p.getMax();
				info.setPhotocellLimits(photocellMin, photocellMax);
			});
		}

		@Override
		public void setSolarPanelOrientationPacket(InfoSetSolarPanelOrientationPacket p)
		{
			answer(() -> configure("Solar Panel Orientation", Integer.toString(p.getOrientation())));
		}

		@Override
		public void setSecretPacket(InfoSetSecretPacket p)
		{
			answer(() -> {
				// An empty secret (a factory reset) leaves the sign with its factory password.
				password = p.getSecret().length == 0 ? "DEFAULT_UNIT_PASSWORD" : new String(p.getSecret(), StandardCharsets.UTF_8);
				Log.info(LOG_ID, "The password was changed");
				info.setSecret(p.getSecret());
			});
		}

		@Override
		public void fontListRequestPacket(InfoFontListRequestPacket p)
		{
			answer(() -> info.sendFontList(fontList));
		}

		@Override
		public void fontListPacket(InfoFontListPacket p)
		{
			answer(() -> {
				setFontList(p.getText());
				Log.info(LOG_ID, "Font list set: %d fonts", fonts.getFonts().size());
				info.sendFontList(fontList);
			});
		}

		@Override
		public void fontsDigestRequestPacket(InfoFontsDigestRequestPacket p)
		{
			answer(() -> info.send(new InfoFontsDigestPacket(fontsDigest())));
		}

		@Override
		public void fontsDescriptionRequestPacket(InfoFontsDescriptionRequestPacket p)
		{
			DisplayFont[] list = fonts.getFonts().toArray(new DisplayFont[0]);
			answer(() -> info.send(new InfoPacket() {
				@Override
				public void write(DataOutput out, int version) throws IOException
				{
					InfoFontsDescriptionPacket.writePacket(out, version, list.length, list);
				}

				@Override
				public void runHandler(InfoPacketHandler h)
				{
				}
			}));
		}

		@Override
		public void getFontPacket(InfoGetFontPacket p)
		{
			answer(() -> {
				DisplayFont f = fonts.getFont(p.fontName);
				if (f == null)
					throw new IOException("No font " + p.fontName);
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				f.write(data);
				info.send(new InfoFontPacket(f.name, data.toByteArray()));
			});
		}

		@Override
		public void emsCurrentDataRequestPacket(InfoEmsCurrentDataRequestPacket p)
		{
			answer(() -> info.send(new InfoEmsCurrentDataPacket(reading("Battery Voltage"), reading("Load Current"), reading("Solar Voltage"), reading("Solar Current"))));
		}

		@Override
		public void commandPacket(InfoCommandPacket p)
		{
			answer(() -> {
				Log.info(LOG_ID, "Command \"%s\" (%s)", p.getCommand(), p.getParameter());
				if ("Reset Configuration Variables".equals(p.getCommand()))
				{
					resetConfiguration();
					info.sendCommand(p.getCommand(), p.getId(), "");
				}
				else if ("Install Add-On Keyboard".equals(p.getCommand()))
				{
					// The uploaded keyboard goes among the console's keyboards; the answer is the result.
					File keyboard = unitFile(p.getParameter());
					String result = "Success!";
					if (keyboard.isFile())
					{
						File installed = unitFile("/usr/share/keyboards/" + keyboard.getName());
						installed.getParentFile().mkdirs();
						Files.copy(keyboard.toPath(), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
						Log.info(LOG_ID, "Keyboard %s installed (%d bytes)", keyboard.getName(), installed.length());
					}
					else
						result = "There is no keyboard file " + p.getParameter();
					info.sendCommand(p.getCommand(), p.getId(), result);
				}
			});
		}

		@Override
		public void rebootPacket(InfoRebootPacket p)
		{
			answer(() -> {
				Log.info(LOG_ID, "Rebooting: every session ends");
				install();
				bootTime = System.currentTimeMillis();
				for (Session s : sessions)
					s.end();
			});
		}

		/** Paths name files under FOLDER/files. A change is answered with the file's new size. */
		@Override
		public void fileManagementPacket(InfoFileManagementPacket p)
		{
			answer(() -> {
				File f = unitFile(p.getFile());
				switch (p.getAction())
				{
					case 0: // get: the contents
						info.send(new InfoFileManagementPacket(1, p.getFile(), f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]));
						return;
					case 3: // list: the names, one a line
						String[] names = f.list();
						info.send(new InfoFileManagementPacket(2, p.getFile(), String.join("\n", names == null ? new String[0] : names).getBytes(StandardCharsets.UTF_8)));
						return;
					case 10: // get the MD5
						info.send(new InfoFileManagementPacket(9, p.getFile(), md5(Files.readAllBytes(f.toPath()))));
						return;
					case 4: // put
					case 5: // append
						f.getParentFile().mkdirs();
						Files.write(f.toPath(), p.getData(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, p.getAction() == 5 ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
						break;
					case 6: // delete
						Files.deleteIfExists(f.toPath());
						break;
					case 11: // set executable
						f.setExecutable(p.getData().length > 0 && p.getData()[0] == 1);
						break;
				}
				Log.info(LOG_ID, "File %s (action %d): %d bytes", p.getFile(), p.getAction(), f.length());
				info.send(new InfoFileManagementPacket(7, p.getFile(), ByteBuffer.allocate(8).putLong(f.length()).array()));
			});
		}
	}
}
