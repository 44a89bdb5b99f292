/*
 * Starts and runs the server process. main installs a combined TLS context and parses the flags,
 * then initServer connects to Mongo, loads configuration, organizations and assets into static
 * registries, starts the background loops and finally opens the TCP listeners. Every thread shares
 * the registries (organizations, organizationsByName, units and the board maps). The get methods
 * here synchronize on the map objects themselves, and peer notices such as organizationCreated,
 * organizationUpdated and unitModified bring them in line with the database. The condition and
 * keep-alive loops skip their work while the volatile dormant flag is set, and many subsystems
 * start only when activeServer is true. A monitor thread probes Mongo every ten seconds and
 * rebuilds the connection through makeDatabaseConnection on failure, so database handles should be
 * fetched through the getters rather than kept.
 */
package com.seltanex.solarnet;

import com.mongodb.Mongo;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoDatabase;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.EmptySequence;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Image;
import com.seltanex.formats.LongString;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageData;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.PageFlashAnnotation;
import com.seltanex.formats.ScrollingText;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SequenceStage;
import com.seltanex.formats.Sfm2String;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.info.Log;
import com.seltanex.its.ScenarioNode;
import com.seltanex.its.ScenarioNodeRoot;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.Reconnector;
import com.seltanex.protocols.carrier.MsgUnitChanged;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontCharacter;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.FileUtils;
import com.seltanex.util.GpsPosition;
import com.seltanex.util.UnicodeKerningMap;
import com.seltanex.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.Morphia;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

public class SolarNetServer {
	public static final String SOFTWARE_VERSION = "SOLARNET-0.0.2";

	private final static String LOG_ID = "SolarNet";

	/**
	 * Deleted at the start of initServer and written with "ready" only after the listeners are
	 * registered, so its presence marks a run that got through startup. deleteOnExit removes it
	 * when the JVM exits normally.
	 */
	private static final File RUNNING_FILE = new File("/tmp/solarnet_running");
	
	/**
	 * The four Mongo handles are volatile because makeDatabaseConnection can replace them from the
	 * monitor thread while other threads read them through the getters.
	 */
	private volatile static MongoClient mongo = null;
	private volatile static MongoDatabase mongoDB = null;
	private volatile static Morphia morphia = null;
	private volatile static Datastore morphiaDS = null;
	
	public static SolarNetNotifier notifier;

	public static SolarNetMobileNotifier mobileNotifier;
	
	/**
	 * Runtime registry of loaded assets keyed by ID string. getAsset, getUnits and getUnitCount
	 * lock on this map instance, so other code touching it must lock the same object.
	 */
	static HashMap<String,Asset> units = new HashMap<String,Asset>();
	/**
	 * Secondary index by comm ID. getAssetBySolarCommID falls back to a database search when a key
	 * is missing here, and it does not add what it finds.
	 */
	static HashMap<String,Asset> unitsBySolarCommID = new HashMap<String,Asset>();
		
	static HashMap<String,MessageBoard> messageboards = new HashMap<String,MessageBoard>();
	
	public static HashMap<String,ArrowBoard> arrowboards = new HashMap<String,ArrowBoard>();
	
	public static HashMap<String,Camera> cameras = new HashMap<String,Camera>();
	
	/**
	 * Keyed by organization ID string. organizationsByName holds the same objects keyed by
	 * standardized name, and createOrganization, organizationCreated, organizationUpdated and
	 * getOrganizationByName update both maps together.
	 */
	public static HashMap<String,Organization> organizations = new HashMap<String,Organization>();
	
	static SolarNetConfig config;
	
	public static HashMap<String,Organization> organizationsByName = new HashMap<String,Organization>();
	
	/**
	 * Starts true, so evaluateConditions and runKeepAlives do nothing until wakeUp clears it;
	 * goDormant sets it again.
	 */
	public volatile static boolean dormant = true;
	
	public static SolarNetCollaborator solarnetCollaborator;
	
	/**
	 * Cleared by --inactive. When false, initServer skips the font archive, the unit loads, the
	 * notifiers and every worker guarded by it, but still joins the server pool and opens the
	 * listeners.
	 */
	public static boolean activeServer = true;
	
	/**
	 * Fixed-size pools created at class load, each with its own named thread factory;
	 * ThreadAnalyzer counts live threads by name, so these names appear in its report.
	 */
	public final static ExecutorService connectionThreadPool = Executors.newFixedThreadPool(512, new ThreadpoolThreadFactory("ConnectionPool"));
	public final static ExecutorService ioThreadPool = Executors.newFixedThreadPool(256, new ThreadpoolThreadFactory("IOPool"));
	public final static ExecutorService organizationThreadPool = Executors.newFixedThreadPool(48, new ThreadpoolThreadFactory("OrganizationPool"));
	public final static ExecutorService notificationThreadPool = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("NotificationPool"));
	public final static ExecutorService debugLogThreadPool = Executors.newFixedThreadPool(8, new ThreadpoolThreadFactory("DebugLogPool"));
	public final static ExecutorService upgradeThreadPool = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("UpgradePool"));
	public final static ExecutorService keepAliveThreadPool = Executors.newFixedThreadPool(32, new ThreadpoolThreadFactory("KeepAlivePool"));
	public final static ExecutorService collaboratorThreadPool = Executors.newFixedThreadPool(64, new ThreadpoolThreadFactory("CollaboratorPool"));
	public final static ExecutorService solarTrakMonitorThreadPool = Executors.newFixedThreadPool(16, new ThreadpoolThreadFactory("STMonitorPool"));
	public final static ExecutorService smartzoneThreadPool = Executors.newFixedThreadPool(64, new ThreadpoolThreadFactory("SmartZonePool"));
	public final static ExecutorService webserverThreadPool = Executors.newFixedThreadPool(32, new ThreadpoolThreadFactory("WebserverPool"));

	/**
	 * Optional list of Mongo servers, one per line, read relative to the working directory;
	 * makeDatabaseConnection falls back to localhost when the file is absent or yields no address.
	 */
	private static final File MONGO_SERVER_LIST_FILE = new File("mongo_servers.txt");

	public static FontArchive fontArchive;
	
	private static SolarTrakMonitor solartrakMonitor;
	
	public static SolarNetLibrary referenceLibrary;
	
	private static SolarNetUpgrader upgrader;
	
	public static ArrayList<ClientCarrierConnection> clientConnections = new ArrayList<ClientCarrierConnection>();

	/**
	 * Nanosecond timestamp of the last transition out of dormancy; wakeUp resets it together with
	 * queriedAssignments.
	 */
	public static long wakeUpTime = System.nanoTime();

	public static boolean queriedAssignments = false;

	/**
	 * The single manager that owns every listener opened in initServer; stopAcceptingConnections
	 * closes it.
	 */
	private static DirectConnectionManager connectionManager;

	private static String databaseSuffix;

	private static SmartZoneSensorCollector smartZoneSensorCollector;

	private static long serverStartTime;

	private static long serverAnswerQueriesStartTime;

	private static PeriodicMemoryMonitor periodicMemoryMonitor;

	/**
	 * Latest write and read round-trip times in nanoseconds, from monitorMongoConnection. The
	 * diagnostic report prints them, and globalNotificationsReaperLoop skips a night when the read
	 * time exceeds one millisecond.
	 */
	private volatile static long mongoQueryMonitorExecutionBenchmark = 0L;
	private volatile static long mongoWriteMonitorExecutionBenchmark = 0L;
	
	/**
	 * Refreshed every ten seconds by monitorUnitsConnected and read without locking by
	 * handleDiagnosticConnection.
	 */
	private volatile static int unitCountActive = 0;
	private volatile static int unitCountMaster = 0;
	private volatile static int unitCountConnected = 0;
	

	/**
	 * Non-null only during startup: loadNotificationConditionCache fills it before the boards and
	 * cameras load, and initServer sets it back to null right after them.
	 */
	public volatile static ConcurrentHashMap<String, ArrayList<NotificationCondition>> startupNotificationConditionCache = null;
	
	/**
	 * Client-level write concern: acknowledged by two members with journaling. The Morphia
	 * datastore later gets MAJORITY as its own default instead.
	 */
	public static final WriteConcern MAX_WRITE_CONCERN = WriteConcern.W2.withJournal(true);

	
	/**
	 * Runs startup in a fixed order: database, config and reference library, collaborator, font
	 * archive, organizations, units, background threads, then the client-facing listeners.
	 * Organization loading is retried every second until it succeeds, so a database outage holds
	 * startup at that step rather than continuing without organizations.
	 */
	private static void initServer(String dbSuffix, String rootPW) {

		// Base for the diagnostic "Time since start" line.
		serverStartTime = System.nanoTime();
		
		databaseSuffix = dbSuffix;
		
		Log.info(LOG_ID, "SolarNet initializing");
		
		try {
			// Removing a marker left by an earlier run keeps the file from claiming readiness
			// while this run is still starting.
			if( RUNNING_FILE.exists() )
				RUNNING_FILE.delete();
		} catch ( Exception | Error ex ) {
			Log.error(LOG_ID, ex);
		}
		
		try
		{
											
			makeDatabaseConnection();
			
			UniqueUnitIDGenerator.ensureDatabaseIsReady();
			
			// The configuration lives in one document with ID "config". When that document is
			// missing, SolarNetConfig.createConfig builds one from the datastore.
			config = getMorphiaDS().get(SolarNetConfig.class, "config");
			
			if( config == null ) {
				
				config = SolarNetConfig.createConfig(getMorphiaDS());
				
			}
			
			// A config without a reference library gets a new one attached and is saved back, so
			// later runs read it from the stored document.
			if( config.referenceLibrary == null ) {
				
				config.referenceLibrary = SolarNetLibrary.getNewLibrary("Reference");

			    getMorphiaDS().save(config);
				
			}
			
			referenceLibrary = config.referenceLibrary;

			solarnetCollaborator = new SolarNetCollaborator();
			
			if (activeServer) {
				fontArchive = getMorphiaDS().get(FontArchive.class, "mainArchive");

				if (fontArchive == null) {
					fontArchive = FontArchive.createFontArchive(getMorphiaDS());
				}

				fontArchive.initialize();
			}
			
			Log.info(LOG_ID, "Loading organizations.");
			
			// Loops until loadOrganizations returns without throwing, pausing one second after
			// each failure.
			boolean orgs_not_loaded = true;
			
			while( orgs_not_loaded ) {
				
				try {
					
					Organization.loadOrganizations();
					
					orgs_not_loaded = false;
					
				} catch ( Exception | Error ex ) {
					
					Log.error(LOG_ID, ex);
					
					Utilities.sleep(1000);
					
				}
				
			}
			
			if( activeServer ) {
				
				Log.info(LOG_ID, "Launching the SolarTrak monitor");
				
				// Only the copier is launched here; the monitor's own start() is called further
				// down, after the other workers are running.
				solartrakMonitor = new SolarTrakMonitor();

				solartrakMonitor.launchCopier();
				
			}
			
			// Loaded before the boards and cameras, so the conditions are grouped by asset in
			// memory while those loads run.
			loadNotificationConditionCache();
			
			Log.info(LOG_ID, "Loading message boards.");
			
			if( activeServer )
				MessageBoard.loadUnits();

			Log.info(LOG_ID, "Loading arrow boards.");
			
			if( activeServer )
				ArrowBoard.loadUnits();
			
			Log.info(LOG_ID, "Loading cameras.");

			if( activeServer )
				Camera.loadUnits();
			
			// We can let go of the cached notification conditions now.  Everything should be loaded.
			clearNotificationConditionCache();
			
			// rootPW is non-null only when the process was started with --init. If an organization
			// with the same standardized name already exists, createOrganization returns it, and
			// addUser is called on that one.
			if( rootPW != null ) {
				
				Log.info(LOG_ID, "Creating the root account.");
				
				final MsgCreateOrganization msg = new MsgCreateOrganization();
				msg.name = "SolarTech";
				msg.enabled = true;
				msg.comment = "";
				msg.enterprise = true;
				
				Organization rootOrg = SolarNetServer.createOrganization(msg);

				rootOrg.addUser(null, true, false, "root", rootPW, "Super User", "", true, true, true, true, true, true, null, 0);
				
			}

			// Listening ports are offsets from this base: pool peers on 2011, clients on 2001,
			// client carriers on 2006, organization lookups on 2012, diagnostics on 2013 and the
			// collaborator's web server connections on 2014.
			final int base_port = 2001;

			{
				DirectConnectionManager cm;
				
				try {
					// On failure the IOException is logged and cm is left null, which is the value
					// connectionManager then receives.
					cm = new DirectConnectionManager("127.0.0.1", 0, new byte[] { 1 }, false);
				} catch ( IOException connectEx ) {
					Log.error(LOG_ID, connectEx);
					cm = null;
				}
			
				connectionManager = cm;
			}
			
			try {
				
				// Opened before joinSolarNet, while the client-facing listeners wait until all
				// worker threads have been started.
				connectionManager.listen( (c) -> {
					
					solarnetCollaborator.newConnection(c);
					
				}, base_port + 10, false, null);
				
			} catch ( Exception ex )
			{
				Log.error(LOG_ID, ex);
			}
			
			solarnetCollaborator.joinSolarNet();
			
			if( activeServer ) {
				smartZoneSensorCollector = new SmartZoneSensorCollector();
				smartZoneSensorCollector.start();
			}
			
			if( activeServer ) {
				Log.info(LOG_ID, "Starting notifier thread.");
				notifier = new SolarNetNotifier();
				notifier.start();
			}
			
			if( activeServer ) {
				Log.info(LOG_ID, "Starting mobile notifier thread.");
				mobileNotifier = new SolarNetMobileNotifier();
				mobileNotifier.start();
			}

			if( activeServer ) {
				Log.info(LOG_ID, "Starting the condition evaluator.");
				
				(new Thread(SolarNetServer::evaluateConditions, "evaluateConditions")).start();
			}
			
			if( activeServer ) {
				Log.info(LOG_ID, "Starting the keep-alive thread.");
				
				(new Thread(SolarNetServer::runKeepAlives, "runKeepAlives")).start();
			}
			
			if( activeServer ) {
				Log.info(LOG_ID, "Starting the SmartZone thread.");
				(new Thread(SolarNetServer::runSmartZone, "SmartZone")).start();
			}
			
			// only run it on the active server
			if ( activeServer ) {
				(new Thread(SolarNetServer::runBatteryHealthMonitor)).start();
			}
			
			(new Thread(SolarNetServer::globalNotificationsReaperLoop)).start();
			
			(new Thread(periodicMemoryMonitor = new PeriodicMemoryMonitor(), "Memory Manager")).start();
			
			
			if( activeServer ) {
				Log.info(LOG_ID, "Starting the SolarTrak Monitor.");
				// Started only after its copier, launched earlier, and after the other workers.
				solartrakMonitor.start();
			}
			
			
			Log.info(LOG_ID, "Initializing the message center.");
			SolarNetStatusMessageCenter.intialize();
			
						
						
			Log.info(LOG_ID, "Loading the debug reaper.");
			(new Thread(SolarNetServer::oldDataReaperLoop, "Old Data Reaper")).start();
			
			
			(new Thread(new ThreadAnalyzer(), "Thread Analyzer")).start();
			
			
			Log.info(LOG_ID, "Starting the thread debugger.");
			(new Thread(new ThreadDebugDumper())).start();
			

			Log.info(LOG_ID, "Starting the mongo monitor");
			(new Thread(SolarNetServer::monitorMongoConnection, "Mongo Monitor")).start();
			
			
			Log.info(LOG_ID, "Starting connections monitor");
			(new Thread(SolarNetServer::monitorUnitsConnected, "Units Connected Monitor")).start();
			
			
			// The client-facing listeners are opened last, after every worker thread has been
			// started.
			try
			{				
				connectionManager.listen( (c) -> {
					
					newClientConnection(connectionManager, c);
					
				}, base_port, true, null);
				

				connectionManager.listen( (c) -> {

					SolarNetServer.newClientCarrierConnection(connectionManager, c);
					
				}, base_port + 5, true, null);
				
	
				
				connectionManager.listen( (c) -> {

					SolarNetServer.handleOrganizationServerRequest(c);
					
				}, base_port + 12, false, null);

				connectionManager.listen( (c) -> {
					
					SolarNetServer.handleDiagnosticConnection(c);
					
				}, base_port + 13, false, null);
				
				connectionManager.listen( (c) -> {
					
					solarnetCollaborator.newWebserverConnection(c);
					
				}, base_port + 14, false, null);

				Log.info(LOG_ID, "Listening for incoming connections.");
				
				if( activeServer ) {
					upgrader = new SolarNetUpgrader();
					upgrader.start();
					Log.info(LOG_ID, "Started up the upgrader.");
				}
				
				try {
					
					// Reached only when every listen call above returned without throwing; an
					// exception earlier in this block skips the marker.
					FileUtils.writeFile(RUNNING_FILE, "ready");
					
					RUNNING_FILE.deleteOnExit();
					
				} catch ( Exception | Error ex ) {
					
					Log.error(LOG_ID, ex);
					
				}
				
				
				// Base for the diagnostic "Time answering queries" line; it stays at its default
				// of zero if startup stops before this point.
				serverAnswerQueriesStartTime = System.nanoTime();
				
				
			} catch ( Exception ex ) {
				Log.error(LOG_ID, ex);
			}
			
		} catch (UnknownHostException ex) {
			Log.error(LOG_ID, ex);
		} catch (MongoException ex) {
			Log.error(LOG_ID, ex);
		}
		
		// Logged even when one of the catches above cut startup short.
		Log.info(LOG_ID, "finished initializing, now running normally.");
		
	}

	
	
	/**
	 * Reads every NotificationCondition from the primary in batches of 1024 and groups them by
	 * assetID; conditions with a null assetID are dropped. Example: three conditions for asset A
	 * and one for B give {A: [c1, c2, c3], B: [c4]}. The map is assigned before the query runs, so
	 * a failure midway leaves a partial cache in place, and the failure is only logged.
	 */
	private static void loadNotificationConditionCache() {

		try {
		
			// Sized up front so a large number of assets does not cause repeated table resizing
			// during the load.
			startupNotificationConditionCache = new ConcurrentHashMap<String, ArrayList<NotificationCondition>>(65536);

			Query<NotificationCondition> query = SolarNetServer.getMorphiaDS().find(NotificationCondition.class);
			query.useReadPreference(ReadPreference.primary());
			query.batchSize(1024);
	
			for( NotificationCondition c : query.fetch() ) {
				
				String id = c.assetID;
				
				if( id != null ) {
					
					if( !startupNotificationConditionCache.containsKey(id) ) {
						startupNotificationConditionCache.put(id, new ArrayList<NotificationCondition>());
					}
					
					startupNotificationConditionCache.get(id).add(c);
					
				}
				
			}

		} catch ( Exception | Error ex ) {
			
			Log.error(LOG_ID, ex);
			
		}
			
	}
	
	
	/**
	 * Dropping the reference lets the cached lists be garbage-collected; any later reader of the
	 * field sees null.
	 */
	private static void clearNotificationConditionCache() {

		startupNotificationConditionCache = null;
		
	}
	
	
	
	/**
	 * Builds a new Mongo client, database handle, Morphia mapper and datastore, and only then
	 * closes the previous client, so the getters already return the new handles when the old one
	 * goes away. Called once at startup and again by monitorMongoConnection after a
	 * MongoException.
	 */
	private static void makeDatabaseConnection() throws UnknownHostException {
		
		// Captured first because mongo is overwritten below; closing this reference at the end
		// releases the previous connection.
		MongoClient old_mongo = mongo;
		
		Log.info(LOG_ID, "Making the connection to Mongo");
		
		// Driver logging is limited to warnings and above.
		Logger mongoLogger = Logger.getLogger("org.mongodb.driver");
		mongoLogger.setLevel(Level.WARNING);
		
		// The suffix comes from processArgs: "" gives SolarNet, --devel gives SolarNetDev and
		// --test gives SolarNetTest.
		String db_name = "SolarNet" + databaseSuffix;

		
		ArrayList<ServerAddress> server_addresses = new ArrayList<ServerAddress>();
		
		if( MONGO_SERVER_LIST_FILE.exists() ) {
			
			Log.info(LOG_ID, "Getting server list from %s", MONGO_SERVER_LIST_FILE);
			
			try {
				
				for( String line : FileUtils.slurpAsLines(MONGO_SERVER_LIST_FILE) ) {
					
					if( !line.isEmpty() ) {
						
						Log.info(LOG_ID, "Adding server %s", line);
						
						// A line of the form host::::port is split on the four colons into a host
						// and an integer port. Any other non-empty line is passed whole to
						// ServerAddress, which applies the driver's default port. A parse failure
						// is caught outside the loop, so later lines are not read, but addresses
						// already added are kept.
						if( line.contains("::::") ) {
							String[] parts = line.split("::::");
							server_addresses.add(new ServerAddress(parts[0], Integer.parseInt(parts[1])));
						} else {
							server_addresses.add(new ServerAddress(line));
						}
						
					}
					
				}
				
			} catch ( Exception | Error ex ) {
				
				Log.error(LOG_ID, ex);
				
			}
			
			if( server_addresses.isEmpty() ) {
				
				Log.error(LOG_ID, "The list file was empty! Going with localhost as a backup.");
				
				server_addresses.add(new ServerAddress("localhost"));
				
			}
			
		} else {
			
			Log.info(LOG_ID, "No server list file found, going with localhost.");
			
			server_addresses.add(new ServerAddress("localhost"));
			
		}
				
		
		MongoClientOptions.Builder builder = MongoClientOptions.builder();
		// Timeouts are in milliseconds: three minutes to open a connection and five minutes to
		// find a usable server.
		builder.connectTimeout(180000);
		builder.serverSelectionTimeout(300000);
		builder.maxWaitTime(-1); // allow infinite blocking
		builder.connectionsPerHost(64);
		// With 64 connections per host and a multiplier of 2048, up to 64 × 2048 = 131072 threads
		// may wait for a connection, each without a time limit.
		builder.threadsAllowedToBlockForConnectionMultiplier(2048);
		
		MongoClientOptions options = builder.build();
		
		ArrayList<MongoCredential> credentials = new ArrayList<MongoCredential>();
		
		try {
			
			// The password file is trimmed so a trailing newline does not become part of the
			// password. If the file cannot be read, the error is logged and the client is built
			// with no credentials.
			credentials.add(MongoCredential.createCredential("solarnet", db_name, FileUtils.slurp("solarnet_mongo_password.txt").trim().toCharArray()));
			
		} catch ( Exception | Error ex ) {
			
			Log.error(LOG_ID, ex);
			
		}
		
		mongo = new MongoClient(server_addresses, credentials, options);
		
		// The client reads from the primary by default; individual queries still set their own
		// preference, such as nearest in findUnitByAddress.
		mongo.setReadPreference(ReadPreference.primary());
			
		mongo.setWriteConcern(MAX_WRITE_CONCERN);
			
		
		boolean initialization_error;
		
		// Retries every five seconds until getDatabase returns without throwing.
		do {
		
			try {
			
				mongoDB = mongo.getDatabase(db_name);
			
				initialization_error = false;
				
			} catch ( Exception | Error ex ) {
				
				initialization_error = true;
				
				Log.error(LOG_ID, "error connection to mongo: ", ex);
				
				Utilities.sleep(5000);
				
			}
			
		} while ( initialization_error );
		
		// Every persisted class is mapped here before createDatastore; ensureCaps and
		// ensureIndexes below act on the mapped classes, so an entity left out of this list gets
		// neither.
		morphia = new Morphia();
		morphia.map(MessageBoardInfo.class);
		morphia.map(MessageBoardData.class);
		morphia.map(SolarNetLibrary.class);
		morphia.map(Organization.class);
		morphia.map(UserAccount.class);
		morphia.map(SolarNetConfig.class);
		morphia.map(Message.class);
		morphia.map(MessageData.class);
		morphia.map(BlankSequence.class);
		morphia.map(NestedSequence.class);
		morphia.map(SequenceBuffer.class);
		morphia.map(EmptySequence.class);
		morphia.map(Sequence.class);
		morphia.map(Image.class);
		morphia.map(TextAreaBlock.class);
		morphia.map(SequenceStage.class);
		morphia.map(Annotation.class);
		morphia.map(PageFlashAnnotation.class);
		morphia.map(FlashingBeaconsAnnotation.class);
		morphia.map(Sfm2String.class);
		morphia.map(SfmString.class);
		morphia.map(DynamicString.class);
		morphia.map(MultiString.class);
		morphia.map(LongString.class);
		morphia.map(ScrollingText.class);
		morphia.map(StaticString.class);
		morphia.map(GrayscalePictureElement.class);
		morphia.map(PictureElement.class);
		morphia.map(LogEntry.class);
		morphia.map(SolarNetCollaborator.ServerState.class);
		morphia.map(FontArchive.class);
		morphia.map(DisplayFont.class);
		morphia.map(UnicodeKerningMap.class);
		morphia.map(DisplayFontCharacter.class);
		morphia.map(SolarNetDebugLog.class);
		morphia.map(GpsPosition.class);
		morphia.map(InterchangeMessage.class);
		morphia.map(UpdateInfo.class);
		morphia.map(UniqueUnitIDGenerator.class);
		morphia.map(NtcipBoardDefaultInfo.class);
		morphia.map(TermsAndConditions.class);
		morphia.map(UnitPosition.class);
		morphia.map(ReleaseNotes.class);
		morphia.map(SensorLogData.class);
		morphia.map(HistoricalBatteryVoltage.class);
		morphia.map(UnitPositionDatum.class);
		morphia.map(AntennaData.class);
		morphia.map(SolarNetDebugLogLine.class);
		morphia.map(ConnectionTrackingData.class);
		morphia.map(AssetData.class);
		morphia.map(InstantaneousBatteryVoltage.class);
		morphia.map(UnitMessageDisplayRecord.class);
		morphia.map(UnitMessageCacheRecord.class);
		morphia.map(UnitLibrarianInformation.class);
		morphia.map(UnitLibraryMessageList.class);
		morphia.map(UnitStatusRecord.class);
		morphia.map(AssetTransientData.class);
		morphia.map(ServerLongTermStorage.Data.class);
		morphia.map(ScenarioMessageDBContainer.class);
		morphia.map(SolarNetCollaborator.LeaderRecord.class);
		morphia.map(RecoveryRebootEvent.class);
		morphia.map(TransientRadarReading.class);
		morphia.map(LoginRecord.class);
		morphia.map(NotificationCondition.class);
		morphia.map(BadBatteryRecord.class);
		morphia.map(LostConnectionRecord.class);
				
		morphiaDS = morphia.createDatastore(mongo, db_name);
				
		// Applies the capped-collection settings declared on the mapped entities before indexes
		// are built.
		morphiaDS.ensureCaps();
		
		// Index creation is skipped when the marker file exists
		try {
			File f = new File("/home/operator/conditional_test_file.txt");
			if ( !f.exists() ) {
				morphiaDS.ensureIndexes(true);
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		
		// The datastore's default write concern is MAJORITY, unlike the journaled W2 concern set
		// on the client.
		morphiaDS.setDefaultWriteConcern(WriteConcern.MAJORITY);
		
		try {
		
			if( old_mongo != null ) {
				
				Log.info(LOG_ID, "Disposing of old mongo connection.");
				
				old_mongo.close();
				
			}
			
		} catch ( Exception | Error ex ) {
			
			Log.error(LOG_ID, ex);
			
		}
		
	}

	
	
	/**
	 * Runs six reapers in sequence with a ten-second pause after each, then sleeps eight hours, so
	 * a pass takes about a minute plus the reapers' own time. Each reaper has its own try, so a
	 * failure in one does not stop the rest of that pass.
	 */
	public static void oldDataReaperLoop() {

		ArrayList<Runnable> reapers = new ArrayList<Runnable>();
		
		reapers.add(SolarNetDebugLog::reapOldLogs);
		reapers.add(SolarNetDebugLogLine::reapOldLogLines);
		reapers.add(AntennaData::reapOldData);
		reapers.add(InstantaneousBatteryVoltage::reapOldData);
		reapers.add(UnitPositionDatum::reapOldPositions);
		reapers.add(TransientRadarReading::reapOldData);
		
		while( true ) {
			
			try {
			
				for( Runnable reaper : reapers ) {
					try {
						reaper.run();
					} catch ( Exception | Error ex ) {
						Log.error(LOG_ID, ex);
					}
					
					Utilities.sleep(10000L);
				}
			
			} catch ( Exception | Error ex ) {
				
				Log.error(LOG_ID, ex);
				
			}
			
			
			// 8 × 60 × 60 × 1000 = 28,800,000 ms, eight hours between passes.
			Utilities.sleep(8L * 60L * 60L * 1000L);
			
		}
		
	}
	
	
	
	/**
	 * Answers a one-line request naming an organization with one line holding a server host name.
	 * It gives the organization's assigned server if it has one, otherwise any server from the
	 * pool, and "[error]" when the pool returns none. A name that matches no organization is
	 * handled like an organization with no assigned server.
	 */
	protected static void handleOrganizationServerRequest(ConnectionManagerConnection c) {
					
		Log.info(LOG_ID, "Got an organization server connection from %s", c.getRemoteAddress());
		
		try {
			
			// A client that sends nothing within 30 seconds triggers SocketTimeoutException, which
			// is logged as a warning; the finally block still closes the connection despite the
			// return.
			c.setSoTimeout(30000); // 30 seconds
			
			final BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
		
			final OutputStream out = c.getOutputStream();
			
			// Only the first line is read, then trimmed; getOrganizationByName standardizes the
			// name and may load the organization from the database.
			final String org_name = in.readLine().trim();

			Organization org = SolarNetServer.getOrganizationByName(org_name);
			
			if( org == null ) {

				ServerPoolServer s = SolarNetServer.solarnetCollaborator.getRandomServer();
				
				if( s != null ) {
					out.write(( s.hostname + "\n" ).getBytes());
				} else {
					out.write("[error]\n".getBytes());
				}

			} else {

				ServerPoolServer s = org.assignedServer;
				
				if( s != null ) {
					out.write(( s.hostname + "\n" ).getBytes());
				} else {
					
					s = SolarNetServer.solarnetCollaborator.getRandomServer();
					
					if( s != null ) {
						out.write(( s.hostname + "\n" ).getBytes());
					} else {
						out.write("[error]\n".getBytes());
					}
					
				}

			}
			
			out.flush();
			
		} catch ( SocketTimeoutException ex ) {

			Log.warn(LOG_ID, "No input received from %s", c.getRemoteAddress());
			
			return;
			
		} catch ( Exception | Error ex ) {
			
			Log.error(LOG_ID, ex);
			
		} finally {
			
			c.close();
			
		}
				
	}
	
	/**
	 * Every 20 minutes forces a garbage collection, records free heap and thread count, and mails
	 * a warning when the heap is near both its limit and exhaustion. The two volatile fields are
	 * the figures handleDiagnosticConnection prints; they stay zero until the first pass finishes.
	 */
	private static class PeriodicMemoryMonitor implements Runnable {
		
		private static final String LOG_ID = "MEMORY";
		
		private volatile int activeThreadCount = 0;
		private volatile long freeMemoryInHeap = 0;
		
		@Override
		public void run() {
			
			while( true ) {
				
				Utilities.sleep(20 * 60 * 1000);  // 20 minutes
				
				// Collecting first makes freeMemory reflect live data rather than garbage still
				// waiting to be collected.
				System.gc();
				
				final long max = Runtime.getRuntime().maxMemory();
				final long total = Runtime.getRuntime().totalMemory();
				
				freeMemoryInHeap = Runtime.getRuntime().freeMemory();
				
				activeThreadCount = Thread.activeCount();
				
				// Free bytes divided by 2^30 are shown in gibibytes with two decimals.
				Log.info(LOG_ID, "After forced garbage collection, free memory is %.2fG (%d threads)", 
						freeMemoryInHeap / (double)(1 << 30), activeThreadCount);
				
				// Both tests must hold: the heap can grow by less than 200 MB more, and under an
				// eighth of the current heap is free. Example: max 8 GB and total 7.9 GB leave
				// about 100 MB of growth, and total/8 ≈ 0.99 GB, so 0.9 GB free sends the mail;
				// with max 16 GB the first test fails and nothing is sent.
				if( (max - total < 200 * 1024 * 1024) && (freeMemoryInHeap < total / 8) ) {
					
					Log.error(LOG_ID, "Our free memory has dropped to " + (freeMemoryInHeap >> 10) + "k");
					
					// Mail goes through an SMTP server on localhost port 25. Send failures are
					// only logged, and the next pass mails again if memory is still low.
					final Properties props = new Properties();
					props.put("mail.smtp.host", "localhost"); //SMTP Host
					props.put("mail.smtp.port", "25"); //SMTP Port
					
					final Session session = Session.getInstance(props);
					final javax.mail.Message message = new MimeMessage(session);

					try {
						//Set From: header field of the header.
						message.setFrom(new InternetAddress("notifications@mail.example"));

						//Set To: header field of the header.
						message.setRecipient(MimeMessage.RecipientType.TO, new InternetAddress("admin@mail.example"));

						//Set Subject: header field
						message.setSubject("Low Memory Warning");

						// FIXME: This doesn't contain much information.  Print a stack trace?
						message.setText(solarnetCollaborator.myHostname + " has but a mere " + (freeMemoryInHeap>>10) + "k of free memory, out of " + (total>>20) + "M, immediately after garbage collection.");

						Transport.send(message);
					} catch ( Exception ex ) {
						Log.error(LOG_ID, ex);
					}
					
				}
				
			}
			
		}
		
	}
	
	
	/**
	 * Wraps the carrier connection and starts it; the listener callback returns right after,
	 * leaving the connection's work to the started object.
	 */
	private static void newClientCarrierConnection(DirectConnectionManager connectionManager, ConnectionManagerConnection c) {

		Log.info(LOG_ID, "Got new client carrier connection from %s", c.getRemoteAddress());
		
		final ClientCarrierConnection ccc = new ClientCarrierConnection(connectionManager, c);
		
		ccc.start();
		
	}
	
	
	
	/**
	 * Same pattern for plain client connections; the manager is passed in as the connection's
	 * Reconnector.
	 */
	private static void newClientConnection( Reconnector cm, ConnectionManagerConnection c ) {
		
		Log.info(LOG_ID, "Got new client connection from %s", c.getRemoteAddress());
		
		final RemoteConnection cc = new ClientConnection(cm, c);
		
		cc.start();
		
	}
	
	
	
	/**
	 * Every minute, unless dormant or leaving the pool, queues the condition evaluator of each
	 * active asset on notificationThreadPool. Assets whose evaluatingConditions flag is set are
	 * skipped, so an evaluation still running is not queued a second time. The loop iterates over
	 * a copy of the unit values rather than the map itself.
	 */
	private static void evaluateConditions() {
		
		while(true) {
			
			try {
				
				// The sleep comes first, so the first evaluation happens a minute after the thread
				// starts; an interrupt is logged and the loop carries on.
				Thread.sleep(60000L);
				
			} catch ( Exception ex ) {
				
				Log.error(LOG_ID, ex);
				
			}
			
			if( !dormant && !solarnetCollaborator.leavingServerPool ) {
			
				try {
				
					for( Asset a : new ArrayList<Asset>(units.values()) ) {
						
						if( a.isActive() && !a.evaluatingConditions ) {
							
							notificationThreadPool.execute(a.notificationConditionsEvaluator);
							
						}
						
					}
				
				} catch ( Exception ex ) {
					
					Log.error(LOG_ID, ex);
					
				}
				
			}
			
		}

	}
	
	
	
	/**
	 * Same cadence and gating as evaluateConditions, but it submits whatever keep-alive task each
	 * asset returns; a null task means that asset has nothing to send this round. A failure for
	 * one asset is caught inside the loop, so the remaining assets are still processed.
	 */
	private static void runKeepAlives() {
		
		while(true) {
			
			try {
				
				Thread.sleep(60000L);
				
			} catch ( Exception ex ) {
				
				Log.error(LOG_ID, ex);
				
			}
			
			if( !dormant && !solarnetCollaborator.leavingServerPool ) {
				
				try {
			
					for( Asset a : new ArrayList<Asset>(units.values()) ) {
						
						try {
							
							final Runnable r = a.getKeepAliveRunnable();
							
							if( r != null )
								keepAliveThreadPool.submit(r);
							
						} catch ( Exception ex ) {
							
							Log.error(LOG_ID, ex);
							
						}

					}
				
				} catch ( Exception ex ) {
					
					Log.error(LOG_ID, ex);
					
				}
				
			}
			
		}

	}
	
	
	
	/**
	 * Once a minute, loads all scenarios, builds a node tree for each active one and submits its
	 * execution to smartzoneThreadPool, handing that same pool to execute. The logged time covers
	 * loading, building and submitting only, because the executions run afterwards on the pool.
	 */
	private static void runSmartZone() {
		
		Log.info(LOG_ID, "SmartZone Thread starting.");
		
		while(true) {
			
			try {
				
				Utilities.sleep(1 * 60 * 1000);
				
				final long start = System.nanoTime();
			
				final ScenarioMessageDBContainer[] scenarios = ScenarioMessageDBContainer.getAllScenarios();
				
				for( ScenarioMessageDBContainer scenario : scenarios ) {

					if( scenario.message.active ) {

						// The organization comes from the in-memory registry, looked up by the
						// scenario's organizationID.
						final Organization org = getOrganizationById(scenario.organizationID);
						
						final ScenarioNodeRoot node = ScenarioNode.getNodes(org, scenario.message);
						
						smartzoneThreadPool.submit(() -> node.execute(smartzoneThreadPool));
						
					}
					
				}
				
				final long finish = System.nanoTime();
				
				Log.info(LOG_ID, "SmartZone processing took %.3fms", (finish - start) / 1000000.0);
				
			} catch ( Exception | Error ex ) {
				
				Log.error(LOG_ID, "Problem in the SmartZone thread: ", ex);
				
			}
			
		}
		
	}

	
	
	// This should run on the 8am and 8pm
	private static void runBatteryHealthMonitor() {
		
		// After a ten-minute start delay, each pass sleeps until the next 08:00 or 20:00 local
		// time, then runs examineDailyBatteryHealth on a snapshot of all assets, each in its own
		// try.
		Utilities.sleep(10 * 60 * 1000);  // wait 10 minutes, let things come in online
		
		Log.info(LOG_ID, "Battery Health Checker thread starting.");
		
		Thread.currentThread().setName("BatteryHealthMonitor");
		
		final Calendar cal = Calendar.getInstance();
		
		while(true) {
			
			try {
				
				// wait until the next hour that's either 8am or 8pm
				
				final long now = System.currentTimeMillis();
				cal.setTimeInMillis(now);
				
				final int hour = cal.get(Calendar.HOUR_OF_DAY);
				
				// Picks the next boundary: before 08:00 gives 08:00 today, 08:00 to 19:59 gives
				// 20:00 today, and 20:00 or later gives 08:00 tomorrow. Example: at 14:30 the
				// sleep is 5.5 hours, and at 21:10 it is 10 h 50 min. Waking at 08:00 reads hour
				// 8, so the next target is 20:00 and the same boundary is not chosen twice.
				if( hour < 8 ) {
					cal.set(Calendar.HOUR_OF_DAY, 8);
				} else if( hour < 20 ) { // less than 8 pm
					cal.set(Calendar.HOUR_OF_DAY,20);
				} else {
					cal.add(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.HOUR_OF_DAY, 8);
				}
				
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
					
				Utilities.sleep(cal.getTimeInMillis() - now);
			
				// Evaluate every unit as far as battery health
				
				for( Asset a : getUnits() ) {
					try {
						a.examineDailyBatteryHealth();
					} catch ( Exception | Error ex ) {
						Log.error(LOG_ID, "Error processing " + a.getLoggingID() + ": ", ex);
					}
				}
				
				
			} catch ( Exception | Error ex ) {
				
				Log.error(LOG_ID, "Problem in the BatteryHealthChecker thread: ", ex);
			
			}
			
		}
		
	}
	
	
	/**
	 * Logs and prints on every call, but only a transition from awake tears down the pool
	 * connections and notifies the collaborator; a repeat call while already dormant does nothing
	 * more.
	 */
	public static void goDormant() {
		
		Log.info(LOG_ID, "Going dormant." );

		
		System.out.println("!!!!!!!!!!!!!!!!!!!!!! Going Dormant.");
		
		if( !dormant ) {
			
			dormant = true;
			
			SolarNetCollaborator.killSolarNetConnections();
			
			solarnetCollaborator.goDormant();
			
		}
	
		
	}
	
	
	/**
	 * wakeUpTime and queriedAssignments are reset only on a real transition out of dormancy, and
	 * calling wakeUp while awake leaves them untouched; dormant is then cleared in every case.
	 */
	public static void wakeUp() {
		
		Log.info(LOG_ID, "Waking up from being dormant.");

		
		System.out.println("!!!!!!!!!!!!!!!!!!!!!! Waking up from dormancy.");
		
		if( dormant ) {
			wakeUpTime = System.nanoTime();
			queriedAssignments = false;
		}

		
		dormant = false;
		
		
	}
	
	
	/**
	 * Applies a peer's change notice to a unit held in memory. If the message names a different
	 * organization, or the unit has none, the unit is passed to that organization's addAsset. An
	 * unknown target organization is logged and the unit stays where it is. Either way the unit's
	 * persistent data is then reloaded.
	 */
	public static void unitModified(String unitID, MsgUnitChanged msg) {
		
		if( solarnetCollaborator.debug ) Log.info(LOG_ID, "unitModified(%s, %s)", unitID, msg);
		
		Asset unit = units.get(unitID);
		
		if( unit != null ) {
			
			if( solarnetCollaborator.debug ) Log.info(LOG_ID, "    %s => %s", unitID, unit.organization + "." + unit);
			
			// Organization IDs are compared as strings: msg.orgID against the ObjectId's toString
			// form.
			if( unit.organization == null || !msg.orgID.equals(unit.organization.id.toString()) ) {
				
				Organization newOrg;
				
				synchronized( organizations ) {
					newOrg = organizations.get(msg.orgID);
				}
				
				if( newOrg != null ) {
					
					Log.info(LOG_ID, "%s has moved to organization %s", unit.getLoggingID(), newOrg.name);
					
					Organization old_org = unit.organization;
					
					newOrg.addAsset(unit);
					
					Log.info(LOG_ID, "Moved unit %s in runtime data structures from %s to %s", unit.getName(), old_org != null ? old_org.name : null, newOrg.name);
					
				} else {
					
					Log.error(LOG_ID, "Unit %s.%s moved to non-existant organization (ID %s)", unit.organization != null ? unit.organization.name : null, unit.getName(), msg.orgID);
					
				}
				
			}
			
			
			unit.reloadPersistentData();
			
		} else {
			
			Log.error(LOG_ID, "Got a modification notice for a unit which does not appear to exist: %s => %s", unitID, msg);
			
		}
		
	}
	
	
	
	/**
	 * Dispatches on assetType: 0 creates a message board, 2 loads an arrow board and 4 loads a
	 * camera; other values are logged. Exceptions are logged, not rethrown, so the caller never
	 * sees a failed load.
	 */
	public static void unitCreated(Organization organization, String unitID, int assetType) {
		
		try {
			
			if (assetType == 0) {

				MessageBoard.newUnit(organization, unitID);

			} else if (assetType == 2) {

				ArrowBoard.loadUnitFromDatabase(organization, unitID);

			} else if (assetType == 4) {

				Camera.loadUnit(organization, unitID);

			} else {
				
				Log.error(LOG_ID, "Unrecognized asset type in unitCreated()");
				
			}

		} catch ( Exception ex ) {
			Log.error(LOG_ID, ex);
		}
		
	}
	
	
	
	/**
	 * Matches by standardized name: if an organization already has it, that one is returned and
	 * nothing is created or announced. Otherwise the new organization goes into both registries
	 * before the collaborator is told about it.
	 */
	public static Organization createOrganization(MsgCreateOrganization msg) {

		String name = msg.name;
		
		if( organizationsByName.containsKey(Organization.standardizeName(name)) ) {
			return organizationsByName.get(Organization.standardizeName(name));
		}
		
		final Organization newOrg = Organization.getNewOrganization(msg);
		
		synchronized( organizations ) {
			organizations.put(newOrg.id.toString(), newOrg);
		}

		synchronized( organizationsByName ) {
			organizationsByName.put(newOrg.getStandardizedName(), newOrg);
		}
		
		solarnetCollaborator.weCreatedAnOrganization(newOrg);
		
		return newOrg;
		
	}
	
	
	/**
	 * Handles a peer's announcement: reads the organization, registers it under both keys, and
	 * calls init only after registration.
	 */
	public static void organizationCreated(ObjectId orgID) {
		
		Log.info(LOG_ID, "A peer created a new organization with ID %s", orgID.toString());

		final Query<Organization> query = SolarNetServer.getMorphiaDS().find(Organization.class, "_id =", orgID);
		// Primary read, so a document the peer has just written is seen even if secondaries lag.
		query.useReadPreference(ReadPreference.primary());
		query.disableCursorTimeout();
		Organization org = query.get();
		
		synchronized( organizations ) {
			organizations.put(org.id.toString(), org);
		}
		
		synchronized( organizationsByName ) {
			organizationsByName.put(org.getStandardizedName(), org);
		}
		
		org.init();
		
	}
	
	
	/**
	 * Copies a fixed set of fields from the stored document onto the in-memory object rather than
	 * replacing it, so every holder of the existing Organization reference sees the update. Fields
	 * outside this list keep their in-memory values.
	 */
	public static void organizationUpdated(ObjectId id) {
		
		final Query<Organization> query = SolarNetServer.getMorphiaDS().find(Organization.class, "_id =", id);
		query.useReadPreference(ReadPreference.primary());
		query.disableCursorTimeout();
		Organization stored = query.get();
		
		Organization org1;
		
		synchronized( organizations ) {
			org1 = organizations.get(id.toString());
		}
		
		// Captured before the copy so a rename can be detected. Example: if the standardized name
		// changes from x to y, key x is removed and y inserted; a rename that standardizes to the
		// same string leaves the map alone.
		String old_name = org1.getStandardizedName();
		
		Log.info(LOG_ID, "Peer updated organization %s", org1.name);
		
		org1.name = stored.name;
		org1.comment = stored.comment;
		org1.enabled = stored.enabled;
		org1.vpnGatewayHost = stored.vpnGatewayHost;
		org1.vpnGatewayHost2 = stored.vpnGatewayHost2;
		org1.vpnGatewayKey = stored.vpnGatewayKey;
		org1.vpnGatewayPort = stored.vpnGatewayPort;
		org1.vpnGatewayPort2 = stored.vpnGatewayPort2;
		org1.vpnGatewayTimeout = stored.vpnGatewayTimeout;
		org1.apiKey = stored.apiKey;
		org1.apiKeyValid = stored.apiKeyValid;
		org1.apiUserId = stored.apiUserId;
		
		
		if( !org1.getStandardizedName().equals(old_name) ) {
			
			synchronized( organizationsByName ) {
				organizationsByName.remove(old_name);
				organizationsByName.put(org1.getStandardizedName(), org1);
			}
			
		}
		
	}
	
	
	/**
	 * Turns command-line flags into a map that always holds "db" (default "") and holds "rootPW"
	 * only with --init. Later flags win: "--devel --test" leaves "Test". "--init pw" consumes the
	 * next argument as the password, while --init as the last argument prints a usage line and
	 * exits with status 1. --inactive sets activeServer directly instead of the map, and
	 * unrecognized arguments are ignored.
	 */
	private static HashMap<String,String> processArgs( String[] arguments ) {
		HashMap<String,String> args = new HashMap<String,String>(arguments.length);
		
		args.put("db", "");
		
		for( int i = 0; i < arguments.length; i++ ) {
			
			final String arg = arguments[i];
			
			if ( "--devel".equals(arg) ) {
				args.put("db", "Dev");
			} else if ( "--test".equals(arg)) {
				args.put("db", "Test");
			} else if ( "--init".equals(arg) ) {
				
				if( i < arguments.length - 1 ) {
					args.put("rootPW", arguments[i+1]);
					i++;
				} else {
					System.out.println("Init must be followed by the password to use for the root account.");
					System.exit(1);
				}
				
			} else if ( "--inactive".equals(arg) ) {
				
				activeServer = false;
				
			} else if ( "".equals(arg) ) {
				
			}
			
		}
		
		return args;
	}
	
	
	/**
	 * Installs the default TLS context before anything else, so code that later takes the default
	 * context gets the combined trust manager; initServer then runs on the main thread.
	 */
	public static void main(String[] arguments) {
		
		HashMap<String,String> args = processArgs(arguments);
		
		System.out.println("================================================================================================================================");
		
		Log.info(LOG_ID, "Setting up the trust store.");
		
		setupTrustStore();
		
		initServer(args.get("db"), args.get("rootPW"));
		
	}
	
	
	/**
	 * Looks up in three steps: the name map, then a scan of organizations comparing standardized
	 * names, then a primary read on normalizedName. A database hit is checked again inside the
	 * name map's lock, so when two callers race, the second finds the first's entry and no second
	 * copy is registered or initialized. Returns null when all three steps miss.
	 */
	public static Organization getOrganizationByName(String organization) {
	
		String org_name = Organization.standardizeName(organization);
		
		Organization org1;
		
		synchronized( organizationsByName ) {
			org1 = organizationsByName.get(org_name);
		}
		
		if( org1 == null ) {
			
			Log.warn(LOG_ID, "Unable to find organization \"%s\"", organization);

			for ( Organization o : organizations.values() ) {
				if ( org_name.equals(o.getStandardizedName()) )
					return o;
			}
			
			Query<Organization> query = SolarNetServer.getMorphiaDS().createQuery(Organization.class);
			query.useReadPreference(ReadPreference.primary());
			query.filter("normalizedName =", org_name);
			
			Organization o = query.get();
			
			if( o != null ) {
				Log.warn(LOG_ID, "We don't have an organization in runtime datastructures, but found it in the database!");
			
				synchronized( organizationsByName ) {
					
					if( organizationsByName.containsKey(org_name) ) {

						Log.info(LOG_ID, "Actually found it in the runtime datastructures now!");
						return organizationsByName.get(org_name);
						
					} else {
					
						Log.warn(LOG_ID, "Inserting the database organization object into runtime.");

						org1 = o;
						organizations.put(org1.id.toString(), org1);
						organizationsByName.put(org1.getStandardizedName(), org1);
						org1.init();
						return org1;
						
					}
					
				}
				
			}
				
		}
			
		return org1;
		
	}
	
	
	
	public static Organization getOrganizationById(String id) {
		
		Organization organization;
		
		synchronized( organizations ) {
			
			organization = organizations.get(id);
			
		}
		
		return organization;
		
	}
	
	
	
	/**
	 * Returns an array copied under the lock, so callers can iterate without holding it.
	 */
	public static Organization[] getOrganizations() {
		Organization[] organizations;
		
		synchronized (SolarNetServer.organizations) {
			organizations = SolarNetServer.organizations.values().toArray(Organization.NULL_ARRAY);
		}
		
		return organizations;
	}
	
	
	public static Organization getSolarTechOrganization() {
		return organizationsByName.get("solartech"); 
	}
	
	
	
	public static Asset getAsset(String id) {
		
		Asset asset;
		
		synchronized( units ) {
			asset = units.get(id);
		}
		
		return asset;
		
	}
	
	/**
	 * Checks the runtime index first, then searches the database for a MessageBoard and then an
	 * ArrowBoard. A database hit is logged and returned but not added to unitsBySolarCommID, so
	 * the next call searches again.
	 */
	public static Asset getAssetBySolarCommID( String solarCommID ) {
		
		Asset a = unitsBySolarCommID.get(solarCommID);
		
		if( a != null ) return a;
		
		a = MessageBoard.findBySolarCommID(solarCommID);
		
		if( a == null ) {
			a = ArrowBoard.findBySolarCommID(solarCommID);
		}
		
		if( a != null ) {
			Log.info(LOG_ID, "Found %s in the database, even though it wasn't in the runtime structures!", a);
		}
		
		return a;
	}
	
	
	public static MessageBoard getMessageBoard(String id) {
		
		MessageBoard board;
		
		synchronized (messageboards) {
			board = messageboards.get(id);
		}
		
		return board;
	}
	
	
	/**
	 * A copy taken under the lock, so callers can iterate or modify it freely.
	 */
	public static List<MessageBoard> getMessageBoards() {
		ArrayList<MessageBoard> list;
		
		synchronized (messageboards) {
			list = new ArrayList<MessageBoard>(messageboards.values());
		}
		
		return list;
	}

	
	
	public static ArrowBoard getArrowBoard(String id) {
		ArrowBoard board;
		
		synchronized (arrowboards) {
			board = arrowboards.get(id);
		}
		
		return board;
	}
	
	
	
	public static String getTargetTRAFFIXVersion(int hardwareRevision) {
	
		// Reads the UpdateInfo document with ID "info" on every call; its traffix array is indexed
		// by hardware revision. Example: with three entries, revision 2 returns traffix[2] and
		// revision 3 falls through to "TRAFIX-3.0.0".
		final UpdateInfo info = getMorphiaDS().get(UpdateInfo.class, "info");
		
		// Hardware revisions with no table entry (or no "info" record) get a synthesized
		// "TRAFIX-<rev>.0.0" target.
		if( info != null && hardwareRevision < info.traffix.length )
			return info.traffix[hardwareRevision];
		else
			return "TRAFIX-" + hardwareRevision + ".0.0";
		
	}
	
	
	/**
	 * Scans every TRAFIX-tagged Upgrade in release-date order and sets the flag when an upgrade
	 * passes both version tests and is marked critical. The loop does not stop early, and since
	 * the flag only ever turns true, the order does not change the result.
	 */
	public static boolean isUpgradeCritical(String targetVersion, String softwareVersion) {
		
		// Find out if upgrading from current version to target version
		// will pass through an upgrade that's marked critical.
		
		final Query<Upgrade> query = getMorphiaDS().createQuery(Upgrade.class).filter("tag", "TRAFIX");
		query.useReadPreference(ReadPreference.primary());
		query.order("releaseDate");
		
		boolean critical = false;
		
		for( Upgrade u : query.fetch() ) {
			
			// An upgrade counts when compareVersions(softwareVersion, u.version) is false and
			// compareVersions(targetVersion, u.version) is true, so the two versions fall on
			// different sides of u.version as that helper compares them.
			if( !Utilities.compareVersions(softwareVersion, u.version) && Utilities.compareVersions(targetVersion, u.version) && u.critical )
				critical = true;
			
		}
		
		return critical;
		
	}
	
	/**
	 * Same scan as isUpgradeCritical, testing the important flag instead of critical.
	 */
	public static boolean isUpgradeImportant(String targetVersion, String softwareVersion) {
		
		// Find out if upgrading from current version to target version
		// will pass through an upgrade that's marked important.
		
		final Query<Upgrade> query = getMorphiaDS().createQuery(Upgrade.class).filter("tag", "TRAFIX");
		query.useReadPreference(ReadPreference.primary());
		query.order("releaseDate");
		
		boolean important = false;
		
		for( Upgrade u : query.fetch() ) {
			
			if( !Utilities.compareVersions(softwareVersion, u.version) && Utilities.compareVersions(targetVersion, u.version) && u.important )
				important = true;
			
		}
		
		return important;
		
	}
	
	
	public static byte[] getUpgrade(String fromVersion, String toVersion) {

		// Upgrade images are files named upgrades/upgrade_<from>_to_<to>.stu relative to the
		// working directory. A missing file returns null, and so does a read error, which is
		// logged as a warning.
		File f = new File("upgrades/upgrade_" + fromVersion + "_to_" + toVersion + ".stu");

		if (f.exists()) {
			try {
				return FileUtils.slurpData(f);
			} catch ( Exception ex ) {
				Log.warn(LOG_ID, ex);
				return null;
			}
		} else {
			return null;
		}
		
	}
	
	/**
	 * Orders by count ascending, then by location string, so sorting and reversing puts the
	 * highest count first, with ties in reverse alphabetical order. Example: [5] a, [5] b, [2] c
	 * sorts to [2] c, [5] a, [5] b and reverses to [5] b, [5] a, [2] c.
	 */
	private static final class ThreadAnalysisProperty implements Comparable<ThreadAnalysisProperty>
	{
		int count;
		String location;
		public ThreadAnalysisProperty(String l, int c)
		{
			count = c;
			location = l;
		}
		
		@Override
		public int compareTo(ThreadAnalysisProperty o) {
			int diff = count - o.count;
			if ( diff != 0 ) {
				return diff;
			}
			
			return location.compareTo(o.location);
		}
		
		@Override
		public String toString()
		{
			return String.format("[%d] %s", count, location);
		}
	}
	
	
	/**
	 * Once an hour, writes the stack traces of every thread into a zip archive with a single
	 * stacks.txt entry. The name uses day of month and hour, so day 5 at 14:xx gives 5-14.txt; the
	 * same name recurs the next month and replaces the older archive, and the .txt file holds zip
	 * data. Failures are logged, and the next attempt comes an hour later.
	 */
	private static final class ThreadDebugDumper implements Runnable {
		
		@Override
		public void run() {
			
			while(true) {
				
				try {
					
					final Calendar cal = Calendar.getInstance();
					String filename = String.format("/var/log/solarnet/%d-%02d.txt", cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY));
					
					// try-with-resources closes the zip stream, which finishes the entry and
					// writes the archive's trailing directory.
					try( ZipOutputStream out = new ZipOutputStream(new FileOutputStream(filename)) ) {
					
						ZipEntry entry = new ZipEntry("stacks.txt");
						entry.setMethod(ZipOutputStream.DEFLATED);
						
						out.putNextEntry(entry);
						
						FileUtils.writeAllStackTraces(out);
	
					}
					
				} catch ( Exception | Error ex ) {
					Log.error(LOG_ID, ex);
				}
				
				Utilities.sleep(60 * 60 * 1000);
				
			}
			
		}
		
	}
	
	
	/**
	 * Every ten minutes, groups all live threads two ways, by a location key built from their
	 * stacks and by thread name, then logs the four most common locations and the eight most
	 * common names.
	 */
	private static final class ThreadAnalyzer implements Runnable {
		
		@Override
		public void run() {
			
			while(true) {
				
				Utilities.sleep(10 * 60 * 1000);

				try {
					
					final Map<String, Integer> locations = new HashMap<>();
					
					final Map<Thread,StackTraceElement[]> traces = Thread.getAllStackTraces();

					for( StackTraceElement[] trace : traces.values() ) {

						String l;

						// The key is the top frame followed by the first lower frame from a
						// com.seltanex class, or by the second frame when no such frame exists.
						// Example: a top frame Object.wait with a com.seltanex method three frames
						// down gives "java.lang.Object.wait from " followed by that class and
						// method.
						if( trace.length > 1 ) {

							l = trace[0].getClassName() + "." + trace[0].getMethodName() + " from ";
							
							boolean found = false;
							
							for( int i = 1; i < trace.length; i++ ) {
								
								if( trace[i].getClassName().contains("com.seltanex") ) {
									
									l += trace[i].getClassName() + "." + trace[i].getMethodName();

									found = true;
									
									break;
									
								}
								
							}
							
							if( !found ) {
								
								l += trace[1].getClassName() + "." + trace[1].getMethodName();
								
							}
							
						} else if( trace.length > 0 ) {

							l = trace[0].getClassName() + "." + trace[0].getMethodName();
							
						} else {

							// Threads with an empty stack all share the key "none".
							l = "none";
							
						}
						
						if( !locations.containsKey(l) )
							locations.put(l, 0);
						
						locations.put(l, locations.get(l) + 1);
						
					}
					
					final ArrayList<ThreadAnalysisProperty> locs = new ArrayList<>();
					
					for(String l : locations.keySet())
						locs.add(new ThreadAnalysisProperty(l, locations.get(l)));
					
					// Sorting ascending and then reversing yields descending counts.
					Collections.sort(locs);
					Collections.reverse(locs);
					
					Log.info(LOG_ID, "Top four thread locations:\n%s\n%s\n%s\n%s", locs.get(0), locs.get(1), locs.get(2), locs.get(3));
					
					final Map<String, Integer> names = new HashMap<>();
					
					for( Thread t : traces.keySet() ) {
						String name = t.getName();
						
						if( !names.containsKey(name) )
							names.put(name, 0);
						
						names.put(name, names.get(name) + 1);
					}
					
					final ArrayList<ThreadAnalysisProperty> n = new ArrayList<>();
					
					for( String l : names.keySet() )
						n.add(new ThreadAnalysisProperty(l, names.get(l)));
					
					Collections.sort(n);
					Collections.reverse(n);
					
					Log.info(LOG_ID, "Top eight thread names:\n%s\n%s\n%s\n%s\n%s\n%s\n%s\n%s", 
							n.get(0), n.get(1), n.get(2), n.get(3), n.get(4), n.get(5), n.get(6), n.get(7));
					
				} catch ( Exception | Error ex ) {
					Log.error(LOG_ID, ex);
				}
				
			}
			
		}
		
	}
	
	
	/**
	 * Writes a plain-text status report and closes the connection; nothing is read from the
	 * client. Its figures come from fields other threads update: the memory monitor's last pass
	 * (up to 20 minutes old), the Mongo monitor's last timings and monitorUnitsConnected's counts
	 * (both roughly ten seconds old).
	 */
	private static void handleDiagnosticConnection(ConnectionManagerConnection c) {
		
		try {
		
			final PrintWriter out = new PrintWriter(c.getOutputStream());
			
			long now = System.nanoTime();
			out.println("SolarNetServer");
			out.printf("Time since start: %s\n", Utilities.formatElapsedTime(now - serverStartTime));
			out.printf("Time answering queries: %s\n", Utilities.formatElapsedTime(now - serverAnswerQueriesStartTime));
			out.printf("Thread Count: %d\n", periodicMemoryMonitor.activeThreadCount);
			// Bytes divided by 2^30 give gibibytes; the nanosecond benchmarks below are divided by
			// 10^6 for milliseconds.
			out.printf("Available Heap: %.2fG\n", periodicMemoryMonitor.freeMemoryInHeap / (double)(1 << 30));
			out.printf("Active MB Connectors: %d\n", MessageBoard.countRunningConnectors());
			out.printf("Mongo Query Time: %.2fms\n", mongoQueryMonitorExecutionBenchmark / 1000000.0);
			out.printf("Mongo Save Time: %.2fms\n", mongoWriteMonitorExecutionBenchmark / 1000000.0);
			out.printf("Leader: %s\n", solarnetCollaborator.leader != null ? solarnetCollaborator.leader.hostname : "[null]");
			out.printf("Assigned Units: %d\n", unitCountMaster);
			out.printf("Active Assigned Units: %d\n", unitCountActive);
			out.printf("Connected Assigned Units: %d\n", unitCountConnected);
			
			out.flush();
			
		} finally {
			
			c.close();
			
		}
		
	}
	
	
	/**
	 * Empties the UnitReportMessage collection in the interchange datastore, then has every loaded
	 * asset write its report again. Between the two steps, readers see the collection empty or
	 * partly filled.
	 */
	public static void regenerateInterchangeUnitReports() {
		
		Log.info(LOG_ID, "Regenerating interchange reports");
		
		
		SolarTrakMonitor.interchangeMorphiaDS.delete(SolarTrakMonitor.interchangeMorphiaDS.createQuery(UnitReportMessage.class));
		
		for( Asset a : units.values() ) {
			
			a.updateInterchangeReport();
			
		}
		
		
		Log.info(LOG_ID, "    finished regenerating interchange reports.");
		
	}



	/**
	 * Closes the shared manager that holds every listener opened in initServer.
	 */
	public static void stopAcceptingConnections() {
		
		connectionManager.close();
		
	}
	
	
	/**
	 * Returns whichever client makeDatabaseConnection set last; after a reconnect, an earlier
	 * reference points to a closed client.
	 */
	public static Mongo getMongo() {
		return mongo;
	}
	
	
	public static MongoDatabase getMongoDB() {
		return mongoDB;
	}
	
	
	public static Datastore getMorphiaDS() {
		return morphiaDS;
	}


	/**
	 * Every ten seconds, saves a record keyed by this host name and reads it back from the
	 * primary, recording both times. A MongoException in that probe rebuilds the connection
	 * through makeDatabaseConnection. A MongoException during the rebuild itself is caught by the
	 * outer handler, and the probe runs again after the sleep.
	 */
	public static void monitorMongoConnection() {
		
		final String LOG_ID = "MongoMonitor";
		
		while(true) {
			
			try {

				try {
			
					MongoConnectionMonitor m = new MongoConnectionMonitor();
					m.id = solarnetCollaborator.myHostname;
					m.timestamp = System.currentTimeMillis();
					
					long save_time = System.nanoTime();
					getMorphiaDS().save(m);
					
					long query_compilation_time = System.nanoTime();
					Query<MongoConnectionMonitor> query = getMorphiaDS().createQuery(MongoConnectionMonitor.class);
					query.useReadPreference(ReadPreference.primary());
					query.filter("_id =", m.id);
					
					long query_start_time = System.nanoTime();
					m = query.get();
					
					long query_finish_time = System.nanoTime();
					
					Log.info(LOG_ID, "Save took %1.3fms Query took %1.3fms (%1.3fms, %1.3fms)",
							(query_compilation_time - save_time) / 1000000.0,
							(query_finish_time - query_compilation_time) / 1000000.0,
							(query_start_time - query_compilation_time) / 1000000.0,
							(query_finish_time - query_start_time) / 1000000.0);
					
					// The write figure runs from before save to after query building, so it
					// includes creating the query; the read figure covers only query.get. Example:
					// save 3 ms, build 0.1 ms and get 2 ms give a write figure of 3.1 ms and a
					// read figure of 2 ms.
					mongoWriteMonitorExecutionBenchmark = (query_start_time - save_time);
					mongoQueryMonitorExecutionBenchmark = (query_finish_time - query_start_time);
					
				} catch ( MongoException ex ) {
					
					Log.info(LOG_ID, "Encountered a mongo error.");
					Log.error(LOG_ID,ex);
					
					Log.info(LOG_ID, "Reinitializing mongo.");
					
					makeDatabaseConnection();
					
				}
				
				
			} catch ( MongoException ex ) {
				
				Log.error(LOG_ID, "Encountered a mongo exception while trying to recover mongo: ", ex);
				
			} catch ( Exception | Error ex ) {
				
				Log.error(LOG_ID, "Encountered a non-mongo error in the mongo monitoring thread: ", ex);
				
			}
				
			Utilities.sleep(10000);
				
		}
		
	}
	
	
	/**
	 * One document per server, because the ID is the host name and each save overwrites it;
	 * noClassnameStored keeps the class name out of the document.
	 */
	@Entity(noClassnameStored = true)
	public static final class MongoConnectionMonitor {
		@Id String id;
		long timestamp;
	}
	
	
	/**
	 * Every ten seconds, counts assets in nested tiers: master, then master and active, then
	 * master, active and connected, so the three figures never increase from one tier to the next.
	 * Example: 10 master units, 7 of them active and 5 of those connected give 10, 7 and 5; an
	 * active unit that is not master counts nowhere.
	 */
	private static void monitorUnitsConnected() {
			
		final String LOG_ID = "UnitsConnectedMonitor";
		
		while(true) {
			
			try {
				
				Utilities.sleep(10000L);
				
				final ArrayList<Asset> assets;
				
				synchronized( units ) {	
					assets = new ArrayList<>(units.values());
				}
				
				int active = 0;
				int master = 0;
				int connected = 0;
				
				for( Asset a : assets ) {
					
					if( a.isMaster() ) {
						
						master++;
						
						if( a.isActive() ) {
							
							active++;
							
							if( a.isConnected() ) {
								
								connected++;
								
							}
							
						}
						
					}
					
				}
				
				// Assigned only after the full count, so no field ever holds a partly counted
				// figure, although a reader can see a mix of old and new fields between these
				// three writes.
				unitCountMaster = master;
				unitCountActive = active;
				unitCountConnected = connected;
				
			} catch ( Exception | Error ex ) {
				
				Log.error(LOG_ID, ex);
				
			}
			
		}
		
	}

	
	
	/**
	 * Throws before any lookup if the string is not a valid ObjectId hex string.
	 */
	public static UserAccount findUserAccount(String accountID) {
		return findUserAccount(new ObjectId(accountID));
	}
	
	
	/**
	 * Attaches the in-memory Organization to the loaded account. An account whose organizationID
	 * matches nothing is logged and still returned, without an organization set.
	 */
	public static UserAccount findUserAccount(ObjectId accountID) {
		
		UserAccount acct = UserAccount.getAccount(accountID);
		
		if( acct == null ) return null;
		
		Organization org = organizations.get(acct.organizationID);

		if( org != null ) {
			acct.setOrganization(org);
		} else {
			Log.error(LOG_ID, "The user account %s has an organizationID (%s) which does not correspond to an organization.", acct, acct.organizationID);
		}

		return acct;
	}


	/**
	 * Searches only active MessageBoardInfo records with a matching address, reading from the
	 * nearest member, and maps each hit to the runtime asset by ID. A single match returns
	 * units.get directly, which is null without a log when that unit is not loaded. Several
	 * matches return the first one the query gives, and no match, or a first match not loaded,
	 * logs an error and returns null.
	 */
	public static Asset findUnitByAddress(String host) {
		Asset ret = null;

		// FIXME: we'll eventually need to query other sources than message boards
		Query<MessageBoardInfo> query = getMorphiaDS().createQuery(MessageBoardInfo.class);
		query.filter("address =", host);
		query.filter("active =", true);
		query.useReadPreference(ReadPreference.nearest());

		List<MessageBoardInfo> results = query.asList();
		if ( results.size() == 1 ) {
			return units.get(results.get(0).id.toString());
		} else if ( results.size() > 1 ) {
			ret = units.get(results.get(0).id.toString());
			Log.info("SolarNet", "There are %d units matching address %s, going with %s", results.size(), host, ret != null ? ret.getLoggingID() : null);
		}

		if ( ret == null ) {
			Log.error("SolarNet", "There is no unit with address %s", host);
		}

		return ret;
	}

	
	public static int getUnitCount() {
		int size;

		synchronized (units) {
			size = units.size();
		}

		return size;
	}

	
	/**
	 * A copy taken under the lock, so callers iterate without holding it.
	 */
	public static ArrayList<Asset> getUnits() {
		
		ArrayList<Asset> list;
		
		synchronized( units ) {	
			list = new ArrayList<>(units.values());
		}
		
		return list;
		
	}


	public static ConnectionManager getConnectionManager() {
		return connectionManager;
	}
	
	
	/**
	 * Each pass sleeps until 02:37 on the next calendar day, then asks every loaded asset to reap
	 * its global notifications, with each asset's failure caught separately. Example: starting at
	 * 23:50 on the 4th sleeps until 02:37 on the 5th, while starting at 01:00 on the 5th sleeps
	 * until 02:37 on the 6th, because a day is always added.
	 */
	public static void globalNotificationsReaperLoop() {
		
		while(true) {
			
			try {
			
				Calendar c = Calendar.getInstance();
				c.get(Calendar.HOUR_OF_DAY);
				c.add(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.HOUR_OF_DAY, 2); // 2am, the time matters little
				c.set(Calendar.MINUTE, 37);
				
				Utilities.sleep(c.getTimeInMillis() - System.currentTimeMillis());

				// Take a break if we're hammering mongo
				if( mongoQueryMonitorExecutionBenchmark > 1000000L ) {
					// continue goes straight to computing the next day's target, so a skipped
					// night waits a full day before the next attempt.
					continue;
				}
				
				Log.info(LOG_ID, "Reaping all units global notifications");

				for( Asset unit : units.values() ) {
					
					try {

						unit.reapGlobalNotifications();
						
					} catch ( Exception | Error ex ) {
						
						Log.error(LOG_ID, "error reaping notifications on " + unit.getLoggingID() + ": ", ex);
						
					}
					
				}
				
				Log.info(LOG_ID, "Global notifications reaping completed.");
				
			} catch ( Exception | Error ex ) {
				
				Log.error(LOG_ID, ex);
				
			}
			
		}
		
	}
	
	/**
	 * Builds and installs the JVM-wide default TLS context, with key managers from the server
	 * keystore and a trust manager that accepts a server chain when either the platform's default
	 * trust store or the local truststore.ts accepts it. Client chains are checked against the
	 * default store only. Any failure is logged and the process exits with status -1, so startup
	 * never proceeds without this context.
	 */
	private static void setupTrustStore() {
		try
		{
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			
			try ( FileInputStream is = new FileInputStream("solarnet_server_keystore.jks") ) {
				ks.load(is, FileUtils.slurp("solarnet_server_keystore.password").toCharArray());
			} 

			kmf.init(ks, FileUtils.slurp("solarnet_server_keystore.password").toCharArray());
			KeyManager[] key_managers = kmf.getKeyManagers();
		
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    // init with a null KeyStore yields the platform's default trust anchors.
		    tmf.init((KeyStore) null);

	        X509TrustManager defaultTM = null;
	        for (TrustManager tm : tmf.getTrustManagers()) {
	            if (tm instanceof X509TrustManager) {
	            	defaultTM = (X509TrustManager)tm;
	                break;
	            }
	        }

	        KeyStore myTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());

			try ( FileInputStream myKeyStream = new FileInputStream("truststore.ts") ) {
				myTrustStore.load(myKeyStream, FileUtils.slurp("truststore.password").toCharArray());
			}
	        
	        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		    tmf.init(myTrustStore);

	        X509TrustManager myTM = null;
	        for (TrustManager tm : tmf.getTrustManagers()) {
	            if (tm instanceof X509TrustManager) {
	            	myTM = (X509TrustManager)tm;
	                break;
	            }
	        }

	        X509TrustManager finalDefaultTrustManager = defaultTM;
	        X509TrustManager finalMyTrustManager = myTM;
	        
	        // Accepts server certificates trusted by either the default or our own trust store
	        X509TrustManager customTrustManager = new X509TrustManager()
	        {
	        	@Override
	        	public X509Certificate[] getAcceptedIssuers() {
	        		return finalDefaultTrustManager.getAcceptedIssuers();
	        	}

				// The default manager is tried first. Only its CertificateException falls through
				// to the local store, whose own exception then propagates and rejects the chain.
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						finalDefaultTrustManager.checkServerTrusted(chain, authType);
					} catch( CertificateException e ) {
						finalMyTrustManager.checkServerTrusted(chain, authType);
					}
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					finalDefaultTrustManager.checkClientTrusted(chain, authType);
				}

	        };
	        
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(key_managers, new TrustManager[]{  customTrustManager }, null);

		    // setDefault changes what SSLContext.getDefault returns for the rest of the process.
		    SSLContext.setDefault( sslContext );
    
		} catch ( Exception | Error ex ) {
			Log.error(LOG_ID, ex);
			System.exit(-1);
		}	
	}
}
