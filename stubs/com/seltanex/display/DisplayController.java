/*
 * Stand-in for the sign controller: the device's own software (display drivers, librarian server,
 * source daemon, scheduler daemon, process scheduler), which is not part of this project. It holds
 * what the project's code reaches through DisplayController.dc so that code can run off the sign:
 * one display driver, a librarian over a folder, a scheduler daemon for the driver's scheduler and
 * a source daemon with a few text sources (battery voltage, clock, uptime), which the driver's
 * messages show too. Its main starts it with the sign's touch console, the way the console runs in
 * the controller's process on the sign.
 */
package com.seltanex.display;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.events.BatterySource;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.librarian.Librarian;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.SolartechProtocol;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerSignShutdownPacket;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SpecialEffects;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.ProcessScheduler;
import com.seltanex.util.SchedulerProcess;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DisplayController
{
	private static final String LOG_ID = "CONTROLLER";

	public static DisplayController dc;

	public static final ProcessScheduler processScheduler = new ProcessScheduler();

	static
	{
		Thread t = new Thread(processScheduler::run, "Process scheduler");
		t.setDaemon(true);
		t.start();
	}

	public final Librarian librarianServer;
	public final DisplayDriver[] displayDrivers;
	public final DisplayFontManager fontManager = new DisplayFontManager();
	public final SpecialEffects specialEffects = new SpecialEffects();
	/** MULTI fields find no source provider on the stand-in, so messages with them do not render on it. */
	public LocalSourceProvider sourceDaemon;
	/** The text sources, served on the source daemon's port and to the display driver. */
	public final SourceDaemon sources = new SourceDaemon(new String[] {"Battery Voltage", "Time", "Uptime"}, DisplayController::sourceText);
	private static final long started = System.currentTimeMillis();
	/** The accounts the console's users log in with. */
	public final AuthCredential.Pass[] users;

	/**
	 * The daemons listen on the given ports (on the sign: scheduler 40701, source daemon 30101).
	 */
	public DisplayController(String libraryDirectory, BoardDisplayPanel panel, AuthCredential.Pass[] users, int schedulerPort, int sourcePort) throws IOException
	{
		librarianServer = new Librarian(libraryDirectory);
		this.users = users;
		displayDrivers = new DisplayDriver[] {new DisplayDriver(panel)};
		displayDrivers[0].start(this);
		processScheduler.addProcess(new SchedulerProcess(1000, 0, true, DisplayController::provision, "Provisioning"));
		processScheduler.addProcess(new SchedulerProcess(1000, 0, true, sources::update, "Source daemon"));
		DirectConnectionManager daemons = new DirectConnectionManager("127.0.0.1", 0, null, false);
		daemons.listen(c -> start(new SchedulerProtocol(null, null, true, false, false, new SchedulerDaemon()), c), schedulerPort, false, null);
		daemons.listen(c -> start(new SourceProtocol(null, null, true, false, false) {
			@Override
			public void dispatchPacket(EventsPacket p)
			{
				sources.answer(this, p);
			}
		}, c), sourcePort, false, null);
	}

	private static void start(SolartechProtocol p, ConnectionManagerConnection c)
	{
		p.connect(c);
		p.start();
	}

	/** The stand-in's panel has no LED modules that could stop answering. */
	public static boolean workingPerfectly()
	{
		return true;
	}

	/**
	 * Carries out the provision whose file is named in "Provisioning File", as the console's
	 * provisioning asks for it, and reports as the sign does in "Provisioning Status" and
	 * "Provisioning Result". The stand-in's provision (.stp) is a properties file of the
	 * configuration variables the provision sets, its "Provisioning Type" and "Provisioning
	 * Version" among them; a file without a type is refused.
	 */
	private static void provision()
	{
		String file = InformationDaemon.getConfiguration("Provisioning File");
		if (file == null || file.isEmpty())
			return;
		try
		{
			InformationDaemon.setConfiguration("Provisioning File", "");
			InformationDaemon.setConfiguration("Provisioning Status", "Provisioning from " + file);
			InformationDaemon.setConfiguration("Provisioning Result", "INPROGRESS");
			Properties provision = new Properties();
			try (InputStream in = new FileInputStream(file))
			{
				provision.load(in);
			}
			if (provision.getProperty("Provisioning Type", "").isEmpty())
				throw new IOException(file + " names no provisioning type");
			for (String key : provision.stringPropertyNames())
				InformationDaemon.setConfiguration(key, provision.getProperty(key));
			InformationDaemon.setConfiguration("Provisioning Status", "");
			InformationDaemon.setConfiguration("Provisioning Result", "SUCCESS");
			Log.info(LOG_ID, "Provisioned %s %s from %s", provision.getProperty("Provisioning Type"), provision.getProperty("Provisioning Version", ""), file);
		}
		catch (IOException ex)
		{
			Log.warn(LOG_ID, "Provisioning failed", ex);
			try
			{
				InformationDaemon.setConfiguration("Provisioning Status", ex.getMessage());
				InformationDaemon.setConfiguration("Provisioning Result", "FAILURE");
			}
			catch (IOException again)
			{
				Log.error(LOG_ID, again);
			}
		}
	}

	/** Applies what the console asks of the scheduler to the display driver. */
	private class SchedulerDaemon extends SchedulerPacketHandler
	{
		@Override
		public void sequencePacket(SchedulerSequencePacket p)
		{
			displayDrivers[0].getScheduler().setDefaultSequence(p.getSequenceTitle());
			// Choosing a message turns the sign on.
			displayDrivers[0].setSignOff(false);
		}

		@Override
		public void signShutdownPacket(SchedulerSignShutdownPacket p)
		{
			displayDrivers[0].setSignOff(!p.getSignOn());
		}
	}

	/** The controller's text sources: its battery, its clock and its uptime in seconds. */
	private static String sourceText(String id)
	{
		switch (id)
		{
			case "Battery Voltage": return String.format(Locale.ROOT, "%.2f", BatterySource.getVoltage());
			case "Time": return DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of(InformationDaemon.getTimeZone())).format(Instant.ofEpochSecond(InformationDaemon.getCurrentTime()));
			default: return Long.toString((System.currentTimeMillis() - started) / 1000);
		}
	}

	/**
	 * A source daemon's text sources (the sign stand-in's too). A subscriber is a client on the
	 * daemon's port, or the display driver, whose messages subscribe through it as their operating
	 * environment; it gets a source's text when it subscribes and again whenever the text changes
	 * (checked at each update, which its owner runs each second).
	 */
	public static class SourceDaemon implements OperatingEnvironment
	{
		private final String[] ids;
		private final Function<String, String> text;
		/** The text last sent of each source. */
		private final HashMap<String, String> texts = new HashMap<>();
		/** A client's subscriptions (client, source id, subscription id); the driver's have no client. */
		private final CopyOnWriteArrayList<Object[]> subscriptions = new CopyOnWriteArrayList<>();
		/** The driver's messages. */
		private final CopyOnWriteArrayList<EventsPacketHandler> listeners = new CopyOnWriteArrayList<>();
		private int lastSubscription;

		public SourceDaemon(String[] ids, Function<String, String> text)
		{
			this.ids = ids;
			this.text = text;
		}

		public synchronized void update()
		{
			for (String id : ids)
			{
				String text = this.text.apply(id);
				if (!text.equals(texts.put(id, text)))
					for (Object[] s : subscriptions)
						if (s[1].equals(id))
							send(s, text);
			}
		}

		private void send(Object[] subscription, String text)
		{
			SourceProtocol client = (SourceProtocol) subscription[0];
			EventsTextDataPacket p = new EventsTextDataPacket((String) subscription[1], text);
			if (client == null)
				for (EventsPacketHandler h : listeners)
					p.runHandler(h);
			else
				try
				{
					client.send(p);
				}
				catch (IOException ex)
				{
					subscriptions.removeIf(s -> s[0] == client);
				}
		}

		private synchronized void subscribe(SourceProtocol client, String id, int subscription)
		{
			Object[] s = {client, id, subscription};
			subscriptions.add(s);
			send(s, text.apply(id));
		}

		/** Tells a client the sources, and takes its subscriptions and their cancellations. */
		public void answer(SourceProtocol client, EventsPacket p)
		{
			try
			{
				if (p instanceof EventsDataSourceNotificationRequestPacket)
					for (String id : ids)
						client.send(new EventsTextSourceInformationPacket(id, 32));
				else if (p instanceof EventsDataSourceSubscriptionPacket d)
					for (int i = 0; i < d.getSourceIDs().length; i++)
					{
						int subscription = ++lastSubscription;
						client.subscriptionSuccess(d.getSourceIDs()[i], d.getArguments()[i], subscription);
						subscribe(client, d.getSourceIDs()[i], subscription);
					}
				else if (p instanceof EventsSubscriptionCancellationPacket c)
					subscriptions.removeIf(s -> s[0] == client && (Integer) s[2] == c.getSubscriptionID());
			}
			catch (IOException ex)
			{
				Log.warn("SOURCE_DAEMON", ex);
			}
		}

		@Override
		public void subscribeToDataSource(String[] sourceID, String[] argument)
		{
			for (String id : sourceID)
				subscribe(null, id, 0);
		}

		@Override
		public void unsubscribeToDataSource(String sourceID, String argument)
		{
			for (Object[] s : subscriptions)
				if (s[0] == null && s[1].equals(sourceID))
				{
					subscriptions.remove(s);
					return;
				}
		}

		@Override
		public void addListener(EventsPacketHandler h)
		{
			listeners.add(h);
		}

		@Override
		public void removeListener(EventsPacketHandler h)
		{
			listeners.remove(h);
		}

		@Override
		public String getConfiguration(String id)
		{
			return InformationDaemon.getConfiguration(id);
		}

		@Override public String getRemoteHostName() {return "localhost";}
		@Override public DirectConnectionManager getConnectionManager() {return null;}
		@Override public boolean useLocalServer() {return true;}
		@Override public boolean useSharedConnection() {return false;}
		@Override public boolean canDoLineEffects() {return true;}
	}

	/**
	 * Arguments: the library folder, then the accounts as user:password:role (role one of Quick
	 * Picks, User, Supervisor, Administrator). The configuration is kept in configuration.properties
	 * of the working directory, the battery reads 12.8 V.
	 */
	public static void main(String[] args) throws Exception
	{
		InformationDaemon.readConfigurationVariablesForTesting();
		BatterySource.rawVoltage = 12.8;
		AuthCredential.Pass[] users = new AuthCredential.Pass[args.length - 1];
		for (int i = 1; i < args.length; i++)
		{
			String[] a = args[i].split(":", 3);
			String[] roles = {a[2]};
			users[i - 1] = new AuthCredential.Pass(a[0], a[1], AuthCredential.translateRoleToPermissionLevel(roles), roles, new String[0], new String[0]);
		}
		BufferJPanel board = new BufferJPanel(48, 27);
		dc = new DisplayController(args[0], board, users, 40701, 30101);
		ControlConsole.main(args);
		// The sign's window goes over the console's full screen, in its corner.
		SwingUtilities.invokeLater(() -> {
			JFrame f = new JFrame("Sign");
			f.add(board);
			f.pack();
			f.setLocation(ControlConsole.screenDimension.width - f.getWidth(), 0);
			f.setVisible(true);
		});
	}
}
