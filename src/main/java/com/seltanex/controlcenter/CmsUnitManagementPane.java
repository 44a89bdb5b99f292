package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.events.RadarSource;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.STUPackage;
import com.seltanex.formats.ScheduleBundle;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDigestPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.FileUtils;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.ProgressListener;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;
import com.seltanex.util.Utilities;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager {

	private class ControlHandler extends ControlPacketHandler {}

	private final static String LOG_ID = "CMS";

	private final static String QP_LIBRARY = "QuickPicks";

	private JPanel rootPane;

    private JPanel mousePane;

    private JPanel scrollPanel;
    private TransparentLabel glassPane;
	
    private ControlProtocol controlProtocol;
	private DisplayDriverProtocol displayDriver;
	private SecureProtocol secureProtocol;
	public LibrarianProtocol librarian;
    private SchedulerProtocol scheduler;
    private SourceProtocol sourceDaemon;	
    private SourceProtocol oldSourceDaemon;
    private InfoProtocol infoDaemon;
    // The other set of the daemons' protocols: the secure session's channels while a non-secure
    // connection is in use, the daemons' own protocols while the session is (swapProtocols).
    private DisplayDriverProtocol otherDisplayDriver;
    private LibrarianProtocol otherLibrarian;
    private SchedulerProtocol otherScheduler;
    private SourceProtocol otherSourceDaemon;
    private InfoProtocol otherInfoDaemon;
    private SolarNetControlProtocol solarnetControlProtocol;
    
    private ControlPacketHandler controlPacketHandler = new ControlHandler();
	
	private DisplayFontManager fontManager;
	
	private JLabel displayPanelLabel;
	private JComponent displayPanelContainer;

	private JList activeLibraryList;
	private DefaultListModel activeLibraryListModel;

	/**
	 * Starts empty rather than null so it can be compared and shown without null checks.
	 */
	private String currentSequence = "";
	private Sequence currentMessage = null;
	private BufferJPanel boardDisplayPanel = null;
    private BufferJPanel previewPanel = null;
	private SequenceRenderer sequenceRenderer = null;
	private SequenceRenderer previewRenderer = null;

	private Map<String, Sequence> activeLibrarySequences;
	
	private ArrayList<String> quickPicks = new ArrayList<String>();

	private MonthCalendar scheduleCalendar;
	private LinkedList<MonthCalendar> laterMonthCalendars = new LinkedList<MonthCalendar>();
	private LinkedList<MonthCalendar> earlierMonthCalendars = new LinkedList<MonthCalendar>();
	private Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
	private Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();

	private JPanel calendarPanel;
	private CardLayout calendarLayout;
    private JLabel calendarHeading;

    private DataSourcesListModel dataSourcesListModel;


	private ScheduleEditorFrame timeBasedScheduleEditor;
    private ScheduleEditorFrame dataBasedScheduleEditor;

	private JLabel statusLabel;
	private JLabel voltageLabel;
	private JLabel photoLabel;
	private JLabel photoLimitLabel;
	private JLabel timeLabel;
    private JLabel softwareVersionLabel;
    private JLabel uptimeLabel;
    private JLabel currentRuntimeLabel;
    private JLabel lifetimeRuntimeLabel;
	private JLabel sizeLabel;
	private JLabel fpsLabel;
	private JLabel nowPlayingLabel;
	private JLabel defaultSequenceLabel;
	private JLabel runtimeLabel;
	private JLabel temperatureLabel;
	private JLabel refreshedLabel;
	private JLabel compassLabel;
	private JLabel gpsLabel;
	private TransparentLabel reconnectLabel;

	private JProgressBar progressBar;

	private JLabel connectionStatusLabel;

	private JLabel encryptedStatusLabel;

	private JButton clearOverrideButton;

	private String signStatusFlashingBeaconText = "";
	private String signStatusPixelFailureText = "";

	private String runtimeGraphLink = null;
	
	private HistoricalPowerGraphDialog historicalPowerGraphDialog;

	private Timer displayRefreshTimer;

	/**
	 * Volatile fields in this block are written and read from more than one thread, such as the
	 * connection thread, the Runner and the Swing event thread.
	 */
	private volatile int signStatusCode = 0;
    
    private volatile boolean allowMouseClicks = false;
    
	private volatile String progressLabel = null;
	/**
	 * -1 marks that no progress is currently being reported.
	 */
	private volatile int progressMax = -1;
	private volatile int progressValue = -1;

    private boolean gpsLabelCanClick = false;
	private boolean runtimeLabelCanClick = false;
    private boolean canUpgradeFPGA = false;
	private boolean pixelFailureDataAvailable = false;
	
	/**
	 * Translated once per pane instance.
	 */
	private String PROGRESS_INITIATING = TR.get("Receiving initial information...");
	
	private MappedActionQueue itemInsertionQueue = new MappedActionQueue();
	private MappedActionQueue insertionActions = new MappedActionQueue();
	private DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();
	public MappedActionQueue configurationVariableQueue = new MappedActionQueue();
	/**
	 * Built with false, unlike the other queues, so its behaviour differs from them.
	 */
	public MappedActionQueue perpetualConfigurationVariableQueue = new MappedActionQueue(false);
	public MappedActionQueue downloadedFiles = new MappedActionQueue();
    public MappedActionQueue commandResultsQueue = new MappedActionQueue();
    
    public ArrayList<Runnable> fetchRadarQueue = new ArrayList<Runnable>();
    
    public MappedActionQueue expectingMD5s = new MappedActionQueue();
    public MappedActionQueue expectingFileSize = new MappedActionQueue();
    
    
    /**
     * One background thread per pane that runs queued tasks in order, off the Swing event thread.
     */
    private Runner runner = new Runner();
    
    private Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();

	MessageBoardCommunicator communicator;
	
	public final UnitData unitData;

	private ConnectionManager connectionManager;
	private ConnectionClass connections;
	private String connectionAddress;
	/**
	 * Separate monitor objects so disconnect handling and inactivity handling do not block each
	 * other.
	 */
	private Object disconnectLock = new Object();
    private Object inactivityLock = new Object();
    private int secondsToWaitBeforeReconnect = 0;
	private volatile boolean currentlyConnected = false;
	private volatile long linkQualitySequenceRequestTime = 0;
	

	public final String unitName;
	public String softwareVersion = "";
	
	public String provisionName = "";
	private String provisionType = null;
	private String provisionVersion = null;

	public int boardWidth;
	public int boardHeight;
	private int hardwareFrameDelay;
	private String defaultSequence = "";
	private String overrideMessage = "";
	/**
	 * -1 means the photocell limits have not been received yet.
	 */
	private int photocellMin = -1;
	private int photocellMax = -1;
	private volatile String activeLibraryName = null;
	
	public String intensityCurveName = "Solar Powered";
	/**
	 * Sixteen ascending values paired with the name in intensityCurveName; replacing the array
	 * should keep the two consistent.
	 */
	public int[] intensityCurve = new int[]{11, 15, 16, 19, 25, 38, 61, 95, 140, 194, 256, 328, 411, 515, 656, 860};

	public boolean haveNtcip = false;
	public String ntcipControl = "";
	public boolean ntcipEnabled = false;
    public boolean ntcipOn = false;
    public boolean ntcipActive = false;
	
	public boolean radarIsConfigurable = false;
	public String radarUnits = "";
	
    public String moduleType;
    public int rowCount = 3;
    public int modulesPerRow = 8;
	
	public HashMap<String, String> configurationVariables = new HashMap<String, String>();
	private HashMap<String, String> defaultConfigurationValues = new HashMap<String, String>();
	
	public final SpecialEffects specialEffects = new SpecialEffects();
	
	private String unitSerialNumber = "";
	private String unitSecret = "";
	
	/**
	 * -1 means no photocell reading has been received yet.
	 */
	private int photocellReading = -1;
	
	private volatile InfoEmsCurrentDataPacket currentEmsData = null;
	HistoricalEmsDataCache historicalEmsDataCache;
	
	public volatile boolean emsDataAvailable = false;


	private boolean cachedFontListIsValid = false;
	private boolean cachedFontsAreValid = false;
	/**
	 * Together these two counters track font download progress; fontsGotten runs from 0 up to
	 * fontsToGet.
	 */
	private volatile int fontsToGet = 0;
	private volatile int fontsGotten = 0;
	private byte[] fontCacheDigest = null;
	private boolean usingApplicationFontManager = false;
	private volatile boolean sendingFontListToUnit = false;
	
	private boolean resetInProgress = false;
	private int resetProgress = 0;
	private volatile boolean resetSchedules = false;
	private volatile boolean resetMessageLibrary = false;
	private volatile boolean resetQuickPicks = false;
	private volatile boolean resetSettings = false;

	
	/**
	 * Both maps are keyed by data source name.
	 */
	private HashMap<String, Integer> dataSourceSubscriptions = new HashMap<String, Integer>();
	private HashMap<String, Integer> dataSourceSubscriptionIDs = new HashMap<String, Integer>();
	/** The latest text data of each source, for a user that subscribes to a source already subscribed to. */
	private final Map<String, EventsTextDataPacket> latestTextData = new ConcurrentHashMap<String, EventsTextDataPacket>();
	
	public ControlCenter controlCenter; 
	
	private final String commPort;
	private final String commSpeed;
	
	private final boolean useDisconnectTimer;
	
	private long lastMouseAction = 0;
	private volatile boolean noRecentMouseActivity = false;

	/**
	 * Holds up to four radar file payloads, one per slot.
	 */
	private byte[][] radarFileData = new byte[4][];
	
	private File radarSaveFile = null;
	
	private String[] fetchedRadarFiles = null;

	private volatile int upgradeInfoProgress = 0;
	
	/**
	 * Month names are translated once when the pane is built; index 0 is January.
	 */
	private final String[] MONTHS = {TR.get("January"), TR.get("February"), TR.get("March"), TR.get("April"), TR.get("May"), TR.get("June"), TR.get("July"),  TR.get("August"), TR.get("September"), TR.get("October"), TR.get("November"),TR.get("December")};
	

	/**
	 * 15 * 60,000 = 900,000.
	 */
	private long inactivityTime = 15 * 60_000;
		
	/**
	 * Makes a new CmsUnitManagementPane for the indicated unit.
	 */
	public CmsUnitManagementPane(ControlCenter center, UnitData unitData, String commPort, String commSpeed, boolean disconnect) {
		controlCenter = center;

		this.unitData = unitData;

		this.commPort = commPort;
		this.commSpeed = commSpeed;

		// The disconnect timer is never used when App.hasThePower is set, whatever the caller
		// passes.
		this.useDisconnectTimer = disconnect && ! App.hasThePower ;

		unitName = unitData.id;

		Log.info(LOG_ID, "opened a new CmsUnitManagementPane for %s", unitName);

		canUpgradeFPGA = unitData.properties.get("Can Upgrade FPGA", false);;

		// The unit's stored setting wins; without one the default depends on the
		// SolartechVsAgile.solartech build flag.
		configurationVariables.put("Scrolling Enabled", unitData.properties.get("Scrolling Enabled", SolartechVsAgile.solartech ? "false" : "true"));

		final String fontDir = unitData.unitDataDirectory+"fonts"+File.separator;
		File fontDirFile = new File(fontDir);
		if(fontDirFile.exists()) {
			try {
				// A directory without fontList.txt falls back to the application's fonts even
				// though the directory exists.
				if(new File(fontDir+"fontList.txt").exists()) {
					fontManager = new DisplayFontManager(fontDir);
				} else {
					fontManager = new DisplayFontManager();
				}
				// A font directory that loads with errors is abandoned: the stored fonts.md5 is
				// removed so the cached fonts no longer count as matching, and the application's
				// built-in fonts are used instead.
				if(fontManager.errorOccurredWhileLoading) {
					File f = new File(unitData.unitDataDirectory+"fonts.md5");
					f.delete();
					fontDirFile.mkdirs();
					usingApplicationFontManager = true;
					fontManager = new DisplayFontManager();
				}
			} catch(Exception ex) {
				Log.error(LOG_ID, ex);
				fontManager = null;
			}
		}
		
		// Reached when there is no font directory yet or loading it threw; the directory is
		// created and, when the resource exists, dynamic_layout_fonts.txt is copied from the JAR
		// before the built-in font manager is used.
		if(fontManager == null) {// Load fonts from the application JAR file
			try {
				fontDirFile.mkdirs();
				InputStream in = this.getClass().getClassLoader().getResourceAsStream("fonts/dynamic_layout_fonts.txt");
				if(in != null) {
					try {
						FileUtils.writeFile(fontDir+"dynamic_layout_fonts.txt", in);
						in.close();
					} catch (IOException ex) {
						Log.error(LOG_ID, ex);
					}
				}
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
			}
			
			usingApplicationFontManager = true;
			fontManager = new DisplayFontManager();
		}
		
		// A cache that fails to open is only logged, leaving historicalEmsDataCache null, so users
		// of it must allow for that.
		try {
			historicalEmsDataCache = new HistoricalEmsDataCache(new File(unitData.unitDataDirectory + File.separator + "ems_data_cache.dat"));
		} catch(Exception ex) {
			Log.error(LOG_ID, ex);
		}

		// Both threads start last, after fonts and the cache are set up.
		runner.start();
		
		connections = new ConnectionClass();
		connections.start();
	}
	
	/**
	 * Thread that owns this pane's connection to the unit and is started at the end of the
	 * constructor.
	 */
	private class ConnectionClass extends Thread {
		
		private volatile boolean running = true;
		private ConnectionTimer connectionTimer = new ConnectionTimer();
		byte[] comm_secret;
		
		final boolean debugConnection = false;
        public void run()
        {
            boolean firstTime = true;
            
            // The connection timer is started once per thread. It is stopped only after a
            // successful setup; a failed pass does not stop it.
            connectionTimer.start();

            createGuiComponents();

            while(running)
            {
                try
                {
                    allowMouseClicks = false;
                    settingRadarConfig = false;

                    Log.info("COMM", "About to try to make the connection.");
                    if(unitData.solarnetID != null)
                    {
                        makeSolarNetConnection();
                    }
                    else
                    {
                        if(makeConnection(null))
                        {
                            Log.info("COMM", "Connected successfully.");
                            unitData.properties.put("Connection Type Failures", 0);
                        }
                        else if(unitData.systemUnit || !running)
                        {
                            // System units never try alternative connection types, nor does a
                            // pane closed while it waited to connect.
                            throw new IOException(TR.get("Unable to connect to the unit."));
                        }
                        else
                        {
                            Log.info("COMM", "Connection was unsuccessful with %s, trying alternatives.", unitData.connectionType);

                            // A "secure" unit falls back to inet, then tcp/mux; "secure/modem"
                            // falls back to modem; any other type has no alternative and fails at
                            // once.
                            String default_type = unitData.connectionType;
                            String new_type = null;
                            if("secure".equals(default_type))
                            {
                                if(makeConnection("inet"))
                                {
                                    Log.info("CMS","Connected successfully with inet");
                                    // The failure count is kept across connections in the unit
                                    // properties. On the third successful fallback in a row (for
                                    // example counts 1, 2, 3), the fallback type becomes the
                                    // unit's stored connection type and the count restarts at 0. A
                                    // direct success also resets it to 0.
                                    if(unitData.properties.increment("Connection Type Failures") >= 3)
                                    {
                                        new_type = "inet";
                                        Log.info("CMS","Failed 3 times with " + default_type + ", switching to " + new_type);
                                        unitData.properties.put("Connection Type Failures",0);
                                    }
                                }
                                else if(makeConnection("tcp/mux"))
                                {
                                    Log.info("CMS", "Connected successfully with tcp/mux");
                                    if(unitData.properties.increment("Connection Type Failures") >= 3)
                                    {
                                        new_type = "tcp/mux";
                                        Log.info("CMS","Failed 3 times with " + default_type + ", switching to " + new_type);
                                        unitData.properties.put("Connection Type Failures",0);
                                    }
                                }
                                else
                                {
                                    throw new IOException(TR.get("Unable to connect to the unit."));
                                }
                            }
                            else if("secure/modem".equals(default_type))
                            {
                                if(makeConnection("modem"))
                                {
                                    if(unitData.properties.increment("Connection Type Failures") >= 3)
                                    {
                                        new_type = "modem";
                                        Log.info("CMS","Failed 3 times with " + default_type + ", switching to " + new_type);
                                        unitData.properties.put("Connection Type Failures",0);
                                    }   
                                }
                                else
                                {
                                    throw new IOException(TR.get("Unable to connect to the unit."));
                                }
                            }
                            else
                            {
                                throw new IOException(TR.get("Unable to connect to the unit."));
                            }

                            // Only a switch of type is saved; a fallback below the threshold
                            // leaves the stored type unchanged.
                            if(new_type != null)
                            {
                                unitData.connectionType = new_type;
                                unitData.storeData();
                            }
                        }
                    }

                    // The font manager is created here only for info protocol below 2. With
                    // protocol 2 or newer, fontManager keeps whatever value it already had, and
                    // the unit's fonts digest is requested further down.
                    if(infoDaemon.getProtocolVersion() < 2)
                    {
                        if("International".equals(unitData.fontset))  //Enable Unicode Font manager
                            fontManager = new DisplayFontManager(null, "international_fontList.txt");
                        else
                            fontManager = new DisplayFontManager();   /* Enable the FontManager for drawing. */
                    }

                    Log.info("COMM","got the font manager.");
                    showConnectingStatus("Requesting initial information...");

                    // The progress total depends on how many initial replies the protocol version
                    // will bring: 14 for version 1 or newer, 8 otherwise.
                    if(infoDaemon.getProtocolVersion() >= 1)
                    {
                        initializeProgressDisplay(PROGRESS_INITIATING, 14);
                    }
                    else
                    {
                        initializeProgressDisplay(PROGRESS_INITIATING, 8);
                    }
                    
                    // A new map on every reconnect, so library sequences from an earlier session
                    // are dropped before the active library is queried again.
                    activeLibrarySequences = new HashMap<String,Sequence>();
           
                    // Capabilities are queried only on the first connection; reconnects ask just
                    // for the current sequence, since the board setup from the first pass is kept.
                    if(firstTime)
                    {
                        displayDriver.queryCapabilities();
                    }
                    else
                        displayDriver.querySequence();

                    Log.info("COMM","Requested the initial capabilities.");

                    /* Now it is time to synchronize with the library */
                    librarian.queryActiveLibrary();

                    librarian.requestItemList();
                    librarian.requestLibraryItemList("QuickPicks");

                    /* Start Getting initial data */
                    infoDaemon.getPhotocellLimits();
                    Log.info("COMM","requested the photocell limits.");

                    if(infoDaemon.getProtocolVersion() >= 1)
                    {            
                        infoDaemon.requestConfiguration("Software Version");
                        infoDaemon.requestConfiguration("Uptime");
                        infoDaemon.requestConfiguration("Current Runtime");
                        infoDaemon.requestConfiguration("Lifetime Runtime");
                        infoDaemon.requestConfiguration("Web Interface Username");
                        infoDaemon.requestConfiguration("Web Interface Password");
                        infoDaemon.requestConfiguration("Intensity Curve Name");
                        infoDaemon.requestConfiguration("Intensity Curve");
                    
                        if(infoDaemon.getProtocolVersion() >= 2)
                        {            
                            infoDaemon.requestFontsDigest();
                            if(SolartechVsAgile.agility) infoDaemon.requestConfiguration("Frames Per Second");
                            infoDaemon.requestConfiguration("Projected Runtime");
                            infoDaemon.requestConfiguration("Battery Voltage");
                            infoDaemon.requestConfiguration("Temperature");
                            infoDaemon.requestConfiguration("Radar Gun Is Configurable");
                            infoDaemon.requestConfiguration("Radar Gun Units");
                            infoDaemon.requestConfiguration("NTCIP Interface Control");
                            infoDaemon.requestConfiguration("NTCIP Interface Status");
                            infoDaemon.requestConfiguration("Module Row Count");
                            infoDaemon.requestConfiguration("Modules Per Row");
                            infoDaemon.requestConfiguration("Module Type");
                            infoDaemon.requestConfiguration("Raw Photocell Reading");
                            infoDaemon.requestConfiguration("GPS Data");
                            infoDaemon.requestConfiguration("Compass Reading");
                            infoDaemon.requestConfiguration("Power Saving Mode");
                            infoDaemon.requestConfiguration("Adaptive Blanking Level");
                            infoDaemon.requestConfiguration("Current Photocell Limits");
                            infoDaemon.requestConfiguration("Flashing Beacons");
                            infoDaemon.requestConfiguration("Flashing Beacons Control");
                            infoDaemon.requestConfiguration("Power Source");
                            infoDaemon.requestConfiguration("Provisioning Type");
                            infoDaemon.requestConfiguration("Provisioning Version");
                            infoDaemon.requestConfiguration("Can Upgrade FPGA");    
                            infoDaemon.requestConfiguration("EMS Data Available");
                            infoDaemon.requestConfiguration("Display Intensity Override");
                            infoDaemon.requestConfiguration("Scrolling Enabled");
                            infoDaemon.requestConfiguration("Pixel Failure Data Available");
                            infoDaemon.requestConfiguration("Modules Can Do Pixel Failure Detection");
                            infoDaemon.requestConfiguration("Incremental Pixel Failure Detection Mode");
                            // For version 2, configuration notification is requested twice, here
                            // and again just below; both calls pass true.
                            infoDaemon.requestConfigurationNotification(true);
                        }
                        else
                        {
                            runtimeLabel.setText(TR.get("Estimated Runtime: unavailable."));
                        }
                        
                        infoDaemon.requestConfigurationNotification(true);
                        
                    }
                    else
                    {
                        softwareVersionLabel.setText(TR.get("Software Version: unavailable."));
                        uptimeLabel.setText(TR.get("Up-Time: unavailable."));
                        currentRuntimeLabel.setText(TR.get("Current Run-Time: unavailable."));
                        lifetimeRuntimeLabel.setText(TR.get("Lifetime Run-Time: unavailable."));
                    }
                    Log.info("COMM","requested the config variable.");

                    infoDaemon.getTime();

                    // Battery voltage and photocell subscriptions apply only below source protocol
                    // 8. Version 1 to 7 subscribes through sourceDaemon; version 0 uses
                    // oldSourceDaemon to filter and request the values once.
                    if(sourceDaemon.getProtocolVersion() < 8)
                    {
						if(sourceDaemon.getProtocolVersion() >= 1)
						{
							sourceDaemon.subscribeEvent("BatteryVoltage", 0, 10);
							sourceDaemon.subscribeEvent("PhotoCell", 0, 10);
						}
						else
						{
							oldSourceDaemon.filterEvent("BatteryVoltage");
							oldSourceDaemon.filterEvent("PhotoCell");

							oldSourceDaemon.requestData("BatteryVoltage");
							oldSourceDaemon.requestData("PhotoCell");
						}
						
					}

                    scheduler.requestScheduleList();
                    if(scheduler.getProtocolVersion() >= 2)
                    {
                        scheduler.requestDefaultSequence();
                        scheduler.requestOverrideSequence(); // Check if some sequence was already being displayed on board.
                    }
                    else
                    {
                        defaultSequenceLabel.setText(TR.get("Default Message: unavailable."));
                    }

                    dataSourcesListModel = new DataSourcesListModel(sourceDaemon);

                    // secureProtocol is only set on secure links, so packet sending is enabled
                    // only when it exists.
                    if(secureProtocol != null)
                    {
                        secureProtocol.enablePacketSending(true);
                    }

                    // A short pause before the link test, so the initial requests are sent before
                    // the timing starts.
                    try{Thread.sleep(750);}catch(InterruptedException ie){}

                    // Fetch the _blank sequence to do link testing with.
                    try
                    {
                        // The time is recorded before the request, so the round trip for the
                        // "_blank" item can be measured when the reply comes. A failed request
                        // marks link quality as an error, but the connection is kept.
                        linkQualitySequenceRequestTime = System.currentTimeMillis();                                     
                        librarian.requestItem("_blank");
                    }
                    catch(IOException ioe_lf)
                    {
                        connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
                    }

                    connectionTimer.stopTimer();
                    
                    // Chooser, library pane and refresh-timer wiring is done once per pane;
                    // reconnects reuse it. displayRefreshTimer exists only after the first
                    // successful pass.
                    if(firstTime)
                    {
                        lastMouseAction = System.currentTimeMillis();
                        
                        SequenceChooser.setLibrarian(librarian, unitName);
                        SequenceChooser.setMediaFetcher(unitName, CmsUnitManagementPane.this);
                        SequenceChooser.setUnitFontManager(unitName, fontManager);
                        SequenceChooser.setUnitOperatingEnvironment(unitName, CmsUnitManagementPane.this);
                        

                        if(!ControlCenter.COMMAND_CENTER)
                        {
                            controlCenter.libraryPane.setLibrarian(librarian, unitName);
                            controlCenter.libraryPane.setMediaFetcher(unitName, CmsUnitManagementPane.this);
                            controlCenter.libraryPane.setDimensions(unitName, "panel 0", boardWidth, boardHeight);
                            controlCenter.libraryPane.setUnitFontManager(unitName, fontManager);
                            controlCenter.libraryPane.setUnitOperatingEnvironment(unitName,CmsUnitManagementPane.this);
                        }
                        
                        // Refreshes every 5 seconds, with the first refresh after 1 second.
                        displayRefreshTimer = new Timer(5000, CmsUnitManagementPane.this);
                        displayRefreshTimer.setInitialDelay(1000);
                    }

                    lastMouseAction = System.currentTimeMillis();
                    Log.info("COMM","Set up the refresh timer.");

                    updateInfoTimeStampLabel();

                    firstTime = false;
                    
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            glassPane.setVisible(false);
                        }
                    });

                    // -1 resets the skipped-stats counter for the new session.
                    dataFetchSkipCount = -1;

                    displayRefreshTimer.start();
                    // Set only after the timer starts and the glass pane is queued to hide, so
                    // other threads see connected only once the setup is finished.
                    currentlyConnected = true;

                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            activeTab();
                        }
                    });
                    Log.info("COMM","Activated the tab");
                }
                catch(IOException ex)
                {
                    Log.error("COMM",ex);

                    connectionManager.disconnect();
                    currentlyConnected = false;

                    // Only a failure on the first attempt of a pane still open asks the user.
                    // Later failures just log and retry after the disconnect wait.
                    if(firstTime && running)
                    {
                        Log.info("CMS","Communications error with " + ControlCenter.CMS_NAME + " unit " + unitData.id + ": " + ex.getMessage() + ".");
                        ex.printStackTrace();
                        
                        // Cleared before the prompt is shown. commErrorAbortRetry is expected to
                        // set it and notify lock, or this thread waits forever; the while loop
                        // also covers spurious wakeups.
                        userInputReceived = false;
                        Object lock = new Object();
                        commErrorAbortRetry(TR.get("Communications error with ") + ControlCenter.CMS_NAME + TR.get(" unit ") + unitData.id + ": " + ex.getMessage() + ".", lock);
                        // Block until the user answers the abort/retry prompt.
                        synchronized(lock)
                        {
                            while(!userInputReceived)
                            {
                                try
                                {
                                    lock.wait();
                                }
                                catch(InterruptedException ie)
                                {}
                            }
                        }

                        // Abort does not stop the loop. It flags the pane as idle and invites a
                        // click to reconnect.
                        if(userWantsToAbort)
                        {
                            noRecentMouseActivity = true;
                            reconnectLabel.setText(TR.get("Not Connected. (Press here to connect.)"));
                        }
                    }
                }
                catch(Exception ex)
                {
                    Log.warn("CMS",ex);
                }

                Log.info("COMM","Waiting on the disconnect link.");
                synchronized(disconnectLock)
                {
                    // Wakes only when another thread notifies disconnectLock; a failed connect has
                    // already called disconnect(), so this wait is skipped and the loop retries
                    // after the 500 ms pause.
                    while(running && connectionManager.connected)
                    {
                        try
                        {
                            disconnectLock.wait();
                        }
                        catch(InterruptedException ie)
                        {}
                    }
                }
                currentlyConnected = false;

                // Swing components are changed only on the event thread, so the teardown display
                // is queued with invokeLater.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        glassPane.setVisible(true);
                        clearProgress();
                        setGuiBusy(false);
                    }
                });

                try
                {
                    // Cleared so that the next session does not take the old sequence as already
                    // shown, nor the old connection's data-source subscriptions as already made
                    // (the boards let go of theirs below, with no connection to cancel them on).
                    currentSequence = "";
                    currentMessage = null;
                    synchronized(dataSourceSubscriptions) {
                        dataSourceSubscriptions.clear();
                    }
                    dataSourceSubscriptionIDs.clear();
                    latestTextData.clear();

                    if(displayRefreshTimer != null)
                    {
                        displayRefreshTimer.stop();
                    }

                    if(sequenceRenderer != null)
                    {
                        // Clear our current sequence.
                        Sequence s = sequenceRenderer.getSequence();
                        sequenceRenderer.loadSequence(new BlankSequence());
                        if(s != null)
                            s.dispose();
                    }

                    if(previewRenderer != null)
                    {
                        Sequence s = previewRenderer.getSequence();
                        // Rendering is turned off before the preview sequence is disposed; the
                        // preview renderer keeps its reference to it.
                        previewRenderer.setRender(false);

                        if(s != null)
                            s.dispose();
                    }

                    // The unit menu is disabled only when this pane is the one being shown; the
                    // tabs are read on the Swing thread, which may be removing this one.
                    SwingUtilities.invokeLater(() -> {
                        if(controlCenter.getCurrentPane() == CmsUnitManagementPane.this)
                            controlCenter.enableCmsUnitMenu(false);
                    });

                    if(boardDisplayPanel != null)
                    {
                        boardDisplayPanel.clearBoard();
                    }
                    if(previewPanel != null)
                    {
                        previewPanel.clearBoard();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // A short pause between reconnect attempts, so a dead link does not cause a tight
                // retry loop.
                try{Thread.sleep(500);}catch(InterruptedException ie){}
            }
        }
        /**
         * Connects through the first SolarNet server instead of straight to the unit. The unit is
         * then chosen by its SolarNet ID with passthrough on. Failures are only logged.
         */
        private void makeSolarNetConnection()
        {
            try
            {
                // Called before the old manager is dropped and a new one is made. On a first run
                // the secure protocol is therefore bound to whatever manager existed then,
                // possibly null.
                setupSecureProtocols();
                
                if ( CmsUnitManagementPane.this.connectionManager != null )
                {
                  CmsUnitManagementPane.this.connectionManager.disconnect();
                }
                
                CmsUnitManagementPane.this.connectionManager = new ConnectionManager( 
                    System.getProperty("solarnet.server", ControlCenter.SOLARNET_SERVERS[0]), 5, null, true );
                CmsUnitManagementPane.this.connectionManager.addDisconnectListener(CmsUnitManagementPane.this.disconnectLock);
                CmsUnitManagementPane.this.connectionManager.start();
                CmsUnitManagementPane.this.connectionManager.connect(CmsUnitManagementPane.this);
                
                connectionTimer.startTimer();
                
                // The secure protocol logs in with the unit's SolarNet organisation, user and
                // password, not the unit password.
                ConnectionManagerConnection c = CmsUnitManagementPane.this.connectionManager.getConnection(2001);
                CmsUnitManagementPane.this.secureProtocol.connect(c, CmsUnitManagementPane.this.unitData.solarnetOrganization, CmsUnitManagementPane.this.unitData.solarnetUsername,CmsUnitManagementPane.this.unitData.solarnetPassword, softwareVersion);
                
                MsgSetCurrentUnit scu = new MsgSetCurrentUnit();
                scu.unitID = CmsUnitManagementPane.this.unitData.solarnetID;
                scu.passthrough = true;
                CmsUnitManagementPane.this.solarnetControlProtocol.sendMessage(scu);
            }
            catch ( Exception ex )
            {
                Log.warn("CMS",ex);
            }
        }

        /**
         * Make a connection to the unit.
         */
        private boolean makeConnection(String override)
        {
            boolean secure = true;

            // A non-null override replaces the unit's configured connection type for this attempt
            // only.
            String connection_type = override == null ? unitData.connectionType : override;
            
            String pwd = CmsUnitManagementPane.this.unitData.password;
            
            // A null or empty unit password falls back to a fixed default, so comm_secret is never
            // built from an empty string.
            if ( pwd == null ||"".equals(pwd) )
    	  {
    	      pwd = "DEFAULT_UNIT_PASSWORD";
    	  }
    	  final String password = pwd;

            try
            {
            	// UTF-8 is always supported by the JVM, so the empty catch is never reached in
            	// practice.
            	comm_secret = password.getBytes("UTF-8");
            }
            catch ( UnsupportedEncodingException e )
            {
            }

            try
            {
                String address = CmsUnitManagementPane.this.unitData.connectionAddress;
                // An unrecognised type keeps connType 0 and secure true. "secure/modem" sets the
                // same flag as "modem" but without the modem address form or the fixed delay.
                int connType = 0;
                if ( "secure/modem".equals(connection_type) )
                {
                    connType = 2;
                    secure = true;
                }
                if ( "inet".equals(connection_type) )
                {
                    connType = 0;
                    secure = false;
                }
                if ( "tcp/mux".equals(connection_type) )
                {
                    connType = 1;
                    secure = false;
                }
                if ( "modem".equals(connection_type) )
                {
                    connType = 2;
                    secure = false;
                    // Only a modem connection sets a fixed first delay of ten seconds. Other types
                    // start with whatever value a previous attempt left here, which is zero on the
                    // first run.
                    secondsToWaitBeforeReconnect = 10;
                    // A modem address takes the form port@speed:number. For example, port COM1,
                    // speed 9600 and number 5551234 give "COM1@9600:5551234".
                    address = commPort + "@" + commSpeed+":"+address;
                }
                
                // Disconnects any previous manager before replacing it, so two managers never stay
                // open for one pane.
                if ( CmsUnitManagementPane.this.connectionManager != null )
                {
                    CmsUnitManagementPane.this.connectionManager.disconnect();
                }

                CmsUnitManagementPane.this.connectionManager = new ConnectionManager( address, connType, comm_secret, true);
    
                CmsUnitManagementPane.this.connectionManager.addDisconnectListener(disconnectLock);
    
                CmsUnitManagementPane.this.connectionManager.start();
    
                // Holds off reconnecting while the user is idle. Each wake-up rechecks the flag,
                // so the loop only ends once it is cleared and the lock is notified.
                while (noRecentMouseActivity)
                {
                    synchronized ( inactivityLock )
                    {
                        try
                        {
                            inactivityLock.wait();
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }                    
                }

    		// Need to set pane to "busy" cursor until the connection is enabled.
                setGuiBusy(true);

                // Wait out a delay for re-connection; a pane closed meanwhile makes no connection.
                for ( int i = secondsToWaitBeforeReconnect; i > 0 && running; i-- )
                {
                    // Above one minute the wait is shown as minutes and seconds. For example, 125
                    // shows as 2 minutes and 5 seconds (125/60 and 125%60).
                    if(i>60)
                    {
                        reconnectLabel.setText(TR.get("Preparing connection. Will connect in ")+(i/60)+" "+TR.get("minutes and")+" "+(i%60)+" "+TR.get("seconds..."));
                    }
                    else
                    {
                        reconnectLabel.setText(TR.get("Preparing connection. Will connect in ")+i+" "+TR.get("seconds..."));
                    }
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex)
                    {
                        // Counts the interrupted second back, so an interrupt neither shortens the
                        // countdown nor ends it.
                        i++;
                        System.out.println("CmsUnitManagementPane.ConnectionClass.run: we were interrupted.");
                    }
                }
                
                if ( !running )
                    return false;
                reconnectLabel.setText(TR.get("Connecting..."));
    
                // Later reconnects wait as long as the connection manager asks.
                secondsToWaitBeforeReconnect = CmsUnitManagementPane.this.connectionManager.getSecondsToWaitBetweenConnects();
    
                CmsUnitManagementPane.this.connectionManager.connect(CmsUnitManagementPane.this);
                connectionTimer.startTimer();

                if ( secure )
                {
                    String username = "root";
                        
                    ConnectionManagerConnection c = CmsUnitManagementPane.this.connectionManager.getConnection(1);

						  // Must follow the new manager being started and connected, so a
						  // first-time secure protocol is bound to this manager.
						  setupSecureProtocols();

                    // This marker value means several units share the address, so the
                    // password is asked for on the basis of the unit's ID.
                    if ( unitData.password == "This Value is irrelevant, it's only used for testing equality to the constant; it means that multiple units share the IP address and the user needs to be asked for it on the basis of the unit's provided UNIQUE ID." )
                    {
                        secureProtocol.connect(c, username, null, controlCenter.unitPasswordProvider);
                    }
                    else
                    {
                        secureProtocol.connect(c, username, password, null);
                    }

                    // Packet sending stays off after connecting here. Nothing in this method turns
                    // it back on.
                    secureProtocol.enablePacketSending(false);
                }
                else
                {
                    // A secure attempt leaves the session's channels in use; this connection runs
                    // the daemons' own protocols.
                    if ( infoDaemon instanceof EmbededInfoProtocol )
                        swapProtocols();

                    ConnectionManagerConnection c = CmsUnitManagementPane.this.connectionManager.getConnection(50401);

                    // The first connection builds each protocol and starts it. Later connections
                    // reuse it and only swap in the new connection, so listeners are not added
                    // twice.
                    if ( displayDriver == null )
                    {
                        displayDriver = new DisplayDriverProtocol( CmsUnitManagementPane.this.connectionManager, comm_secret, c, false, true, new MyPacketHandler() );
                        displayDriver.start();
                    }
                    else
                    {
                        displayDriver.reconnect(c);
                    }

                    c = CmsUnitManagementPane.this.connectionManager.getConnection(40401);

                    if ( librarian == null )
                    {
                        librarian = new LibrarianProtocol( CmsUnitManagementPane.this.connectionManager, comm_secret, false, true, false, new MyLibrarianPacketHandler() );
                        librarian.connect(c);
                        librarian.start();
                        handOnLibrarian();
                    }
                    else
                    {
                        librarian.reconnect(c);
                    }

                    c = CmsUnitManagementPane.this.connectionManager.getConnection(40701);

                    if ( scheduler == null )
                    {
                        scheduler = new SchedulerProtocol( CmsUnitManagementPane.this.connectionManager, comm_secret, false, true, false, new MySchedulerPacketHandler() );
                        scheduler.connect(c);
                        scheduler.start();
                    }
                    else
                    {
                        scheduler.reconnect(c);
                    }

                    c = CmsUnitManagementPane.this.connectionManager.getConnection(30101);

                    if ( sourceDaemon == null )
                    {
                        sourceDaemon = new SourceProtocol( CmsUnitManagementPane.this.connectionManager, comm_secret, false, true, false );
                        sourceDaemon.connect(c );
                        sourceDaemon.start();
                        sourceDaemon.addListener(CmsUnitManagementPane.this);
                    }
                    else
                    {
                        sourceDaemon.reconnect(c);
                    }

                    // Units whose source protocol reports a version below 1 also get a second
                    // source connection with the same setup. That connection is kept in
                    // oldSourceDaemon.
                    if ( sourceDaemon.getProtocolVersion() < 1 )
                    {
                        c = CmsUnitManagementPane.this.connectionManager.getConnection(30301);

                        if ( oldSourceDaemon == null )
                        {
                            oldSourceDaemon = new SourceProtocol( CmsUnitManagementPane.this.connectionManager, comm_secret, false, true, false );
                            oldSourceDaemon.connect(c );
                            oldSourceDaemon.addListener(CmsUnitManagementPane.this);
                            oldSourceDaemon.start();
                        }
                        else
                        {
                            oldSourceDaemon.reconnect(c);
                        }
                    }

                    c = CmsUnitManagementPane.this.connectionManager.getConnection(40001);

                    if ( infoDaemon == null )
                    {
                        infoDaemon = new InfoProtocol( CmsUnitManagementPane.this.connectionManager, comm_secret, false, true, false );
                        infoDaemon.connect(c);
                        infoDaemon.addListener(new MyInfoPacketHandler());
                        infoDaemon.start();
                    }
                    else
                    {
                        infoDaemon.reconnect(c);
                    }
                }
            }
            catch ( SocketException ex )
            {
                connectionTimer.stopTimer();

                return false;
            }
            catch (Exception ex)
            {
                connectionTimer.stopTimer();

                Log.warn("CMS",ex);

                return false;
            }
            // Reached only on success. The label shows whether the secure path was used.
            encryptedStatusLabel.setVisible(secure);
            return true;
        }
       
        private void setupSecureProtocols()
        {
            // A non-secure connection leaves the daemons' own protocols in use; the session runs
            // its own channels.
            if ( infoDaemon != null && !(infoDaemon instanceof EmbededInfoProtocol) )
                swapProtocols();

            // Runs only once per pane. Later calls keep the existing secure protocol and its
            // embedded sub-protocols, even after the connection manager has been replaced.
            if ( secureProtocol == null )
            {
                // Built with the connectionManager that is current at this moment, which is why
                // both callers set things up in a specific order around replacing the manager.
                secureProtocol = new SecureProtocol( connectionManager, false, true );

                // Construct the protocols.
                ControlProtocol cp = new ControlProtocol( secureProtocol, 0 );
                secureProtocol.setControlProtocol(cp);
                controlProtocol = cp;
                cp.addListener(controlPacketHandler);

                EmbededInfoProtocol eip = new EmbededInfoProtocol( secureProtocol, 1 );
                secureProtocol.setInfoProtocol(eip);
                infoDaemon = eip;
                infoDaemon.addListener(new MyInfoPacketHandler());
    
                EmbededLibrarianProtocol elp = new EmbededLibrarianProtocol( secureProtocol, 2);
                secureProtocol.setLibrarianProtocol(elp);
                librarian = elp;
                librarian.addListener(new MyLibrarianPacketHandler());
    
                EmbededSourceProtocol esp = new EmbededSourceProtocol( secureProtocol, 3);
                secureProtocol.setSourceProtocol(esp);
                sourceDaemon = esp;
                sourceDaemon.addListener(CmsUnitManagementPane.this);
    
                EmbededDisplayDriverProtocol eddp = new EmbededDisplayDriverProtocol( secureProtocol, 16);
                secureProtocol.setDisplayDriverProtocol(eddp, 0);
                displayDriver = eddp;
                displayDriver.addListener(new MyPacketHandler());
    
                EmbededSchedulerProtocol esdlrp = new EmbededSchedulerProtocol( secureProtocol, 32, new MySchedulerPacketHandler());
                secureProtocol.setSchedulerProtocol(esdlrp, 0);
                scheduler = esdlrp;
    
                if ( ControlCenter.COMMAND_CENTER )
                {
                    SolarNetControlProtocol sncp = new SolarNetControlProtocol( secureProtocol, 4 );
                    secureProtocol.setSolarNetControlProtocol(sncp);
                    solarnetControlProtocol = sncp;
                    sncp.addListener(new MySolarnetControlPacketHandler());
                }
                
                
                // Now that the protocols are set up, the secure protocol can start running.
                new Thread()
                {
                    public void run()
                    {
                        secureProtocol.run();
                    }
                }.start();
            }
        }

        /**
         * Puts the other set of the daemons' protocols in use and keeps the set that was.
         */
        private void swapProtocols()
        {
            DisplayDriverProtocol d = displayDriver;
            displayDriver = otherDisplayDriver;
            otherDisplayDriver = d;
            LibrarianProtocol l = librarian;
            librarian = otherLibrarian;
            otherLibrarian = l;
            SchedulerProtocol s = scheduler;
            scheduler = otherScheduler;
            otherScheduler = s;
            SourceProtocol e = sourceDaemon;
            sourceDaemon = otherSourceDaemon;
            otherSourceDaemon = e;
            InfoProtocol i = infoDaemon;
            infoDaemon = otherInfoDaemon;
            otherInfoDaemon = i;
            handOnLibrarian();
        }

        /**
         * The chooser and the library pane follow the librarian in use, once its set is built.
         */
        private void handOnLibrarian()
        {
            if ( librarian != null )
            {
                SequenceChooser.setLibrarian(librarian, unitName);
                if ( !ControlCenter.COMMAND_CENTER )
                    controlCenter.libraryPane.setLibrarian(librarian, unitName);
            }
        }

       /**
        * Wakes whatever waits on this thread object so it makes a new attempt.
        */
       public void reconnect()
        {
            synchronized ( this )
            {
                this.notify();
            }
        }

        /**
         * Clears running before notifying, so a woken waiter sees the stop request.
         */
        public void close()
        {
            running = false;
            synchronized ( this )
            {
                this.notify();
            }
        }
	}

	/**
	 * Single worker thread that runs Runnables in the order they were enqueued.
	 */
	private final class Runner extends Thread {

		private LinkedList<Runnable> queue = new LinkedList<Runnable>();

		private volatile boolean running = true;
		
		@Override
		public void run() {
		    while (running) {
		        synchronized (this) {
    		        // Waits under the queue's own monitor, so enqueue's notify wakes this loop;
    		        // the running check in the inner loop lets stopRunning end the wait as well as
    		        // new work.
    		        while (running && queue.size() == 0) {
    		            try {
    		                this.wait();
    		            } catch (Exception ex) {
    		                ex.printStackTrace();
    		            }
    		        }
		        }
		        // Checked again after the wait because stopRunning can clear the flag while the
		        // queue is still empty, and removeFirst on an empty list throws.
		        if ( running )
		            queue.removeFirst().run();
		    }
		}

		/**
		 * Tasks run one at a time, first in first out, on the Runner thread, never on the caller's
		 * thread.
		 */
		public void enqueue(Runnable r) {
		    synchronized (this) {
		        queue.add(r);
		        this.notify();
		    }
		}
		
		/**
		 * notifyAll rather than notify so any thread blocked in the wait loop sees the cleared
		 * flag; tasks still queued are not run.
		 */
		public void stopRunning() {
		    synchronized (this) {
		        running = false;
		        this.notifyAll();
		    }
		}
	}
	
    private volatile boolean userWantsToAbort = false;
    private volatile boolean userInputReceived = false;

    /**
     * Used to track skipped stats updates.
     */
    private int dataFetchSkipCount = -1;
    
    boolean settingRadarConfig = false;
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler
    {
        @Override
        public void connectedToUnit(MsgUnitConnected msg)
        {
            
        }
    }
    
    public void close()
    {
        controlCenter.removeUnit(this);
    }

    // Sets the pane to a busy cursor and blocks mouse clicks, or undoes that.
    public void setGuiBusy(final boolean busy)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
        public void run()
        {
        if (busy)
        {
        mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        allowMouseClicks = false;
        }
        else
        {
        mousePane.setCursor(Cursor.getDefaultCursor());
        allowMouseClicks = true;
        }
        }
        });
    }
    
    public boolean connected() {
    	return currentlyConnected;
    }
    
    /**
     * Acts only when this pane is the current tab. Menus are refreshed from the unit's last
     * reported state and, apart from the unit menu toggle, left alone while disconnected.
     */
    public void activeTab() {
        if (controlCenter.getCurrentPane() == this)
        {

            // Enable/disable the unit menu depending on connection state.
            controlCenter.enableCmsUnitMenu(currentlyConnected);
            
            if (currentlyConnected != true) return;
            
            controlCenter.menuItemBatteryOffset.setEnabled(!emsDataAvailable);
            // An empty version string counts as an old unit, so the intensity curve item is
            // disabled.
            if(softwareVersion.equals("") || softwareVersion.startsWith("1.8") || softwareVersion.startsWith("1.9.3"))
                controlCenter.disableIntensityCurveMenuItem();

            // Module test needs display driver protocol version 2 or later.
            if ( displayDriver.getProtocolVersion() < 2 )
            {
                controlCenter.menuItemModuleTest.setEnabled(false);
            }
            else
            {
                controlCenter.menuItemModuleTest.setEnabled(true);                    
            }

            setAdaptiveBlankingMenu();

            setModuleTypeMenu();

            setNtcipMenu();

            setRadarMenu();

            setFontSetMenuFromFontList();

            setFlashingBeaconsMenu();

            if ( "modem".equals(unitData.connectionType) )
            {
                controlCenter.menuItemDialASign.setEnabled(false);
            }

            controlCenter.menuItemPhotocellOverride.setEnabled(softwareVersionLaterThan("2.2.1"));
            // Scrolling is offered only after version 2.2.2 and only for module types other than
            // empty, V3, V4 and V5. A null moduleType passes these checks.
            controlCenter.menuItemScrollingEnabled.setEnabled(softwareVersionLaterThan("2.2.2") && !"".equals(moduleType) && ! "V3".equals(moduleType) && ! "V4".equals(moduleType) && ! "V5".equals(moduleType) );

            setIncrementalPixelFailureDetectionMenu();
        }

    }

    private void setIncrementalPixelFailureDetectionMenu()
    {
        if ( "true".equals(configurationVariables.get("Modules Can Do Pixel Failure Detection")))
        {
            controlCenter.menuItemIncrementalPixelFailureDetection.setEnabled(true);
            String mode = configurationVariables.get("Incremental Pixel Failure Detection Mode");
            if ( "always".equals(mode) )
            {
                controlCenter.menuItemIPFDAlways.setSelected(true);
            }
            else if ( "off".equals(mode) )
            {
                controlCenter.menuItemIPFDOff.setSelected(true);
            }
            else // implied "optimal"
            {
                controlCenter.menuItemIPFDOptimal.setSelected(true);
            }
        }
        else
        {
            controlCenter.menuItemIncrementalPixelFailureDetection.setEnabled(false);
        }
    }

    private void setAdaptiveBlankingMenu()
    {
        // "true" and "on" are separate settings. "true" selects adaptive blanking on, "on" selects
        // force, and anything else, including a missing value, selects off.
        String psm = configurationVariables.get("Power Saving Mode");

        if ( "true".equals(psm) )
        {
            controlCenter.menuItemAdaptiveBlankingOn.setSelected(true);
        }
        else if ( "on".equals(psm) )
        {
            controlCenter.menuItemAdaptiveBlankingForce.setSelected(true);
        }
        else
        {
            controlCenter.menuItemAdaptiveBlankingOff.setSelected(true);
        }
    }

    private void setModuleTypeMenu()
    {
        // These checks are independent. An empty type disables the menu, while an unknown or null
        // type leaves every item as it was.
        if ( "".equals(moduleType) )
        {
            controlCenter.menuItemModuleType.setEnabled(false);
        }
        if ( "V3".equals(moduleType) )
        {
            controlCenter.menuItemV3.setSelected(true);
        }
        if ( "V4".equals(moduleType) )
        {
            controlCenter.menuItemV4.setSelected(true);
        }
        if ( "V5".equals(moduleType) )
        {
            controlCenter.menuItemV5.setSelected(true);
        }
        if ( "V3 HD".equals(moduleType) )
        {
            controlCenter.menuItemV3HD.setSelected(true);
        }
        if ( "V4 HD".equals(moduleType) )
        {
            controlCenter.menuItemV4HD.setSelected(true);
        }
        if ( "V6 19mm".equals(moduleType) )
        {
            controlCenter.menuItemV6_19.setSelected(true);
        }
        if ( "V6 38mm".equals(moduleType) )
        {
            controlCenter.menuItemV6_38.setSelected(true);
        }
    }

    private void setNtcipMenu()
    {
        controlCenter.enableNtcipMenu(haveNtcip);

        // When NTCIP is not enabled, the disabled item is selected whatever ntcipOn says.
        if ( ntcipEnabled )
        {
            if ( ntcipOn )
            {
                controlCenter.menuItemNtcipOn.setSelected(true);
            }
            else
            {
                controlCenter.menuItemNtcipOff.setSelected(true);
            }
        }
        else
        {
            controlCenter.menuItemNtcipDisabled.setSelected(true);
        }
    }

    private void setRadarMenu()
    {

        controlCenter.enableRadarMenu(radarIsConfigurable);
        
        // Anything other than exactly "KPH", including empty, selects MPH.
        if ( "KPH".equals(radarUnits) )
        {
            controlCenter.menuItemRadarKph.setSelected(true);
        }
        else
        {
            controlCenter.menuItemRadarMph.setSelected(true);
        }
    }

    private void setFlashingBeaconsMenu()
    {
        String fb = configurationVariables.get("Flashing Beacons Control");
        // A missing or unknown value selects off.
        if ( "on".equals(fb) )
        {
            controlCenter.menuItemFlashingBeaconsOn.setSelected(true);
        }
        else if ( "auto".equals(fb) )
        {
            controlCenter.menuItemFlashingBeaconsAuto.setSelected(true);
        }
        else
        {
            controlCenter.menuItemFlashingBeaconsOff.setSelected(true);
        }
    }

    @Override
    public void showConnectingStatus(String info)
    {
        reconnectLabel.setText(info);
    }
    /**
     * Sets the inactive flag first so mouse handlers stop forwarding before the timers and
     * connection are torn down. Unlike temporarilyDisconnect, this tolerates a null
     * connectionManager.
     */
    public void disconnect() {
	noRecentMouseActivity = true;
	if ( displayRefreshTimer != null ) {
	    displayRefreshTimer.stop();
	}
	connections.connectionTimer.stopTimer();
	reconnectLabel.setText(TR.get("Disconnected. Click here to reconnect."));
	if (connectionManager!=null) connectionManager.disconnect();
    }

    public void finish() {
	runner.stopRunning();
	connections.close();
    }

    /**
     * Same teardown as disconnect but with the inactivity message. connectionManager must be
     * non-null here.
     */
    public void temporarilyDisconnect() {
	noRecentMouseActivity = true;
	if ( displayRefreshTimer != null ) {
	    displayRefreshTimer.stop();
	}
	connections.connectionTimer.stopTimer();
	
	reconnectLabel.setText(TR.get("Disconnected due to inactivity. Click here to reconnect."));
        
	connectionManager.disconnect();
    }

    public void notifyOfMouseMovement() {
	lastMouseAction = System.currentTimeMillis();
    }
    
    @Override
    public void mouseMoved(MouseEvent ev) {
	// Events are forwarded only while clicks are allowed and the pane is not disconnected for
	// inactivity. Otherwise they are swallowed.
	if ( allowMouseClicks && !noRecentMouseActivity ) {
	    redispatchEvent(ev);
	}
    }

    @Override
    public void mouseDragged(MouseEvent ev) {
	if ( allowMouseClicks && !noRecentMouseActivity ) {
	    redispatchEvent(ev);
	}
    }

    @Override
    public void mousePressed(MouseEvent ev) {
	if ( allowMouseClicks && !noRecentMouseActivity ) {
	    redispatchEvent(ev);
	}
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
	if ( allowMouseClicks && !noRecentMouseActivity ) {
	    redispatchEvent(ev);
	}
    }

    @Override
    public void mouseEntered(MouseEvent ev) {
	// The GPS and runtime labels only change the cursor on hover and are never forwarded. Every
	// other source is forwarded while active.
	Object source = ev.getSource();
	if ( source == gpsLabel ) {
	    if ( allowMouseClicks && gpsLabelCanClick ) {
		mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    }
	}
	else if ( source == runtimeLabel) {
	    if ( allowMouseClicks && runtimeLabelCanClick ) {
		mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    }
	}
	else {
	    if ( allowMouseClicks && !noRecentMouseActivity ) {
		redispatchEvent(ev);
	    }
	}
    }

    @Override
    public void mouseExited(MouseEvent ev) {
	Object source = ev.getSource();
	if ( source == gpsLabel ) {
	    if ( allowMouseClicks && gpsLabelCanClick) {
		mousePane.setCursor(null);
	    }
	}
	else if ( source == runtimeLabel ) {
	    if ( allowMouseClicks && runtimeLabelCanClick ) {
		mousePane.setCursor(null);
	    }
	}
	else {
	    if ( allowMouseClicks && !noRecentMouseActivity ) {
		redispatchEvent(ev);
	    }
	}
    }

    @Override
    public void mouseClicked(MouseEvent ev) {
	Object source = ev.getSource();
	if ( source == gpsLabel ) {
	    try {
		String gpsData = configurationVariables.get("GPS Data");
		// Empty, placeholder or comma-less GPS text cannot be mapped, so the click is ignored
		// without a message.
		if ( gpsData == null || "".equals(gpsData) || "No Fix".equals(gpsData) || "N/A".equals(gpsData) || gpsData.indexOf(',') == -1) {
		    return;
		}
		// The reading is split on comma plus space, so "a,b" passes the comma check above but
		// gives one field and shows the bad data message.
		String[] data = gpsData.split(", ");
		if (data.length < 2) {
		    showText(TR.get("Unable to map location: bad data.") + " (\"" + gpsData + "\")");
		    return;
		}
		StringBuffer url = new StringBuffer();
		url.append("http://maps.google.com/maps?q=");
		url.append(formatGpsReadingForGoogle(data[0],true));
		url.append('+');
		url.append(formatGpsReadingForGoogle(data[1],false));
		Desktop.getDesktop().browse(new URI(url.toString()));
	    }
	    catch (Exception ex) {
		showText(TR.get("Unable to launch web browser:") + " " + ex);
	    }
	    return;
	}
	else if ( source == runtimeLabel ) {
	    if ( historicalPowerGraphDialog == null )
	    {
		historicalPowerGraphDialog = new HistoricalPowerGraphDialog(ControlCenter.frame);
	    }
	    fetchEmsLog();
	}
	// While disconnected for inactivity, any click that reaches here starts a reconnect instead of
	// being forwarded. The reconnect wait is reset to zero so it starts at once.
	if ( noRecentMouseActivity ) {
	    lastMouseAction = System.currentTimeMillis();
	    secondsToWaitBeforeReconnect = 0;
	    reconnectLabel.setText(TR.get("     Reconnecting...     "));
	    // The flags are cleared on the event thread under inactivityLock, and notifyAll wakes
	    // whatever waits on that lock to reconnect. Clicks stay blocked until allowMouseClicks is
	    // set again.
	    SwingUtilities.invokeLater( new Runnable() {
		    @Override
		    public void run() {
			synchronized(inactivityLock) {
			    allowMouseClicks = false;
			    noRecentMouseActivity = false;
			    inactivityLock.notifyAll();
			}
		    }
		});
	}
	else if ( allowMouseClicks ) {
	    redispatchEvent(ev);
	}
    }

    private Component lastRedispatchedComponent = null;

    /**
     * Forwards a mouse event caught by the glass pane to the deepest component of rootPane under
     * the pointer, and synthesizes exit/enter events when that component changes. Every forwarded
     * event counts as activity for the inactivity timeout.
     */
    private void redispatchEvent( MouseEvent ev ) {
	lastMouseAction = System.currentTimeMillis();
	// translate event relative to the rootPane
	Point glassPanePoint = ev.getPoint();
	Point containerPoint = SwingUtilities.convertPoint(glassPane, glassPanePoint, rootPane);
	// Negative coordinates mean the pointer is above or left of rootPane, so the event is dropped
	// and lastRedispatchedComponent is left unchanged.
	if (containerPoint.y < 0 || containerPoint.x < 0) { //we're not in the content pane
	    return;
	}
	else {
	    Component component = SwingUtilities.getDeepestComponentAt( rootPane, containerPoint.x, containerPoint.y);
	    Point componentPoint = null;
	    if ( component != null ) {
		componentPoint = SwingUtilities.convertPoint( glassPane, glassPanePoint, component );
		component.dispatchEvent( new MouseEvent( component, ev.getID(), ev.getWhen(), ev.getModifiers(), componentPoint.x, componentPoint.y, ev.getClickCount(), ev.isPopupTrigger() ) );
	    }

	    // Components never see the real enter/exit events because the glass pane takes them, so
	    // these are built here whenever the target under the pointer changes, including to or from
	    // null.
	    if ( lastRedispatchedComponent != component ) {		
		// Fire mouseExited and mouseEntered events
		if ( lastRedispatchedComponent != null ) {
		    componentPoint = SwingUtilities.convertPoint( glassPane, glassPanePoint, lastRedispatchedComponent );
		    lastRedispatchedComponent.dispatchEvent( new MouseEvent( lastRedispatchedComponent, MouseEvent.MOUSE_EXITED, ev.getWhen(), ev.getModifiers(), componentPoint.x, componentPoint.y, ev.getClickCount(), ev.isPopupTrigger() ) );
		}
	    
		if ( component != null ) {
		    componentPoint = SwingUtilities.convertPoint( glassPane, glassPanePoint, component );
		    component.dispatchEvent( new MouseEvent( component, MouseEvent.MOUSE_ENTERED, ev.getWhen(), ev.getModifiers(), componentPoint.x, componentPoint.y, ev.getClickCount(), ev.isPopupTrigger() ) );
		}
	    }
	    lastRedispatchedComponent = component;
	}
    }
	ActionQueue schedulerInformationPacketQueue = new ActionQueue();

	/**
	 * Builds the whole pane: a glass label on layer 1, the working UI on layer 0 and a transparent
	 * mouse pane on layer 2. It reads fontManager, scheduler and dataSourcesListModel, so those
	 * fields must be set before this runs, or the calendar gets nulls.
	 */
	private final void createGuiComponents()
	{
		glassPane = reconnectLabel = new TransparentLabel(TR.get("Connecting..."));
		// Layer 1 sits above rootPane (layer 0), so the "Connecting..." label overlays the
		// controls until it is hidden.
		add(glassPane, new Integer(1));

		rootPane = new JPanel();
		add(rootPane, new Integer(0));

		rootPane.setLayout(new BoxLayout(rootPane, BoxLayout.PAGE_AXIS));
		rootPane.setOpaque(true);

		displayPanelContainer = new JPanel();
		displayPanelContainer.setOpaque(false);
		displayPanelContainer.setLayout(new BoxLayout(displayPanelContainer, BoxLayout.LINE_AXIS));
		rootPane.add(displayPanelContainer);
		
		displayPanelContainer.add(Box.createHorizontalGlue());

		
		// Both panels start at 12x9. They are expected to be resized once the unit reports its
		// real resolution.
		boardDisplayPanel = new BufferJPanel(12,9);
		boardDisplayPanel.setLedColor(255, 204, 0);
		boardDisplayPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));
		displayPanelContainer.add(boardDisplayPanel);
		
		displayPanelContainer.add(Box.createHorizontalGlue());

		previewPanel = new BufferJPanel(12,9);
		previewPanel.setLedColor(102, 187, 255);
		displayPanelContainer.add(previewPanel);
		previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));

		displayPanelContainer.add(Box.createHorizontalGlue());
		
		JPanel bodyPanel = new JPanel();
		bodyPanel.setOpaque(false);
		bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.LINE_AXIS));
		rootPane.add(bodyPanel);

		JPanel leftColumn = new JPanel();
		leftColumn.setOpaque(false);
		leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.PAGE_AXIS));
		bodyPanel.add(leftColumn);
		
		// Schedule panel.
		JPanel schedulePanel = new JPanel();
		schedulePanel.setOpaque(false);
		schedulePanel.setAlignmentX(0.0f);
		schedulePanel.setAlignmentY(0.0f);
		leftColumn.add(schedulePanel);
		schedulePanel.setBorder(BorderFactory.createTitledBorder(ControlCenter.CMS_NAME + TR.get(" Schedule")));
		schedulePanel.setLayout(new BoxLayout(schedulePanel, BoxLayout.PAGE_AXIS));

		// The calendar starts on the current month and shares the scheduler and data source model
		// with the editors.
		scheduleCalendar = new MonthCalendar(this, System.currentTimeMillis(), fontManager, scheduler, dataSourcesListModel);
		
		JPanel headerPanel = new JPanel();
		headerPanel.setOpaque(false);
		schedulePanel.add(headerPanel);
		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.LINE_AXIS));
		
		JButton button = new JButton(EasyIcon.getIcon("images/left_arrow.png"));
		button.setMargin(new Insets(1,1,1,1));
		headerPanel.add(button);
		button.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent ev) {
				goToPreviousCalendar();
			}
		});
		
		headerPanel.add(Box.createHorizontalGlue());
		
		calendarHeading = new JLabel(scheduleCalendar.getHeading());
		headerPanel.add(calendarHeading);
		
		headerPanel.add(Box.createHorizontalGlue());

		button = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
		button.setMargin(new Insets(1,1,1,1));
		headerPanel.add(button);
		button.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent ev) {
				goToNextCalendar();
			}
		});
		
		calendarLayout = new CardLayout();
		calendarPanel = new JPanel(calendarLayout);
		schedulePanel.add(calendarPanel);
		calendarPanel.setMaximumSize(scheduleCalendar.getMaximumSize());
		calendarPanel.setAlignmentX(0.5f);
		// Each month card is keyed by its heading string, so two calendars with the same heading
		// would replace each other in the CardLayout.
		calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
		scheduleCalendar.setAlignmentX(0.5f);

		// The calendar is filled only when the scheduler information queue runs. Building it here
		// does not load any schedules.
		schedulerInformationPacketQueue.queueAction(new Runnable() {
			public void run() {
				setScheduleCalendar();
			}
		});

		
		JPanel sbp = new JPanel();
		sbp.setOpaque(false);
		schedulePanel.add(sbp);
		sbp.setLayout(new BoxLayout(sbp, BoxLayout.LINE_AXIS));
		
		button = new JButton(TR.get("Schedules"));
		sbp.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// The editor is created once and reused. Its listeners are registered only on
				// first creation, so reopening it does not add duplicate packet handlers.
				if (timeBasedScheduleEditor == null) {
					// 1 selects the time-based schedule editor
					timeBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Schedules"), new TreeSet<Schedule>(timeBasedSchedules), 1);
					librarian.addListener(timeBasedScheduleEditor.editor.librarianPacketHandler);
					scheduler.addListener(timeBasedScheduleEditor.editor.schedulerPacketHandler);
				}
				
				setEventScheduleEditor();
				
				timeBasedScheduleEditor.frame.setVisible(true);
			}
		});
		
		sbp.add(Box.createHorizontalGlue());

		
		button = new JButton(TR.get("Import"));
		sbp.add(button);
		button.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ev) {
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Schedule Bundles"),"stb"));
				fileChooser.setSelectedFile(new File("schedules.stb"));
				
				// The import dialog starts in the directory the last export saved to, or in the
				// working directory if none was stored.
				fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("Schedule Bundle Directory",".")));
				int ret = fileChooser.showOpenDialog(ControlCenter.frame);
				
				if(ret == JFileChooser.APPROVE_OPTION)
					try {
						File file=fileChooser.getSelectedFile();
						// An early return inside the try leaves no stream open, because the file
						// is only opened after both checks pass.
						if (!file.exists()) {
							alert(TR.get("Unable to load file: no such file."));
							return;
						}
						
						String ext=ExtensionFilter.getExtension(file);
						if(! "stb".equals(ext)) {
							alert(TR.get("You can only import schedules from .stb files."));
							return; 
						}
						
						InputStream in = new BufferedInputStream(new FileInputStream(file));
						// The stream is closed only after a successful parse. If ScheduleBundle
						// throws, the close is skipped and the error is reported below.
						final ScheduleBundle bundle = new ScheduleBundle(in);
						in.close();
						final Vector<Schedule> schedules = bundle.getSchedules();
						
						// A conflict with any existing schedule stops the scan at once. One
						// conflict is enough to ask the user how to proceed.
						boolean conflict = false;
						for(Schedule s : schedules) {
							for (Schedule cs : timeBasedSchedules) {
								if (s.conflicts(cs)) {
									conflict = true;
									break;
								}
							}
							if (conflict) break;
							
							for (Schedule cs : dataBasedSchedules) {
								// Do not consider the operator's low battery message as a conflict.
								// It's handled with special controls.
								if (s.conflicts(cs)  &&  !("BatteryVoltage".equals(cs.getSourceID()) && "Low Battery Warning".equals(cs.getScheduledSequence()))) {
									conflict = true;
									break;
								}
							}
							if (conflict) break;
						}
						
						if (conflict) {
							// The first option imports only the schedules that do not conflict
							// (chosenOK). The second option cancels every schedule on the unit
							// first (chosenCancel).
							presentChoice(TR.get("There are schedules present in your system. How would you like conflicts to be handled?"), TR.get("Import non-conflicting Schedules"), TR.get("Clear Schedules then Import"), new ChoiceRequester() {
								public void chosenOK() {
									try {
										importSchedules(schedules);
									} catch (IOException ex) {
										alert(TR.get("Unable to send the schedules to the unit:") + " " + ex);
									}
								}
								
								public void chosenCancel() {
									try {
										// Each schedule is cancelled on the unit before the local
										// lists are cleared. If a cancel throws, the rest are
										// skipped and neither list is cleared, but the import is
										// still tried.
										for (final Schedule s : timeBasedSchedules) {
											scheduler.cancelSchedule(s);
										}

										timeBasedSchedules.clear();
										
										for (final Schedule s : dataBasedSchedules) {
											scheduler.cancelSchedule(s);
										}

										dataBasedSchedules.clear();
									}
									catch (IOException ex) {
										ex.printStackTrace();
									}
									
									try {
										importSchedules(schedules);
									} catch (IOException ex) {
										alert(TR.get("Unable to send the schedules to the unit:") + " " + ex);
									}
								}
							});
						}
						else
							importSchedules(schedules);
					}
					catch(IOException ex) {
						ex.printStackTrace();
						alert(TR.get("Unable to load messages from file: ") + ex);
					}
			}
		});
		
		sbp.add(Box.createRigidArea(new Dimension(16, 1)));

		
		button = new JButton(TR.get("Export"));
		sbp.add(button);
		button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Schedule Bundles"),"stb"));
					fileChooser.setSelectedFile(new File("schedules.stb"));
					
					fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("Schedule Bundle Directory",".")));
			   		int ret = fileChooser.showSaveDialog(ControlCenter.frame);
			   		
			   		if(ret == JFileChooser.APPROVE_OPTION) {
			   			// Only export stores the chosen directory. Import reads it but never
			   			// updates it.
			   			ControlCenter.preferences.put("Schedule Bundle Directory", fileChooser.getCurrentDirectory().getAbsolutePath());
			   			
			   			File f = fileChooser.getSelectedFile();
				   			String ext=ExtensionFilter.getExtension(f);
				   			// Adds ".stb" when the extension is missing, so "sched" is saved as
				   			// "sched.stb". A name like "a.txt" becomes "a.txt.stb".
				   			if(! "stb".equals(ext))
				   				 f = new File(f.getPath() + ".stb");
				   			
			   			try {
				   			OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
				   			ScheduleBundle bundle = new ScheduleBundle();
				   			// The bundle holds the time-based schedules first, then the data-based
				   			// ones, in the order of the local vectors.
				   			for(Schedule s : timeBasedSchedules) {
				   				bundle.add(s);
				   			}

				   			for(Schedule s : dataBasedSchedules) {
				   				bundle.add(s);
				   			}
				   			
				   			bundle.write(out,-1);
				   			out.close();
			   			}
						catch(IOException ex) {
							ex.printStackTrace();
							alert(TR.get("Unable to export schedules:") + " " + ex);
						}
			   		}
				}
			});
		
		sbp.add(Box.createRigidArea(new Dimension(16, 1)));
		
		sbp.add(Box.createHorizontalGlue());

		button = new JButton(TR.get("Events"));
		sbp.add(button);
		button.setAlignmentX(0.5f);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if (dataBasedScheduleEditor== null) {
					// 2 selects the data-based event editor
					dataBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Data-based Events"), new TreeSet<Schedule>(dataBasedSchedules), 2);
					librarian.addListener(dataBasedScheduleEditor.editor.librarianPacketHandler);
					scheduler.addListener(dataBasedScheduleEditor.editor.schedulerPacketHandler);
				}
				
				setEventScheduleEditor();
				
				dataBasedScheduleEditor.frame.setVisible(true);
			}
		});
		
		
		// End of schedule panel.
		
		
		// Sign information panel.

		JPanel unitPanel = new JPanel();
		unitPanel.setOpaque(false);
		unitPanel.setAlignmentX(0.0f);
		leftColumn.add(unitPanel);
		unitPanel.setBorder(BorderFactory.createTitledBorder(ControlCenter.CMS_NAME + " Information"));
		unitPanel.setLayout(new BoxLayout(unitPanel, BoxLayout.PAGE_AXIS));

		JPanel msp = new JPanel();
		msp.setOpaque(false);
		unitPanel.add(msp);
		msp.setLayout(new BoxLayout(msp, BoxLayout.LINE_AXIS));
		msp.setAlignmentX(0.0f);
		
		JPanel labelPanel = new JPanel();
		labelPanel.setOpaque(false);
		msp.add(labelPanel);
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.PAGE_AXIS));
		labelPanel.setAlignmentX(0.0f);
		
		JPanel statusPanel = new JPanel();
		statusPanel.setOpaque(false);
		statusPanel.setAlignmentX(0.0f);
		labelPanel.add(statusPanel);
		labelPanel.add(statusPanel);
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.LINE_AXIS));
		statusPanel.add(statusLabel = new JLabel(TR.get("Sign Status: fetching.")));
		statusPanel.add(new JLabel("    "));
		clearOverrideButton = new JButton("Clear Override Message");
		statusPanel.add(clearOverrideButton);
		clearOverrideButton.setVisible(false);
		clearOverrideButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				clearOverrideMessage(true);
			}
		});
		
		JPanel displayingPanel = new JPanel();
		displayingPanel.setOpaque(false);
		displayingPanel.setAlignmentX(0.0f);
		labelPanel.add(displayingPanel);
		displayingPanel.setLayout(new BoxLayout(displayingPanel, BoxLayout.LINE_AXIS));
		displayingPanel.add(nowPlayingLabel = new JLabel(TR.get("Now Displaying: fetching.")));
		displayingPanel.add(Box.createHorizontalGlue());
		
		JPanel defaultMessagePanel = new JPanel();
		defaultMessagePanel.setOpaque(false);
		defaultMessagePanel.setAlignmentX(0.0f);
		labelPanel.add(defaultMessagePanel);
		defaultMessagePanel.setLayout(new BoxLayout(defaultMessagePanel, BoxLayout.LINE_AXIS));
		defaultMessagePanel.add(defaultSequenceLabel = new JLabel(TR.get("Default Message: fetching.")));
		defaultMessagePanel.add(Box.createHorizontalGlue());
		
		JPanel refreshPanel = new JPanel();
		refreshPanel.setOpaque(false);
		refreshPanel.setAlignmentX(0.0f);
		labelPanel.add(refreshPanel);
		refreshPanel.setLayout(new BoxLayout(refreshPanel, BoxLayout.LINE_AXIS));
		refreshPanel.add(refreshedLabel = new JLabel(TR.get("Last Updated: ")));
		refreshPanel.add(Box.createHorizontalGlue());
		
		JPanel utilButtonPanel = new JPanel();
		utilButtonPanel.setOpaque(false);
		msp.add(utilButtonPanel);
		utilButtonPanel.setLayout(new GridLayout(0, 2));
		
		final JButton blank = new JButton(TR.get("Blank the Sign Panel"));
		utilButtonPanel.add(blank);
		blank.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Blanking is done by making the sequence "_blank" the default message.
				setDefaultMessageAsAppropriate("_blank", true);
				try {
					displayDriver.everythingWorkingPerfectly();
					// Restarts the refresh timer with a 1-second delay, so the display panel is
					// polled again soon after the change.
					displayRefreshTimer.setInitialDelay(1000);
					displayRefreshTimer.restart();
				} catch(IOException ex) {
					alert("Unable to check display status.");
				}
			}
		});

		JButton rs = new JButton(TR.get("Get Radar Statistics"));
		utilButtonPanel.add(rs);
		rs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev)
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = chooser.showSaveDialog(ControlCenter.frame);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					retrieveRadarAll(chooser.getSelectedFile());
				}
			}
		});
		
		JButton im = new JButton(TR.get("Instant Message"));
		utilButtonPanel.add(im);
		im.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				new MessageCompositionFrame(CmsUnitManagementPane.this, boardWidth, boardHeight, dataSourcesListModel, fontManager, new SequenceRequesterHandler(), new SequenceBuffer("Instant Message"), CmsUnitManagementPane.this);
			}

			class SequenceRequesterHandler implements SequenceRequester {
				public boolean handleRequestedSequence(Sequence sequence) {
					if (sequence == null)
						return true;
					
					// The progress total is 5 steps. This send advances it once, and the rest
					// happen as the unit replies.
					initializeProgressDisplay(TR.get("Sending Instant Message"), 5);
					displayProgress(++progressValue);
					
					try {
						// The action is queued under the sequence title before the item is sent.
						// This way it is already waiting when the librarian confirms the insert,
						// even if the reply comes quickly.
						insertionActions.queueAction(sequence.getTitle(), new SetDisplayRunnable(sequence.getTitle()));
						librarian.sendItem(sequence);
						return true;
					} catch (IOException e) {
						alert(TR.get("Unable to insert Instant Message into ") + ControlCenter.CMS_NAME + TR.get(" library: ") + e);
						e.printStackTrace();
						return false;
					}
				}

				class SetDisplayRunnable implements Runnable {
					String title;

					public SetDisplayRunnable(String title) {
						this.title = title;
					}

					public void run() {
						try {
							setDefaultMessageAsAppropriate(title, false);
							displayDriver.everythingWorkingPerfectly();
						} catch (IOException e) {
							alert(TR.get("Unable to set message as active message: ") + e);
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		
		JButton dis = new JButton(TR.get("Disconnect"));
		utilButtonPanel.add(dis);
		dis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Disconnect is put off until after this event, so it does not tear the pane down
				// while the listener is still running.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						disconnect();
					}
				});
			}
		});
		
		JButton refreshButton = new JButton(TR.get("Update System Status"));
		utilButtonPanel.add(refreshButton);
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				refreshCmsInformation();
			}
		});
		
		JButton disconnect = new JButton(TR.get("Close Unit"));
		utilButtonPanel.add(disconnect);
		disconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				close();
			}
		});
		
		// Fixing both sizes to the minimum keeps the button grid from stretching in the BoxLayout
		// row.
		utilButtonPanel.setPreferredSize(utilButtonPanel.getMinimumSize());
		utilButtonPanel.setMaximumSize(utilButtonPanel.getMinimumSize());


		scrollPanel = new JPanel();
		scrollPanel.setOpaque(false);
		scrollPanel.setLayout(new BoxLayout(scrollPanel, BoxLayout.PAGE_AXIS));
		JScrollPane usp = new JScrollPane(scrollPanel);
		usp.setBorder(BorderFactory.createLoweredBevelBorder());
		usp.addMouseMotionListener(this);
		usp.setAlignmentX(0.0f);
		unitPanel.add(usp);
		
		scrollPanel.add(timeLabel = new JLabel(TR.get("Unit Time: fetching.")));
		// Battery or power supply wording depends on the product line. The voltage label exists in
		// both cases.
		if (SolartechVsAgile.solartech)
			scrollPanel.add(voltageLabel = new JLabel(TR.get("Battery Voltage: fetching.")));
		else 
			scrollPanel.add(voltageLabel = new JLabel(TR.get("Power Supply Voltage: fetching.")));
		scrollPanel.add(runtimeLabel = new JLabel(TR.get("Estimated Runtime: fetching.")));
		runtimeLabel.addMouseListener(this);
		scrollPanel.add(photoLabel = new JLabel(TR.get("Photocell Reading: fetching.")));
		scrollPanel.add(photoLimitLabel = new JLabel(TR.get("Photocell Limits: fetching.")));
		scrollPanel.add(temperatureLabel = new JLabel(TR.get("Temperature: fetching.")));
		scrollPanel.add(uptimeLabel = new JLabel(TR.get("Up-Time: fetching.")));
		scrollPanel.add(currentRuntimeLabel = new JLabel(TR.get("Current Run-Time: fetching.")));
		scrollPanel.add(lifetimeRuntimeLabel = new JLabel(TR.get("Lifetime Run-Time: fetching.")));
		// fpsLabel is created only when agility is set, so in other cases it stays null.
		if (SolartechVsAgile.agility)
			scrollPanel.add(fpsLabel = new JLabel(TR.get("Refresh Rate: fetching.")));
		scrollPanel.add(sizeLabel = new JLabel(TR.get("Resolution: fetching.")));
		scrollPanel.add(gpsLabel = new JLabel(TR.get("GPS Location: fetching.")));
		scrollPanel.add(compassLabel = new JLabel(TR.get("Sign Panel Heading: fetching.")));
		scrollPanel.add(softwareVersionLabel = new JLabel(TR.get("Software Version: fetching.")));
		gpsLabel.addMouseListener(this);
		
		labelPanel.add(Box.createHorizontalGlue());

		JPanel libraryPanel = new JPanel();
		libraryPanel.setOpaque(false);
		bodyPanel.add(libraryPanel);
		libraryPanel.setBorder(BorderFactory.createTitledBorder(ControlCenter.CMS_NAME + " Library"));
		libraryPanel.setLayout(new BoxLayout(libraryPanel, BoxLayout.PAGE_AXIS));
		

		JPanel toolbar = new JPanel();
		toolbar.setOpaque(false);
		libraryPanel.add(toolbar);
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
		
		button = new JButton(TR.get("Default"), EasyIcon.getIcon("/images/button_make_default_sequence.png"));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// This never-taken throw makes the IOException catch below legal to the
					// compiler.
					if (false) {
						throw (IOException) null;
					}
					Object selectedValue = activeLibraryList.getSelectedValue();
					if(selectedValue!=null)
						setDefaultMessageAsAppropriate(selectedValue.toString(), true);
					else
						alert(TR.get("You must select a message before it can be made the default message."));
				} catch (IOException ex) {
					alert(TR.get("Cannot set the default message: ") + ex.toString());
				}
			}
		});
		toolbar.add(button);
		button.setToolTipText(TR.get("Make the selected message the default message"));

		button = new JButton(TR.get("New"), EasyIcon.getIcon("images/button_add_new_sequence.png"));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getNewSequence(TR.get("Create Message"), new SequenceRequesterHandler());
			}
			
			class SequenceRequesterHandler implements SequenceRequester {
				public boolean handleRequestedSequence(Sequence sequence) {
					if (sequence == null)
						return true;
					
					if (sequence instanceof SequenceBuffer) {
						String seqTitle = sequence.getTitle();
						String newName;
						// Loops while the name is taken. Typing the same name again breaks out and
						// overwrites. Any other input, including null from Cancel, is tried as the
						// new name, and a null name ends the loop.
						for(newName = seqTitle;activeLibraryListModel.contains(newName);) {
							String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message") + " \"" + newName + "\" " + TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),newName);
							if(newName.equals(input)) {
								break;
							} else {
								newName = input;
							}
						}
						
						((SequenceBuffer)sequence).setTitle(newName);
					}
					
					try {						
						// The progress total is 4 steps. Only one is advanced here, and the
						// remainder depend on later replies.
						initializeProgressDisplay("Sending \"" + sequence.getTitle() + "\"", 4);
						setGuiBusy(true);
						librarian.sendItem(sequence);
						displayProgress(++progressValue);
						displayDriver.everythingWorkingPerfectly();						
						return true;
					} catch (IOException e) {
						alert(TR.get("Unable to insert message into ") + ControlCenter.CMS_NAME + TR.get(" library: ") + e.toString());
						e.printStackTrace();
						return false;
					}
				}
			}
			
		});
		toolbar.add(button);
		button.setToolTipText(TR.get("Put a new message in the library"));
		
		// this one also makes the new message be the default message
		button = new JButton(TR.get("New Default"), EasyIcon.getIcon("images/button_add_new_default_sequence.png"));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new MessageCompositionFrame(CmsUnitManagementPane.this, boardWidth, boardHeight, dataSourcesListModel, fontManager, new SequenceRequesterHandler(), CmsUnitManagementPane.this);
			}
			
			class SequenceRequesterHandler implements SequenceRequester {
				public boolean handleRequestedSequence(Sequence sequence) {
					if (sequence == null)
						return true;
					
					if (sequence instanceof SequenceBuffer) {
						String seqTitle = sequence.getTitle();
						String newName;
						for(newName = seqTitle; activeLibraryListModel.contains(newName);) {
							String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message") + " \"" + newName + "\" " + TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),newName);
							if(newName.equals(input)) {
								break;
							} else {
								newName = input;
							}
						}
						
						((SequenceBuffer)sequence).setTitle(newName);
					}
					
					initializeProgressDisplay("Sending \"" + sequence.getTitle() + "\"", 5);
					displayProgress(++progressValue);
					
					try {
						// The display runnable is keyed by title, so it fires only when the item
						// with that exact title is inserted. That makes the new message the
						// default.
						insertionActions.queueAction(sequence.getTitle(), new SetDisplayRunnable(sequence.getTitle()));
						librarian.sendItem(sequence);
						displayDriver.everythingWorkingPerfectly();
						return true;
					} catch (IOException e) {
						alert(TR.get("Unable to insert message into ") + ControlCenter.CMS_NAME + TR.get(" library: ") + e);
						e.printStackTrace();
						return false;
					}
				}

				class SetDisplayRunnable implements Runnable {
					String title;
					
					public SetDisplayRunnable(String title) {
						this.title = title;
					}
					
					public void run() {
						try {
							setDefaultMessageAsAppropriate(title, false);
							displayDriver.everythingWorkingPerfectly();
						} catch (IOException e) {
							alert(TR.get("Unable to set message as active message: ") + e);
							e.printStackTrace();
						}
					}
				}

			}
		});
		toolbar.add(button);
		button.setToolTipText(TR.get("Put a new message in the library and make it the default"));

		button = new JButton(TR.get("Edit"), EasyIcon.getIcon("images/button_edit.png"));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object selectedValue = activeLibraryList.getSelectedValue();
					if(selectedValue!=null) {
						String title = selectedValue.toString();
						initializeProgressDisplay("Fetching \"" + title + "\"", 2);
						// The editor is queued under the title before the request goes out, so the
						// fetched item opens the editor when it arrives.
						itemInsertionQueue.queueAction(title, new SequenceEditor(title));
						librarian.requestItem(title);
						displayProgress(++progressValue);
						
					} else {
						alert(TR.get("You must select a message before you can edit it."));
					}
				} catch (IOException ex) {
					alert(TR.get("Cannot edit message: ") + ex);
				}

			}
			
			class SequenceEditor implements Runnable {
				String seqTitle;
				
				public SequenceEditor(String title) {
					seqTitle = title;
				}
				
				public void run() {
					displayProgress(++progressValue);
					// The sequence comes from activeLibrarySequences, which must hold the fetched
					// item by the time this runs.
					getSequence(TR.get("Edit Message"), new SequenceRequesterHandler(seqTitle), activeLibrarySequences.get(seqTitle));
				}
			}
			
			class SequenceRequesterHandler implements SequenceRequester {
				String seqTitle;

				public SequenceRequesterHandler(String title) {
					seqTitle = title;
				}

				public boolean handleRequestedSequence(Sequence sequence) {
					if (sequence == null)
						return true;
					
					String title = sequence.getTitle();
					
					// Renaming is checked only when the title changed. Keeping the original title
					// overwrites the item being edited without asking.
					if (!seqTitle.equals(title)  &&  sequence instanceof SequenceBuffer) {
						String newName;
						// Reaching the original title again also ends the loop, because
						// overwriting the edited message itself is expected.
						for(newName = title; !seqTitle.equals(newName) && activeLibraryListModel.contains(newName);) {
							String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message") + " \"" + newName + "\" " + TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),newName);
							if (newName.equals(input)) {
								break;
							} else {
								newName = input;
							}
						}
						
						((SequenceBuffer)sequence).setTitle(newName);
					}
					
					try {						
						// Progress uses the title as first edited, even if the loop above renamed
						// the sequence.
						initializeProgressDisplay("Sending \"" + title + "\"", 3);
						librarian.sendItem(sequence);
						displayProgress(++progressValue);
						displayDriver.everythingWorkingPerfectly();						
						displayProgress(++progressValue);
						return true;
					} catch (IOException e) {
						alert(TR.get("Unable to insert message into ") + ControlCenter.CMS_NAME + TR.get(" library: ") + e.toString());
						clearProgress();
						e.printStackTrace();
						return false;
					}
				}
			};
		});
		toolbar.add(button);
		button.setToolTipText(TR.get("Edit the selected message."));

		button = new JButton(TR.get("Delete"), EasyIcon.getIcon("images/button_delete.png"));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				Object selectedValue = activeLibraryList.getSelectedValue();
				if (selectedValue == null) {
					alert(TR.get("You must select a message in order to delete it."));
					return;
				}
				
				String title = selectedValue.toString();
				
				// Blocked from deletion: the default message, any Quick Pick, and any message
				// named by a time- or data-based schedule.
				if (defaultSequence.equals(selectedValue)) {
					alert(TR.get("You may not delete the default message."));
				}
				else if (quickPicks.contains(selectedValue)) {
					alert(TR.get("The message you want to delete is in the Quick Picks library. Please remove it from Quick Picks before deleting it."));
				}
				else {
					boolean inASchedule = false;
					for (Schedule s : timeBasedSchedules) {
						if (title.equals(s.getScheduledSequence()))
							inASchedule = true;
					}

					for (Schedule s : dataBasedSchedules) {
						if (title.equals(s.getScheduledSequence()))
							inASchedule = true;
					}
					
					if (inASchedule) {
						alert(TR.get("The message \"") + title + TR.get("\" is in a schedule. Please delete the schedule before deleting this message."));
						return;
					}
					else {
						int choice=JOptionPane.showOptionDialog(CmsUnitManagementPane.this, TR.get("Are you sure that you want to delete the selected message?"), TR.get("Choose"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String [] {TR.get("Cancel"),TR.get("Delete")}, null);
						// Option 0 is "Cancel", because the custom button order puts Cancel first.
						// Closing the dialog returns -1 and goes on to delete.
						if(choice==0)
							return;
						try {
							setGuiBusy(true);
							initializeProgressDisplay(TR.get("Deleting") + " \"" + title + "\"", 2);
							displayProgress(++progressValue);
							// Preview rendering is stopped and cleared before the delete, so the
							// preview does not keep drawing a message that is being removed.
							previewRenderer.setRender(false);
							previewPanel.clearBoard();
							librarian.deleteItem(title);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						return;
					}
				}
			}
		});
		toolbar.add(button);
		button.setToolTipText(TR.get("Delete the selected message."));
		
		activeLibraryListModel = new DefaultListModel();
		activeLibraryList = new JList(activeLibraryListModel);
		activeLibraryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only the final selection triggers a fetch. Changes made while the selection is
				// still adjusting are skipped.
				if(!e.getValueIsAdjusting()) {
					try {
						Object item = activeLibraryList.getSelectedValue();
						// Programmatic list changes during a reset must not fire fetches, so they
						// are ignored while resetInProgress is set.
						if(item!=null && !resetInProgress) {
							setGuiBusy(true);
							String title = item.toString();
							// If a progress display is already running, this joins it instead of
							// starting a new 2-step display.
							if (progressMax == -1)
								initializeProgressDisplay(TR.get("Fetching ") + title, 2);
							librarian.requestItem(title);
							displayProgress(++progressValue);
						}
					} catch (IOException ex) {
						alert(TR.get("Error fetching message: ") + ex);
						clearProgress();
						ex.printStackTrace();
					}
				}
			}
		});
		
		activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
        JScrollPane sp = new JScrollPane(activeLibraryList);
        libraryPanel.add(sp);
		
		JPanel statusBar = new JPanel();
		rootPane.add(statusBar);
		statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.LINE_AXIS));

		progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		statusBar.add(progressBar);
		progressBar.setAlignmentY(0);
		progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
		progressBar.setBorderPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setStringPainted(false);
		
		encryptedStatusLabel = new JLabel(EasyIcon.getIcon("images/icon_locked.png"));
		encryptedStatusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		encryptedStatusLabel.setAlignmentY(0);
		encryptedStatusLabel.setVisible(false);
		statusBar.add(encryptedStatusLabel);

		connectionStatusLabel = new JLabel("Benchmarking...");
		statusBar.add(connectionStatusLabel);
		connectionStatusLabel.setAlignmentY(0);
		connectionStatusLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
		
		mousePane = new JPanel();
		// The mouse pane is the top layer (2). Its background is fully transparent and it is
		// non-opaque, so it catches mouse events without hiding the controls.
		add(mousePane, new Integer(2));
		
		mousePane.setLayout(new BoxLayout(mousePane, BoxLayout.PAGE_AXIS));

		mousePane.setBackground(new Color(0, 255, 0, 0));
		mousePane.setOpaque(false);
		mousePane.addMouseMotionListener(this);
		mousePane.addMouseListener(this);
	}
	/**
	 * Each schedule is checked against every known time-based and data-based schedule, and one
	 * that conflicts with any of them is skipped without notice; the progress bar still advances
	 * once per input schedule, so it always reaches schedules.size().
	 */
	private void importSchedules(List<Schedule> schedules) throws IOException {
		int pid = initializeProgressDisplay(TR.get("Importing Schedules..."), schedules.size());
            
		int i = 1;
		for (Schedule s : schedules) {
			boolean conflicts = false;
                    
			// The data-based list is only scanned when no time-based conflict was found, because
			// one conflict is enough to skip the schedule.
			for(Schedule cs : timeBasedSchedules) {
				if (s.conflicts(cs)) {
					conflicts = true;
					break;
				}
			}
                
			if (!conflicts) {
				for(Schedule cs : dataBasedSchedules) {
					if (s.conflicts(cs)) {
						conflicts = true;
						break;
					}
				}
			}

			if (!conflicts)
				scheduler.send(s);

			displayProgress(i++);
		}

		clearProgress(pid);
	}


        /**
         * Only time-based schedules that are not data driven and are active at the current second
         * are considered; if several are active, the last one in the list is the one named in the
         * alert.
         */
        public void warnIfScheduleIsActive() {

                Schedule active = null;
                // Schedules are compared in seconds, not milliseconds.
                long now = System.currentTimeMillis()/1000;
                
                for(int i = 0; i < timeBasedSchedules.size(); i++) {
                        Schedule s = timeBasedSchedules.get(i);

                        if (!s.isDataDriven() && s.isActive(now)) {
                                active = s;
                        }
                        else {
                                System.out.println("\tschedule does not conflict: " + s);
                        }
                }

                if (active != null) {
                        System.out.println("Drat!");
                        alert(TR.get("There is currently an active schedule. Active schedules take priority over the default message, so you will not see the default message which you have set until the active schedule expires or is deleted. (schedule: ") + active + ")");
                }
        }

        /**
         * All three layers get the same rectangle, so the glass and mouse panes cover the root
         * pane exactly; y is reset to 0 so they start at the top of this pane rather than at its
         * offset inside the parent.
         */
        public void doLayout() {
                java.awt.Rectangle r = getBounds();
                r.y = 0;
                if (rootPane!=null) rootPane.setBounds(r);
                if (glassPane!=null) glassPane.setBounds(r);
                if (mousePane!=null) mousePane.setBounds(r);
        }
        
        public boolean useLocalServer() {
                return false;
        }
        
        public SourceDaemon2 getLocalSourceDaemon() {
                return null;
        }
        
        public String getRemoteHostName() {
                return connectionAddress;
        }
        
        public ConnectionManager getConnectionManager() {
                return connectionManager;
        }
        
        public boolean useSharedConnection() {
                return true;
        }

        public void addListener(EventsPacketHandler h) {
                sourceDaemon.addListener(h);
        }
        public void removeListener(EventsPacketHandler h) {
                sourceDaemon.removeListener(h);
        }

        /**
         * The two arrays are parallel: sourceID[i] is paired with argument[i], and the pair is
         * keyed as "source::::argument" in the subscription counts.
         */
        public void subscribeToDataSource(String[] sourceID, String argument[]) {
                
                // eliminate any we've already subscribed to.
                ArrayList<Integer> subscribeTo = new ArrayList<Integer>();
                for (int i = 0; i < sourceID.length; i++) {
                        String key = sourceID[i] + "::::" + argument[i];
                        if (!dataSourceSubscriptions.containsKey(key)) {
                                subscribeTo.add(i);
                        }
                }
                
                // Only the pairs chosen above are sent, so the request arrays can be shorter than
                // the input arrays; with none chosen, a request of length zero is still sent.
                String[] sources = new String[subscribeTo.size()];
                String[] args = new String[subscribeTo.size()];
                int[] ids = new int[subscribeTo.size()];
                for (int i = 0; i < subscribeTo.size(); i++) {
                        sources[i] = sourceID[subscribeTo.get(i)];
                        args[i] = argument[subscribeTo.get(i)];
                }
                
                try {
                        sourceDaemon.subscribeData(0, boardWidth, boardHeight, 1, 1, sources.length, sources, args, ids);
                        
                        // Each key's count goes up by one per subscribe call, so that unsubscribe
                        // can cancel only when the last user leaves.
                        synchronized(dataSourceSubscriptions) {
                                for (int i = 0; i < sourceID.length; i++) {
                                        String key = sourceID[i] + "::::" + argument[i];
                                        if (dataSourceSubscriptions.containsKey(key)) {
                                                dataSourceSubscriptions.put(key, dataSourceSubscriptions.get(key) + 1);
                                        }
                                        else {
                                                dataSourceSubscriptions.put(key, 1);
                                        }
                                }
                        }
                        // The sign sends a source's text when it is subscribed to and when it changes, so a
                        // user of a subscription already made gets the latest text from here.
                        for (int i = 0; i < sourceID.length; i++)
                                if (!subscribeTo.contains(i) && latestTextData.containsKey(sourceID[i])) sourceDaemon.dispatchPacket(latestTextData.get(sourceID[i]));
                } catch (IOException ex) {
                        alert(TR.get("Unable to get the needed data sources:") + " " + ex);
                }
        }

        /**
         * An unknown key returns at once without contacting the daemon.
         */
        public void unsubscribeToDataSource(String sourceID, String argument) {
                
                String key = sourceID + "::::" + argument;
                int count;
                
                synchronized(dataSourceSubscriptions) {
                        if (!dataSourceSubscriptions.containsKey(key)) return;
                        // A count of 1 or less removes the key, so the next subscribe
                        // starts again from 1, whether or not the cancellation below goes through.
                        count = dataSourceSubscriptions.get(key);
                        if (count <= 1) dataSourceSubscriptions.remove(key);
                        else dataSourceSubscriptions.put(key, count - 1);
                }
                
                try {
                        // Only the last user of the subscription cancels it.
                        if (count <= 1)
                                sourceDaemon.cancelSubscription(dataSourceSubscriptionIDs.get(key));
                } catch (IOException ex) {
                        alert(TR.get("Unable to unsubscribe from") + " " + sourceID + ": " + ex);
                }
        }

        /**
         * The lookup order is the cached value, then the remote value, then the built-in default,
         * then the empty string; the result is never null.
         */
        public String getConfiguration(String id) {
                String val = configurationVariables.get(id);
                
                if (val != null) {
                        return val;
                }

                // A one-element array serves as both the result holder and the monitor, so the
                // callback, which runs on another thread, can hand back the value and wake this
                // thread.
                final String value[] = new String[1];
                requestConfigurationVariable(id, new AugmentedRunnable() {
                                public void run(Object o) {
                                        synchronized(value) {
                                                value[0] = o.toString();
                                                value.notify();
                                        }
                                }
                        });

                synchronized(value) {
                        // The loop re-checks value[0] after every wake-up, so an early or spurious
                        // wake-up does not end the wait; at most three 10-second waits are made,
                        // 30 seconds in all, and this blocks the calling thread for that long.
                        for (int i = 0; value[0] == null && i < 3; i++) { // wait a max of 30 seconds
                                try {
                                        value.wait(10000);
                                }
                                catch (Exception ign) {}
                        }
                }
                if (value[0] != null) {
                        return value[0];
                }

                // When no reply arrives in time, the default map is used; the remote value is not
                // stored in configurationVariables here.
                val = defaultConfigurationValues.get(id);
                
                return (val != null) ? val : "";

        }
        
        public void setFlashingBeaconsOn(boolean on) {
                try {
                        infoDaemon.sendConfiguration("Flashing Beacons", on ? "on" : "off");
                } catch (Exception ex) {
                        alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
                }
        }

        /**
         * The control mode is sent first, and then the lamp state to match it; for "auto" the
         * lamps are switched on only if the current message has a FlashingBeaconsAnnotation.
         */
        public void setFlashingBeaconsControl(String state) {
                try {
                        infoDaemon.sendConfiguration("Flashing Beacons Control", state);

                        if ("on".equals(state)) {
                                infoDaemon.sendConfiguration("Flashing Beacons", "on");
                        }
                        if ("off".equals(state)) {
                                infoDaemon.sendConfiguration("Flashing Beacons", "off");
                        }
                        if ("auto".equals(state)) {
                                boolean on = false;

                                // This reads currentMessage, so "auto" expects a message to be
                                // loaded; any exception raised here goes to the handler below and
                                // is shown as an alert.
                                for (Annotation a : currentMessage.getAnnotations()) {
                                        if (a instanceof FlashingBeaconsAnnotation) {
                                                on = true;
                                        }
                                }

                                infoDaemon.sendConfiguration("Flashing Beacons", on ? "on" : "off");
                        }
                
                } catch (Exception ex) {
                        alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
                }
        }

        public void setEventScheduleEditor() {
                if (dataBasedScheduleEditor != null) {
                        javax.swing.SwingUtilities.invokeLater(eventEditorSetter);
                }
        }

        EventEditorSetter eventEditorSetter = new EventEditorSetter();
        class EventEditorSetter implements Runnable {
                public void run() {
                        // The set is copied under the list's lock and then handed to the editor on
                        // the Swing thread, so the editor gets a sorted snapshot that later list
                        // changes do not alter.
                        Set<Schedule> s = null;
                        
                        synchronized(dataBasedSchedules) {
                                s = new TreeSet<Schedule>(dataBasedSchedules);
                        }
                        
                        dataBasedScheduleEditor.editor.setSchedules(s);
                }
        }

        public void setTimeBasedScheduleEditor() {
                if (timeBasedScheduleEditor != null) {
                        javax.swing.SwingUtilities.invokeLater(timeBasedEditorSetter);
                }
        }

        TimeBasedEditorSetter timeBasedEditorSetter = new TimeBasedEditorSetter();
        class TimeBasedEditorSetter implements Runnable {
                public void run() {
                        Set<Schedule> s = null;
                        
                        synchronized(timeBasedSchedules) {
                                s = new TreeSet<Schedule>(timeBasedSchedules);
                        }

                        timeBasedScheduleEditor.editor.setSchedules(s);
                }
        }

        /**
         * An empty softwareVersion, meaning the version is not yet known, makes this return false.
         */
        public boolean softwareVersionLaterThan(String version) {

                        if ("".equals(softwareVersion) ||
                            !Utilities.compareVersions(softwareVersion, version))
                                return false;

                return true;
        }

        /**
         * The arguments are in the opposite order from softwareVersionLaterThan, and there is no
         * check for an empty version here.
         */
        public boolean softwareVersionEarlierThan(String version) {
                return Utilities.compareVersions(version, softwareVersion);
        }

        public void setScheduleCalendar() {
                SwingUtilities.invokeLater(scheduleSetter);
        }

        ScheduleSetter scheduleSetter = new ScheduleSetter();
        class ScheduleSetter implements Runnable {
                public void run() {
                        int dayCount = scheduleCalendar.getDayCount();
                        long startDate = scheduleCalendar.getFirstDate();
                        scheduleCalendar.getLastDate();

                        // Each day gets one byte, holding one bit for each of its eight three-hour
                        // periods, plus the set of schedules that touch any of those periods.
                        byte[] days = new byte[dayCount];
                        Set<Schedule>[] scheduleLoads = (Set<Schedule>[]) new Set[dayCount];
                        for(int i = 0; i < dayCount; i++) {
                                scheduleLoads[i] = new TreeSet<Schedule>();
                        }

                        long d = startDate;

                        // each day is split into eight three-hour periods, one bit per period
                        SingletonSchedule period = new SingletonSchedule(0, d, d + 10799, "");

                        // Period p covers seconds d + p*10800 through d + p*10800 + 10799, where
                        // 10800 is three hours. For example, p = 13 belongs to day 13/8 = 1 and
                        // sets bit 13%8 = 5, which is 15:00 to 17:59 of the second day measured
                        // from startDate.
                        for (int p = 0; p < 8*dayCount; p++) {
                                for(Schedule s : timeBasedSchedules) {
                                        period.setDates(d + p*10800, d + p*10800 + 10799);

                                        // Priority is ignored here, so the calendar shows every
                                        // schedule that overlaps a period, even one that another
                                        // schedule would outrank.
                                        if (s.conflictsNoPriority(period)) {
                                                scheduleLoads[p/8].add(s);
                                                days[p/8] |= 1 << (p%8);
                                        }
                                }
                        }

                        scheduleCalendar.setDays(days);
                        scheduleCalendar.setSchedules(scheduleLoads);
                        scheduleCalendar.repaint();
                }
        }

        /**
         * Months are numbered 0 to 11 here. Moving forward from month 11 gives year + 12/12 = year
         * + 1 and month 12%12 = 0; from any other month the year stays the same.
         */
        public void goToNextCalendar() {
                MonthCalendar current = scheduleCalendar;
                // A calendar that was already built and left by going back is reused, so the
                // history behaves like a browser's back and forward stacks.
                if (laterMonthCalendars.size() > 0) {
                        scheduleCalendar = laterMonthCalendars.removeLast();
                }
                else {
                        int year = scheduleCalendar.getYear();
                        int month = scheduleCalendar.getMonth();
        
                        scheduleCalendar = 
                                new MonthCalendar(this,
                                                  year + (month+1)/12, (month+1)%12,
                                                  fontManager,
                                                  scheduler,
                                                  dataSourcesListModel);
                        scheduleCalendar.setBoardSize(boardWidth, boardHeight);
                        calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
                }

                calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
                setScheduleCalendar();
                calendarHeading.setText(scheduleCalendar.getHeading());
                        
                // The month being left is pushed onto the earlier stack so that going back returns
                // to it.
                earlierMonthCalendars.add(current);
        }

        public void goToPreviousCalendar() {
                MonthCalendar current = scheduleCalendar;
                if (earlierMonthCalendars.size() > 0) {
                        scheduleCalendar = earlierMonthCalendars.removeLast();
                }
                else {
                        int year = scheduleCalendar.getYear();
                        int month = scheduleCalendar.getMonth();
        
                        // Integer division truncates toward zero, so (month-12)/12 is -1 only for
                        // month 0 (-12/12) and 0 for months 1 to 11 (for example -11/12 = 0);
                        // going back from month 0 gives year - 1 and month 11.
                        scheduleCalendar = 
                                new MonthCalendar(this,
                                                  year + (month-12)/12, month-1<0?11:month-1,
                                                  fontManager,
                                                  scheduler,
                                                  dataSourcesListModel);
                        scheduleCalendar.setBoardSize(boardWidth, boardHeight);
                        calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
                }
                
                calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
                setScheduleCalendar();
                calendarHeading.setText(scheduleCalendar.getHeading());

                laterMonthCalendars.add(current);
        }


        /**
         * userInputReceived is cleared before the dialog is queued, so a waiting thread cannot see
         * the answer to an earlier error.
         */
        public void commErrorAbortRetry(String error, Object lock) {
                userInputReceived = false;

                SwingUtilities.invokeLater(new AbortPopup(error, lock));
        }
        class AbortPopup implements Runnable {
                
                String text;
                Object lock;
                
                public AbortPopup(String text, Object lock) {
                        this.text = text;
                        this.lock = lock;
                }

                public void run() {
                        int ret = JOptionPane.
                                showOptionDialog(null,
                                                 text,
                                                 "Communications Error",
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.ERROR_MESSAGE,
                                                 null,
                                                 new String[] { TR.get("Abort"), TR.get("Retry") },
                                                 TR.get("Retry"));

                        // Option 0 is "Abort"; "Retry", or closing the dialog (which returns -1),
                        // counts as not aborting.
                        userWantsToAbort = (ret == 0);
                        userInputReceived = true;

                        // The answer flags are written before notifyAll, so a thread woken on lock
                        // reads the new values.
                        synchronized(lock) {
                                lock.notifyAll();
                        }
                }
        }
        
        
        /**
         * The progress total is 2 steps, and progressValue is advanced once here; when
         * initiateProgress is false the shared counter continues from where an earlier display
         * left it.
         */
        public void setDefaultMessage(String messageTitle, boolean initiateProgress) {
                try {
				if (initiateProgress)
					initializeProgressDisplay(TR.get("Setting Default Message to") + " \"" + messageTitle + "\"", 2);

                        scheduler.setDefaultSequence(messageTitle);
				displayProgress(++progressValue);
                    
                        // The refresh timer is restarted with a 1-second initial delay so the
                        // display is read back after the scheduler has had a moment to switch
                        // messages.
                        displayDriver.everythingWorkingPerfectly();
                        displayRefreshTimer.setInitialDelay(1000);
                        displayRefreshTimer.restart();
                } catch (IOException ex) {
                        alert(TR.get("Cannot set the default message:") + " " + ex);
                }
        }

        public void setOverrideMessage(String messageTitle, boolean initiateProgress) {
                try {
				if (initiateProgress)
					initializeProgressDisplay(TR.get("Setting Override Message to") + " \"" + messageTitle + "\"", 2);

                        scheduler.setOverrideSequence(messageTitle);
				displayProgress(++progressValue);
                    
                        displayDriver.everythingWorkingPerfectly();
                        displayRefreshTimer.setInitialDelay(1000);
                        displayRefreshTimer.restart();
                } catch (IOException ex) {
                        alert(TR.get("Cannot set the Override Message:") + " " + ex);
                }
        }

        public void clearOverrideMessage(boolean initiateProgress) {
                try {
				if (initiateProgress)
					initializeProgressDisplay(TR.get("Clearing the Override Message"), 2);

                        // An empty title is what clears the override.
                        scheduler.setOverrideSequence("");
				displayProgress(++progressValue);
                    
                        displayDriver.everythingWorkingPerfectly();
                        displayRefreshTimer.setInitialDelay(1000);
                        displayRefreshTimer.restart();
                } catch (IOException ex) {
                        alert(TR.get("Cannot set the Override Message:") + " " + ex);
                }
        }

        /**
         * The handler is queued under the file name before the request is sent, so a reply that
         * comes back quickly still finds its handler.
         */
        public void fetchFile(final String filename, AugmentedRunnable handler) {
                downloadedFiles.queueAction(filename, handler);
                try {
                        infoDaemon.getFile(filename);
                } catch (Exception ex) {
                        ex.printStackTrace();
                        alert(TR.get("Unable to fetch") + " " + filename + ": " + ex);
                }
        }
        
        public void fetchFile(final String full_filename) {
                downloadedFiles.queueAction(full_filename, new AugmentedRunnable() {
                                public void run(Object arg) {
                                        InfoFileManagementPacket p = (InfoFileManagementPacket) arg;
                                        int si = full_filename.lastIndexOf('/');
                                        String file_name = full_filename.substring(si+1);
                                        File destination = null;
                                        
                                        // On Linux the file goes straight to /tmp under its own
                                        // base name, replacing any file of that name; on other
                                        // systems the user picks the location.
                                        if (System.getProperty("os.name").equals("Linux")) {
                                                destination = new File("/tmp/" + file_name);
                                        }
                                        else {
                                                // Make the user pick a save location.
                                                JFileChooser fileChooser = new JFileChooser();
                                        
                                                fileChooser.setSelectedFile(new File(file_name));
                                                fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("I Have The Power Save Directory", ".")));
                                                int ret = fileChooser.showSaveDialog(ControlCenter.frame);

                                                // Only an approved save updates the remembered
                                                // directory.
                                                if (ret == JFileChooser.APPROVE_OPTION) {
                                                        ControlCenter.preferences.put("I Have The Power Save Directory", fileChooser.getCurrentDirectory().getAbsolutePath());
                                                        destination = fileChooser.getSelectedFile();
                                                }
                                        }

                                        // the user cancelled the save dialog
                                        if (destination == null) {
                                                return;
                                        }
                                        
                                        try {
                                                p.writeFile(destination);
                                                System.out.println("Wrote " + full_filename + " to " + destination.getAbsolutePath());
                                        } catch (Exception ex) {
                                                alert(TR.get("Unable to write") + " " + destination.getAbsolutePath() + ": " + ex);
                                        }
                                }
                        });
                try {
                        infoDaemon.getFile(full_filename);
                } catch (Exception ex) {
                        ex.printStackTrace();
                        alert(TR.get("Unable to fetch") + " " + full_filename + ": " + ex);
                }
        }


        /**
         * The upload runs on its own thread so that the caller, which may be the Swing thread, is
         * not blocked while the file is sent.
         */
        public void putFile(final String destName, final File f) {
                Log.info("CMS", "putFile(%s, %s)", destName, f.getAbsolutePath());
                
                new Thread() {
                        public void run() {
                                long count = f.length();
                                // The progress maximum is the byte count plus 20, so the bar does
                                // not reach its end until the steps after the transfer are done;
                                // the cast to int limits the size the bar can show correctly.
                                int pid = initializeProgressDisplay(TR.get("Uploading") + " " + destName, (int) count + 20);

                                System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                                System.out.println("uploading...");
                                try {
                                        // The file is sent in chunks through a 256 KiB (1<<18
                                        // bytes) buffer.
                                        infoDaemon.putFile(destName, f, new byte[1<<18], new ProgressListener() {
                                                        public void progress(int done, int total) {
                                                                if (done > 0) displayProgress(done);
                                                                System.out.print("\r" + done + " of " + total);
                                                        }
                                                });
                                        // The executable flag of the local file is copied to the
                                        // remote copy, and an MD5 of the remote copy is then
                                        // requested.
                                        if (f.canExecute()) {
                                                infoDaemon.setFilePermissions(destName, true);
                                        }
                                        infoDaemon.requestMD5(destName);
                                }
                                catch (Exception ex) {
                                        System.out.println("");
                                        Log.warn("CMS", ex);
                                }
                                finally {
                                        // The progress display is cleared in every case, including
                                        // when the upload fails; failures are only logged, not
                                        // shown to the user.
                                        clearProgress(pid);
                                        System.out.println("");
                                }
                        }
                }.start();
        }

        public void setFileExecutable(String name) {
                try {
                        infoDaemon.setFilePermissions(name, true);
                }
                catch (Exception ex) {
                        ex.printStackTrace();
                        alert(TR.get("Unable to set file executable:") + " " + ex);
                }
        }
	public void deleteFile(String filename) {
		if(JOptionPane.showConfirmDialog(null,
				TR.get("Are you sure that you want to delete "+filename),
				TR.get("Delete"), JOptionPane.YES_NO_OPTION)==0) {
			try {
				infoDaemon.deleteFile(filename);
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void getFileMD5(String filename) {
		try {
			infoDaemon.requestMD5(filename);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void getDirectoryList(String directoryName) {
		try {
			infoDaemon.requestDirectoryListing(directoryName);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void testDelete() {
		try {
			infoDaemon.deleteFile("/tmp/python_debug.old.txt");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The wait before reconnecting is 180 seconds with a secure protocol present and 310 without.
	 */
	public void rebootUnit() {
		if (secureProtocol != null)
			rebootUnit(180);
		else
			rebootUnit(310);
	}

	/**
	 * When not connected, a normal reboot cannot be sent and the emergency path is used instead.
	 */
	public void rebootUnit(int postDelay) {
		if (currentlyConnected)
			normalReboot(postDelay);
		else
			emergencyReboot();
	}

	public void normalReboot(int postDelay) {
		if (infoDaemon == null) {
			JOptionPane.showMessageDialog(this, TR.get("Unable to reboot the machine because we are not connected to it."));
			return;
		}

		// Protocol version 0 has no reboot command.
		if (infoDaemon.getProtocolVersion() < 1) {
			alert("Rebooting units is only supported for units with software version 1.9.3 or later.");
			return;
		}

		try {
			infoDaemon.rebootMachine();

			// The refresh timer stops first so no periodic request is sent while the link goes
			// down.
			displayRefreshTimer.stop();
			// postDelay is in seconds; the reconnect logic waits this long so it does not hit the
			// unit while it boots.
			secondsToWaitBeforeReconnect = postDelay; // No link while the machine reboots.

			// A one-second pause gives the reboot command time to be sent before the renderers
			// stop and the link closes.
			try { Thread.sleep(1000); }
			catch(InterruptedException ex) {}

			sequenceRenderer.setRender(false);
			previewRenderer.setRender(false);

			setGuiBusy(false);

			clearProgress();

			if (displayRefreshTimer != null)
				displayRefreshTimer.stop();

			connectionManager.disconnect();

		}
		catch (IOException ex) {
			JOptionPane.showMessageDialog(this, TR.get("Unable to reboot unit: ")+ex);
		}
	}

	public void setIntensityCurve(String name, int[] curve) {
		StringBuffer c = new StringBuffer();

		// Builds a comma list with no trailing comma, e.g. {10,50,100} gives "10,50,100"; an empty
		// array gives "".
		for(int i=0; i<curve.length; i++) {
			c.append(curve[i]);

			if(i!=curve.length-1) {
				c.append(',');
			}
		}

		try {
			// The name is sent before the curve values.
			infoDaemon.sendConfiguration("Intensity Curve Name", name);
			infoDaemon.sendConfiguration("Intensity Curve", c.toString());
		} catch(IOException ex) {
			alert(TR.get("Unable to set unit's intensity curve: ")+ex);
		}
	}
	public void info(String text) {
		SwingUtilities.invokeLater(new AlertPopup(text, JOptionPane.INFORMATION_MESSAGE));
	}

	public void alert(String text) {
		SwingUtilities.invokeLater(new AlertPopup(text));
	}

	// Only one alert popup is shown at a time; further alerts raised while
	// one is open are dropped.
	class AlertPopup implements Runnable {
		final String text;
		final int type;
		public AlertPopup(String text) {
			this.text = text;
			this.type = JOptionPane.ERROR_MESSAGE;
		}
		public AlertPopup(String text, int type) {
			this.text = text;
			this.type = type;
		}
		public void run() {
			boolean ours = false;

			// The flag is checked and claimed under the lock, so when several popups are queued
			// only the first one shows; the rest return without showing anything.
			synchronized(ALERT_LOCK) {
				if (!alertInProgress)
				{
					ours = true;
					alertInProgress = true;
				}
			}

			if(ours)
			{
				// Texts over 60 characters go in a wrapped, read-only scroll area of 400x100 so a
				// long message does not widen the dialog past the screen.
				if(text.length()>60) {
					JTextArea textArea = new JTextArea(text);
					textArea.setEditable(false);
					textArea.setLineWrap(true);
					textArea.setWrapStyleWord(true);

					JScrollPane scrollPane = new JScrollPane(textArea);
					scrollPane.setPreferredSize(new Dimension(400,100));

					JOptionPane.showMessageDialog(null, scrollPane, TR.get("Error"), type);
				} else {
					JOptionPane.showMessageDialog(null, text, TR.get("Error"), type);
				}

				// The flag is cleared only after the modal dialog closes, so alerts raised while
				// it is open are dropped, not queued.
				synchronized(ALERT_LOCK) {
					alertInProgress = false;
				}
			}
		}
	}

	/**
	 * Static, so the one-popup rule covers every pane in the process, not each unit.
	 */
	private static volatile boolean alertInProgress = false;
	private static final Object ALERT_LOCK = new Object();
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		if(source == displayRefreshTimer) {

			long now = System.currentTimeMillis();

			// The disconnect path runs only when the inactivity timer is enabled and clicks are
			// allowed; otherwise lastMouseAction is pushed to now each tick, so a later switch to
			// the timer never sees stale idle time.
			if(useDisconnectTimer && allowMouseClicks && (now > (lastMouseAction + inactivityTime))) {
				noRecentMouseActivity = true;
				// Threads waiting on inactivityLock are woken only after noRecentMouseActivity is
				// set, so on waking they see the idle state.
				synchronized (inactivityLock ) {
					inactivityLock.notifyAll();
				}
				temporarilyDisconnect();
			} else {
				if(!useDisconnectTimer) {
					lastMouseAction = now;
				}

				// The periodic requests are only sent on every 15th timer tick.
				runner.enqueue(
					new Runnable() {
						@Override
						public void run() {
						// Below protocol version 2 the unit is polled for time, runtimes and
						// sequence; from version 2 on only the health check is sent.
						if(infoDaemon.getProtocolVersion() < 2) { // QUERY SEQUENCE

							try {
								// The counter starts at -1, so the first tick yields 0 and sends
								// the full set at once; after that it cycles 0..14, sending it on
								// every 15th tick.
								dataFetchSkipCount = (dataFetchSkipCount + 1) % 15;

								if (dataFetchSkipCount == 0) {
									displayDriver.everythingWorkingPerfectly();

									infoDaemon.getTime();

									// A link-quality request goes out only when the time marker is
									// -1; any other value means a request is pending or this path
									// is not in use.
									if(linkQualitySequenceRequestTime == -1) {
										try {
											linkQualitySequenceRequestTime	= System.currentTimeMillis();
											librarian.requestItem("_blank");
										}
										catch(IOException ex) {
											connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
										}
									}

									if(infoDaemon.getProtocolVersion() > 0) {
										infoDaemon.requestConfiguration("Uptime");
										infoDaemon.requestConfiguration("Current Runtime");
										infoDaemon.requestConfiguration("Lifetime Runtime");
									}
								}

								// Older display drivers get a sequence query on every tick, not
								// just every 15th.
								if (displayDriver.getProtocolVersion() < 1)
									displayDriver.querySequence();
							} catch (IOException ex) {
								// On a send failure the timer stops and the counter goes back to
								// -1, so a restarted timer fetches again on its first tick.
								displayRefreshTimer.stop();
								dataFetchSkipCount = -1;
							}
						} else { // EVERYTHING WORKING PERFECTLY

							dataFetchSkipCount = (dataFetchSkipCount + 1) % 15;

							if (dataFetchSkipCount == 0) {
								try {
									displayDriver.everythingWorkingPerfectly();
								} catch (IOException ex) {
									displayRefreshTimer.stop();
									dataFetchSkipCount = -1;
								}
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Any time-based schedule, or more than the single dynamic data-based entry at index 0, counts
	 * as non-standard.
	 */
	public boolean unitUsesNonStandardSchedules() {
		if(timeBasedSchedules.size()>0) return true;
		if(dataBasedSchedules.size()>1) return true;
		return false;
	}

	public void setDefaultMessageAsAppropriate(String messageTitle, boolean initiateProgress) {
		if(messageTitle==null) {
			throw new IllegalArgumentException("messageTitle may not be null.");
		}

		// If there are time-based or non-dynamic data-based schedules, set them appropriately.
		if(unitUsesNonStandardSchedules()) {
			askToSetOverrideSchedule(messageTitle, initiateProgress);
		} else {
			try {
				if(initiateProgress) {
					// The progress display is set for 2 steps; this method advances it by one.
					initializeProgressDisplay(TR.get("Setting Default Message to")+" \""+messageTitle+"\"",2);
				}

				scheduler.setDefaultSequence(messageTitle);

				displayProgress(++progressValue);
			} catch(IOException ex) {
				showText(TR.get("Unable to set default message:")+" "+ex);
			}
		}
	}

	public void loadFontManagerFromOnDiskCache() {
		final String fontDir = unitData.unitDataDirectory + "fonts" + File.separator;

		// The digest is read into a local once so the null check uses one value.
		byte[] dig = fontCacheDigest;

		if(dig != null) {
			try {
				FileUtils.writeFile(new File(unitData.unitDataDirectory+"fonts.md5"), fontCacheDigest);
			} catch(Exception ex) {
				alert(TR.get("Unable to finalize the font cache: ")+ex);
			}
		} else {
			alert(TR.get("Unable to finalize the font cache: no digest present."));
		}

		// The layout font list is copied from the classpath into the font directory before the
		// manager is built, so the manager can read it.
		InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/dynamic_layout_fonts.txt");

		if(in!=null) {
			try {
				FileUtils.writeFile(fontDir+"dynamic_layout_fonts.txt",in);
				in.close();
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		}

		// A new font manager is given to both renderers so that rendering and preview use the same
		// fonts.
		fontManager = new DisplayFontManager(fontDir);

		if (sequenceRenderer!=null) sequenceRenderer.setFontManager(fontManager);
		if (previewRenderer!=null) previewRenderer.setFontManager(fontManager);

		setFontSetMenuFromFontList();
	}

	private void setFontSetMenuFromFontList() {
		// The US font set is recognized by the presence of two of its RoadSafety fonts.
		String fonts;
		final String fontDir = unitData.unitDataDirectory + "fonts" + File.separator;

		try {
			fonts = FileUtils.slurp(fontDir + "fontList.txt");
		} catch(IOException ex) {
			 // A missing font list gives an empty string, so no font set is matched and, on
			 // Solartech builds, the last branch clears the menu choices.
			 fonts = "";
		}

		if (infoDaemon.getProtocolVersion() < 2) {
			controlCenter.menuItemFontSet.setEnabled(false);
		} else {
			controlCenter.menuItemFontSet.setEnabled(true);

			if(SolartechVsAgile.solartech) {
				// The checks run in order and the first match wins; Power Miser is chosen only
				// when the bold 7px US font is absent.
				if (fonts.indexOf("11pxRoadSafety.cfi")>=0 && fonts.indexOf("7pxRoadSafety-bold.cfi")>=0) {
					controlCenter.menuItemFontUS.setSelected(true);
				} else if (fonts.indexOf("11pxRoadSafety_Power_Miser.cfi")>=0 && fonts.indexOf("7pxRoadSafety-bold.cfi")==-1) {
					controlCenter.menuItemFontUSPowerMiser.setSelected(true);
				} else if (fonts.indexOf("7pxRoadSafety-normal.cfi")>=0) {
					controlCenter.menuItemFont3Line.setSelected(true);
				} else if(fonts.indexOf("8pxCanadian_French-condensed")>=0) {
					controlCenter.menuItemFontCanadian.setSelected(true);
				} else if(fonts.indexOf("Canadian_French_MTO.cfi")>=0) {
					controlCenter.menuItemFontMTO.setSelected(true);
				} else if(fonts.indexOf("13pxInternational.cfi")>=0) {
					controlCenter.menuItemFontInternational.setSelected(true);
				} else {
					controlCenter.menuItemFontUS.setSelected(false);
					controlCenter.menuItemFontMTO.setSelected(false);
					controlCenter.menuItemFontInternational.setSelected(false);
				}
			}
		}
	}

	public void requestPhotocellLimits() throws IOException {
		infoDaemon.getPhotocellLimits();
	}

	public int[] getPhotocellLimits() {
		return new int[] { photocellMin, photocellMax };
	}

	public void setPhotocellLimits(int min, int max) {
		try {
			infoDaemon.setPhotocellLimits(min, max);
		}
		catch(IOException ex) {
			alert(TR.get("Unable to set unit's photocell limits: ")+ex);
		}
	}

	/**
	 * The new time takes effect only after the reboot that follows.
	 */
	public void setTime(final long time, final String timezone) throws IOException {
		infoDaemon.setTime(time, timezone);
		rebootUnit();
		alert(TR.get("The unit has been rebooted so that the new time will take effect."));
	}

	public boolean requestTime() {
		try {
			infoDaemon.getTime();
			return true;

		} catch (IOException ex) {
			alert(TR.get("Unable to fetch time: ")+ex);
			return false;
		}
	}

	public void addTimeListener(ObjectNotifiable listener) {
		timeListeners.add(listener);
	}

	public void removeTimeListener(ObjectNotifiable listener) {
		timeListeners.remove(listener);
	}

	public void setCommSecret(byte[] data) {
		try {
			infoDaemon.setSecret(data);
		}
		catch(IOException ex) {
			alert(TR.get("Unable to set the password: ")+ex);
		}
	}

	public void setWebPassword(String username, String password) {
		boolean disabling = false;

		// An empty password disables the web interface; the user must confirm, and after it is
		// sent the unit is rebooted.
		if("".equals(password)) {
			int ret = JOptionPane.showConfirmDialog(null,
					TR.get("Setting the password blank will disable the Web Interface"),
					TR.get("Disable Web Interface"), JOptionPane.YES_NO_OPTION);

			if(ret != JOptionPane.YES_OPTION) return;

			disabling = true;
		}

		try {
			infoDaemon.sendConfiguration("Web Interface Username", username);
			infoDaemon.sendConfiguration("Web Interface Password", password);

			if(disabling) {
				alert(TR.get("You have chosen to disable web requests. The unit will now be rebooted so that the web server stops consuming resources."));
				rebootUnit();
			}
		} catch(IOException ex) {
			alert(TR.get("Unable to set the web password: ")+ex);
		}
	}

	public void setNtcipCommunityString(String communityString) {
		try {
			infoDaemon.sendConfiguration("NTCIP Administrator Community String", communityString);
		} catch(Exception ex) {
			alert(TR.get("Unable to set NTCIP/UTMC password:")+" "+ex);
		}
	}
	public void setRadarUnits(String units) {
		// An unchanged value sends nothing.
		if(units.equals(radarUnits)) return;

		try {
			// The flag is set before sending and is not cleared here, even if sending fails.
			settingRadarConfig = true;
			infoDaemon.sendConfiguration("Radar Gun Units", units);
		} catch(IOException ex) {
			alert(TR.get("Unable to set the NTCIP status: ")+ex);
		}
	}

	public void refreshCmsInformation() {
		try {
			displayDriver.everythingWorkingPerfectly();

			if(infoDaemon.getProtocolVersion() >= 1) {
				infoDaemon.requestConfiguration("Uptime");
				infoDaemon.requestConfiguration("Current Runtime");
				infoDaemon.requestConfiguration("Lifetime Runtime");

				if(infoDaemon.getProtocolVersion() >= 2) {
					if(SolartechVsAgile.agility) {
						infoDaemon.requestConfiguration("Frames Per Second");
					}

					// if the unit reports a projected runtime, use it
					if(!"".equals(configurationVariables.get("Projected Runtime")))	{
						infoDaemon.requestConfiguration("Projected Runtime");
					} else {
						// otherwise use our legacy expected battery life configuration values
						infoDaemon.requestConfiguration("Battery Life 3days");
						infoDaemon.requestConfiguration("Battery Life 7days");
						infoDaemon.requestConfiguration("Battery Life 14days");
						infoDaemon.requestConfiguration("Battery Life 21days");
						infoDaemon.requestConfiguration("Battery Life 28days");
					}

					infoDaemon.requestConfiguration("Battery Voltage");
					infoDaemon.requestConfiguration("Temperature");
					infoDaemon.requestConfiguration("NTCIP Interface Status");
					infoDaemon.requestConfiguration("Radar Gun Is Configurable");
					infoDaemon.requestConfiguration("Raw Photocell Reading");

					infoDaemon.requestConfiguration("GPS Data");
					infoDaemon.requestConfiguration("Compass Reading");
					infoDaemon.requestConfiguration("Adaptive Blanking Level");
					infoDaemon.requestConfiguration("Current Photocell Limits");

					infoDaemon.requestConfiguration("Power Source");
					infoDaemon.requestConfiguration("Flashing Beacons");

					if(emsDataAvailable) {
						// Only log entries the cache marks out of date are requested, and none at
						// all when the count is zero.
						int out_of_date_count = historicalEmsDataCache.getOutOfDateCount();
						if(out_of_date_count>0) {
							infoDaemon.requestEmsDataLog(true,true,true,true,out_of_date_count,1);
						}

						infoDaemon.requestEmsCurrentData();
					}

					"2.6.3".indexOf("inhouse");
				}

				updateInfoTimeStampLabel();
			}
			infoDaemon.getTime();

			// Time the request for the blank sequence to measure link quality.
			try {
				// The time is stamped before the request so the reply's round-trip time can be
				// measured from it.
				linkQualitySequenceRequestTime = System.currentTimeMillis();

				librarian.requestItem("_blank");
			}
			catch(IOException ex) {
				connectionStatusLabel.setText(TR.get("Link Quality: ERROR"));
			}

			// Drivers below protocol version 1 need an explicit sequence query.
			if(displayDriver.getProtocolVersion() < 1)
			{
				displayDriver.querySequence();
			}
		}
		catch(Exception ex) {
			alert(TR.get("Unable to refresh unit information: ")+ex);
		}
	}

	public void updateInfoTimeStampLabel() {
		DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
		Date d = Calendar.getInstance().getTime();
		refreshedLabel.setText(TR.get("Last Updated: ")+df.format(d));
	}

	private void setSoftwareVersionLabel() {
		// The provision name is appended only when it is not empty.
		if ("".equals(provisionName)) softwareVersionLabel.setText(TR.get("Software Version: ")+softwareVersion);
		else softwareVersionLabel.setText(TR.get("Software Version: ")+softwareVersion+" "+provisionName);

	}
    private static final Color        AMBER            = new Color(0xbf, 0xa9, 0x00);
    private static final Color        GREEN            = new Color(0, 0xa0, 0);
    private static final Color        RED              = new Color(0xa0, 0, 0);
    private static final byte[]       NULL_BYTE_ARRAY  = new byte[0];

    public void setBatteryVoltageLabel() {
        String color = null;
        String conservation = null;
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");

        sb.append(SolartechVsAgile.solartech ? TR.get("Battery Voltage:") : TR.get("Power Supply Voltage:"));
        sb.append(" ");

        if (currentEmsData != null) {
            double voltage = currentEmsData.batteryVolts;
            double ba = currentEmsData.loadAmps;
            double sv = currentEmsData.solarVolts;
            double sa = currentEmsData.solarAmps;
            // Net energy is solar power in minus battery power out, in watts. For example 15 V × 2
            // A − 12.5 V × 1 A = 17.5 W.
            double net_energy = sv * sa - voltage * ba;
            // Battery thresholds are green at 12.4 V or more, amber at 12.0 V or more, and red
            // below that. Amber and red also add the power conservation hint.
            if (voltage >= 12.4) {
                // green (all is well)
                color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
            } else if (voltage >= 12.0) {
                // amber (need to curtail usage)
                color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
                conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
            } else {
                // red (low voltage)
                color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
                conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
            }

            sb.append("<b style=\"color: #");
            sb.append(color);
            sb.append("\">");
            sb.append(String.format("%.2fV", voltage));
            sb.append("</b> ");

            if (conservation != null) {
                sb.append(conservation);
                sb.append(" ");
            }

            color = null;

            // Solar voltage and net energy are coloured only when the photocell reads above 2000.
            // At other readings the values are shown uncoloured.
            if (photocellReading > 2000) {
                if (sv > 14.4) {
                    // amber
                    color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
                } else if (sv > 8.0) {
                    // green
                    color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
                } else {
                    // red
                    color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
                }
            }
            
            sb.append(TR.get("Solar Voltage:"));
            sb.append(" ");

            if (color != null) {
                sb.append("<b style=\"color: #");
                sb.append(color);
                sb.append(";\">");
            }
            sb.append(String.format("%.2fV", sv));
            if (color != null) {
                sb.append("</b>");
            }
            
            sb.append(" ");

            color = null;

            if (photocellReading > 2000) {
                // The acceptable net-energy band widens as battery voltage falls. At 13.0 V or
                // more, at least +3 W is green and −5 W up to that is amber. Below 12.5 V the
                // limits are ±30 W.
                double[] range;
                
                if (voltage >= 13.0) {
                    range = new double[]{-5.0, 3.0};
                } else if (voltage >= 12.8) {
                    range = new double[]{-8.0, 6.0};
                } else if (voltage >= 12.5) {
                    range = new double[]{-16.0, 16.0};
                } else {
                    range = new double[]{-30.0, 30.0};
                }
                
                if (net_energy >= range[1]) {
                    // green
                    color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
                } else if (net_energy >= range[0]) {
                    // amber
                    color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
                } else {
                    // red
                    color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
                }
            }

            sb.append(TR.get("Net Energy Generation:"));
            sb.append(" ");

            if (color != null) {
                sb.append("<b style=\"color: #");
                sb.append(color);
                sb.append(";\">");
            }
            sb.append(String.format("%+.2fW", net_energy));
            if (color != null) {
                sb.append("</b>");
            }

            sb.append(" ");
        } else {
            // no current EMS data, so use the stored configuration variable
            String value = configurationVariables.get("Battery Voltage");
            
            color = null;

            try {
                double voltage = Double.parseDouble(value);

                if (voltage >= 12.4) {
                    // green (all is well)
                    color = String.format("%02x%02x%02x", GREEN.getRed(), GREEN.getGreen(), GREEN.getBlue());
                } else if (voltage >= 12.0) {
                    // amber (need to curtail usage)
                    color = String.format("%02x%02x%02x", AMBER.getRed(), AMBER.getGreen(), AMBER.getBlue());
                    conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
                } else {
                    // red (low voltage)
                    color = String.format("%02x%02x%02x", RED.getRed(), RED.getGreen(), RED.getBlue());
                    conservation = SolartechVsAgile.solartech ? TR.get("(see Power Conservation in CMS Unit menu)") : TR.get("(see Power Conservation in EMC Unit menu)");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            sb.append("<b style=\"color: #");
            sb.append(color);
            sb.append("\">");
            sb.append(value.length() > 5 ? value.substring(0, 5) : value);
            sb.append("</b> ");

            if (conservation != null) {
                sb.append(conservation);
                sb.append(" ");
            }
        }

        String source = configurationVariables.get("Power Source");
        // The power source is appended in parentheses only when it is present and non-empty.
        String sourceText = (source == null || "".equals(source)) ? "" : " (" + source + ")";

        sb.append(sourceText);
        sb.append("</html>");

        voltageLabel.setText(sb.toString());
    }
    
    public void setNtcipControl(String control) {
        // Nothing is sent when the requested value equals the cached ntcipControl.
        if (control.equals(ntcipControl)) {
            return;
        }
        try {
            infoDaemon.sendConfiguration("NTCIP Interface Control", control);
        } catch (IOException ex) {
            alert(TR.get("Unable to set the NTCIP status: ") + ex);
        }
        // Disabling NTCIP reboots the unit, even when sending the setting failed.
        if("disabled".equals(control)) {
            rebootUnit();
        }
    }

    private InputStream getResourceAsStream(String resourceName) {
        return getClass().getClassLoader().getResourceAsStream(resourceName);
    }
    
    public void sendFontList(String which) {
        String list = FileUtils.slurp(getResourceAsStream("fonts/" + which + "_fontList.txt"));
        
        if (list == null || "".equals(list)) {
            alert(TR.get("Unable to find font list to send."));
            return;
        }

        // During a reset, progress is counted on the reset's own counter, so the reset's progress
        // display is not replaced.
        if (!resetInProgress) {
            initializeProgressDisplay("Sending font list...", 2);
        }
        // This flag is set before the send and is never cleared here.
        sendingFontListToUnit = true;
        
        try {
            infoDaemon.sendFontList(list);
            if (resetInProgress) {
                displayProgress(++resetProgress);
            } else {
                displayProgress(++progressValue);
            }
        } catch (Exception ex) {
            if (!resetInProgress) {
                clearProgress();
            }
            alert(TR.get("Unable to send font list: ") + ex);
        }
    }

    public void setSolarPanelPosition(int orientation) {
        try {
            infoDaemon.setSolarPanelOrientation(orientation);
        } catch (IOException ex) {
            alert(TR.get("Unable to set the solar panel position: ") + ex);
        }
    }

    public int getRowCount() {
        return rowCount;
    }
    
    public int getModulesPerRow() {
        return modulesPerRow;
    }
    
    public void setModuleType(String type) {
        // Nothing is sent when the type equals the cached moduleType.
        if (type.equals(moduleType)) {
            return;
        }
        try {
            infoDaemon.sendConfiguration("Module Type", type);
        } catch (IOException ex) {
            alert(TR.get("Unable to set the module type: ") + ex);
        }
    }

    public void setTestMode(boolean on) {
        // Remote module testing needs display driver protocol version 2 or later.
        if (displayDriver.getProtocolVersion() < 2) {
            alert(TR.get("The unit is not running software which supports remote module testing."));
            return;
        }
        
        try {
            displayDriver.setTestMode(on);
        } catch (IOException ex) {
            alert(TR.get("Unable to set the test mode:") + " " + ex);
        }
    }
    
    public void setTestMode(int mode) {
        // Software that passes the "2.1.1" version comparison takes a numeric panel test mode. For
        // older software, mode −1 means off and any other mode means on.
        if (Utilities.compareVersions(softwareVersion, "2.1.1")) {
            try {
                sendCommand("Set Sign Panel Test Mode", Integer.toString(mode));
            } catch (IOException ex) {
                alert(TR.get("Unable to set the test mode:") + " " + ex);
            }
        } else {
            setTestMode(mode != -1);
        }
    }
    
    public void testModule(int row, int column, int pattern) {
        if (displayDriver.getProtocolVersion() < 2) {
            alert(TR.get("The unit is not running software which supports remote module testing."));
            return;
        }
        
        try {
            displayDriver.testModule(row, column, pattern);
        } catch (IOException ex) {
            alert(TR.get("Unable to test the module: ") + ex);
        }
    }
    
    public void testSignPanel(int pattern) {
        // When the version comparison fails, every module is tested one by one across rowCount ×
        // modulesPerRow, 24 modules by default, with a 15 ms pause between them.
        if (!Utilities.compareVersions(softwareVersion, "2.1.1")) {
            int rc = getRowCount(), mpr = getModulesPerRow();
            for (int j = 0; j < rc; j++) {
                for (int k = 0; k < mpr; k++) {
                    testModule(j, k, pattern);
                    try {
                        Thread.sleep(15);
                    } catch (InterruptedException ex) {}
                }
            }
        } else {
            try {
                sendCommand("Test Sign Panel", Integer.toString(pattern));
            } catch (IOException ex) {
                alert(TR.get("Unable to send the sign test command:") + " " + ex);
            }
        }
    }
    
    public void requestConfigurationVariable(String id, AugmentedRunnable r) {
        try {
            // The callback is queued before the request is sent, so a quick reply still finds it.
            configurationVariableQueue.queueAction(id, r);
            infoDaemon.requestConfiguration(id);
        } catch (IOException ex) {
            alert(TR.get("Unable to get ") + id + ": " + ex);
        }
    }
    
    public void requestConfigurationVariable(String id) {
        try {
            infoDaemon.requestConfiguration(id);
        } catch (IOException ex) {
            alert(TR.get("Unable to get ") + id + ": " + ex);
        }
    }
    
    public void sendConfigurationVariable(String id, String value) {
        try {
            infoDaemon.sendConfiguration(id, value);
        } catch (IOException ex) {
            alert(TR.get("Unable to set ") + id + TR.get("to") + " " + value + ": " + ex);
        }
    }

    private int commandID = 0;

    public int sendCommand(String command, String params) throws IOException {
        // Command IDs wrap within 24 bits, so after 0xffffff the next ID is 0, for example
        // (0xffffff + 1) & 0xffffff = 0.
        int id = commandID = (commandID + 1) & 0xffffff;
        infoDaemon.sendCommand(command, id, params);
        return id;
    }

    public void retrieveRadarStatistics(File f, boolean reportErrorsToUser) {
        // A ".csv" extension is added when missing, so "report" is saved as "report.csv".
        if (!"csv".equals(ExtensionFilter.getExtension(f))) {
            f = new File(f.getPath() + ".csv");
        }

        radarSaveFile = f;

        initializeProgressDisplay(TR.get("Retrieving radar statistics..."), 4);

        fetchRadarFiles(new String[]{ "/var/radar/log_0.csv", "/var/radar/log_1.csv" },
            "\"Year\",\"Month\",\"Day\",\"Time\",\"# of Readings\",\"Mean\",\"Median\",\"Mode\",\"Standard Deviation\",\"Lowest Reading\",\"Highest Reading\"\r\n", reportErrorsToUser);
    }
    
    public void retrieveRadarHistogram(File f, boolean reportErrorsToUser) {
        if (!"csv".equals(ExtensionFilter.getExtension(f))) {
            f = new File(f.getPath() + ".csv");
        }

        radarSaveFile = f;
        
        initializeProgressDisplay(TR.get("Retrieving radar histogram..."), 8);
        
        fetchRadarFiles(new String[]{ "/var/radar/histogram_mph_0.csv", "/var/radar/histogram_mph_1.csv",
                                      "/var/radar/histogram_kph_0.csv", "/var/radar/histogram_kph_1.csv" },
            RadarSource.HISTOGRAM_HEADER_STRING["KPH".equals(radarUnits) ? 1 : 0], reportErrorsToUser);
    }
    
    public void retrieveRadarHRAnalyzer(File f, boolean reportErrorsToUser) {
        if (!"csv".equals(ExtensionFilter.getExtension(f))) {
            f = new File(f.getPath() + ".csv");
        }
        
        radarSaveFile = f;
        
        initializeProgressDisplay(TR.get("Retrieving HR Analyzer data..."), 8);
        
        fetchRadarFiles(new String[]{ "/var/radar/hr_analyzer_mph_0.csv", "/var/radar/hr_analyzer_mph_1.csv",
                                      "/var/radar/hr_analyzer_kph_0.csv", "/var/radar/hr_analyzer_kph_1.csv" },
            RadarSource.HR_ANALYZER_HEADER_STRING["KPH".equals(radarUnits) ? 1 : 0], reportErrorsToUser);
    }
    
    private void fetchRadarFiles(String[] files, final String header, final boolean reportErrorsToUser) {
        fetchedRadarFiles = files;
        
        // Clearing the requested slots to null is what makes the callback wait for this batch;
        // leftover data from an earlier fetch would otherwise count as already received.
        for (int j = 0; j < files.length; j++) {
            radarFileData[j] = null;
        }
        // slots without a requested file count as already received
        for (int j = files.length; j < radarFileData.length; j++) {
            radarFileData[j] = NULL_BYTE_ARRAY;
        }
        
        try {
            for (int fileNo = 0; fileNo < files.length; fileNo++) {
                String file = files[fileNo];
                final int index = fileNo;
                // Register the callback before calling getFile, so a reply that arrives straight
                // away still finds its action queued.
                downloadedFiles.queueAction(file, new AugmentedRunnable() {
                    public void run(Object arg) {
                        InfoFileManagementPacket p = (InfoFileManagementPacket)arg;
                        radarFileData[index] = p.getData();
                        // Each file moves the progress bar twice, once when requested and once
                        // when received. That is why the callers pass a maximum of 4 for 2 files
                        // and 8 for 4 files.
                        displayProgress(++progressValue);
                        
                        // Write the output only once every slot is non-null, so the last of the
                        // requested files to arrive triggers writeRadarStatistics exactly once.
                        for (byte[] data : radarFileData) {
                            if (data == null) {
                                return;
                            }
                        }
                        
                        writeRadarStatistics(header, reportErrorsToUser);
                    }
                });
                infoDaemon.getFile(file);
                displayProgress(++progressValue);
            }
        } catch (Exception ex) {
            fetchedRadarFiles = null;
            clearProgress();
            if (reportErrorsToUser) {
                alert(TR.get("Unable to request the radar log files: ") + ex);
            }
        }
    }

    /**
     * The three downloads are chained through fetchRadarQueue, so the histogram is requested only
     * after the statistics run is started, and the analyzer only after the histogram. The last
     * entry offers to clear all ten log files on the unit.
     */
    public void retrieveRadarAll(final File base) {
        final Calendar c = Calendar.getInstance();
        // The file names use the current date, for example "%4d-%2d-%2d" gives "2024- 3- 7" style
        // spaces for single-digit months and days. Calendar.MONTH is zero-based, so 1 is added.
        File statisticsFile = new File(base + File.separator + String.format("%s Radar Statistics %4d-%2d-%2d.csv",
            unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));

        fetchRadarQueue.add(new Runnable() {
            public void run() {
                File histogramFile = new File(base + File.separator + new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv",
                    unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));

                fetchRadarQueue.add(new Runnable() {
                    public void run() {
                        File analyzerFile = new File(base + File.separator + new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv",
                            unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))));
                        
                        fetchRadarQueue.add(new Runnable() {
                            public void run() {
                                if (JOptionPane.showConfirmDialog(ControlCenter.frame, TR.get("The radar statistics have been saved. Would you like to clear the radar statistics from the controller?"), TR.get("Confirm Radar Statistics Clear"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                    clearRadarStatistics(new String[]{ "/var/radar/log_0.csv", "/var/radar/log_1.csv",
                                                                       "/var/radar/histogram_mph_0.csv", "/var/radar/histogram_mph_1.csv",
                                                                       "/var/radar/histogram_kph_0.csv", "/var/radar/histogram_kph_1.csv",
                                                                       "/var/radar/hr_analyzer_mph_0.csv", "/var/radar/hr_analyzer_mph_1.csv",
                                                                       "/var/radar/hr_analyzer_kph_0.csv", "/var/radar/hr_analyzer_kph_1.csv" });
                                }
                            }
                        });
                        
                        // Follow-up downloads pass false so that their errors are not shown to the
                        // user; only the first, statistics, request reports failures.
                        retrieveRadarHRAnalyzer(analyzerFile, false);
                    }
                });
                
                retrieveRadarHistogram(histogramFile, false);
            }
        });
        
        retrieveRadarStatistics(statisticsFile, true);
    }
	private void writeRadarStatistics(String header, boolean reportErrorsToUser)
	{
		long[] times = new long[4];

		boolean noContent=true;
		for(byte[] data:radarFileData)
			if(data!=null && data.length >= 10)
			{
				noContent=false;
				break;
			}
		if(noContent)
		{
			if(reportErrorsToUser)
			{
				info(TR.get("There was no radar data to save."));
			}
			else if(!fetchRadarQueue.isEmpty())
				fetchRadarQueue.remove(0).run();
			return;
		}


		for(int index=0;index < radarFileData.length; index++)
		{
			if(radarFileData[index] == null || radarFileData[index].length < 10)
				continue;

			int pos = 0;

			for(int i=0; i< radarFileData[index].length; i++)
			{
				if(radarFileData[index][i] != '\n' )
					pos++;
				else
					break;
			}

			String firstLine = new String(radarFileData[index], 0, pos);
			int y=0, m=0, d=0;
			try
			{
				String fields[] = firstLine.split(",");

				y = Integer.parseInt(fields[0]);
				m = Integer.parseInt(fields[1]);
				d = Integer.parseInt(fields[2]);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			times[index]=y*10000+m*100+d;
		}

		int which_set=0;
		long most_recent=0;

		for(int index=0; index < times.length; index++)
		{
			if(most_recent < times[index]) 
			{
				most_recent = times[index];
				which_set = index & ~ 1;
			}
		}

		byte[] radarData = new byte[(radarFileData[which_set] == null ? 0 : radarFileData[which_set].length)
				+ (radarFileData[which_set+1] == null ? 0 : radarFileData[which_set+1].length)];

		if(radarFileData[which_set+0] == null)
		{
			radarData = radarFileData[which_set+1];
		}
		else if(radarFileData[which_set+1] == null)
		{
			radarData = radarFileData[which_set+0];
		}
		else if(times[which_set+1] > times[which_set+0])
		{
			System.arraycopy(radarFileData[which_set+0], 0, 
					radarData, 0, 
					radarFileData[which_set+0].length);

			System.arraycopy(radarFileData[which_set+1], 0, 
					radarData, radarFileData[which_set+0].length, 
					radarFileData[which_set+1].length);

		}
		else
		{
			System.arraycopy(radarFileData[which_set+1], 0, 
					radarData, 0, 
					radarFileData[which_set+1].length);

			System.arraycopy(radarFileData[which_set+0], 0, 
					radarData, radarFileData[which_set+1].length, 
					radarFileData[which_set+0].length);
		}

		try
		{
			FileOutputStream dout = new FileOutputStream(radarSaveFile,false);
			dout.write(header.getBytes());
			dout.write(radarData);
			dout.close();

			if(fetchRadarQueue.isEmpty())
			{
				if(JOptionPane.showConfirmDialog(this,
						TR.get("The radar statistics have been saved. Would you like to clear the radar statistics from the controller?"),
						TR.get("Confirm Radar Statistics Clear"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				{
					clearRadarStatistics();
				}
			}
			else
				fetchRadarQueue.remove(0).run();
		}
		catch(Exception ex)
		{
			if(reportErrorsToUser)
			{
				alert(TR.get("Unable to write the radar data: ") + ex);
			}
		}
	}

	public void clearRadarStatistics()
	{
		clearRadarStatistics(fetchedRadarFiles);
	}
	
	public void clearRadarStatistics(String[] files)
	{
		try
		{
			int p=0;
			initializeProgressDisplay(TR.get("Clearing radar statistics..."), files.length);
			for(String file:files)
			{
				infoDaemon.deleteFile(file);
				p++;
				displayProgress(p);
			}

			sleeep(1000);
			clearProgress();

			info(TR.get("The unit's radar statistics have been cleared."));
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
	}

	public int boardWidth() 
	{
		return boardWidth;
	}
	public int boardHeight()
	{
		return boardHeight;
	}

	public DisplayFontManager getFontManager()
	{
		return fontManager;
	}

	public void addListener(LibrarianPacketHandler h)
	{
		librarian.addListener(h);
	}

	public void removeListener(LibrarianPacketHandler h)
	{
		librarian.removeListener(h);
	}

	public void checkForUpgrade(final boolean notifyIfNone)
	{
		if(!Utilities.compareVersions(softwareVersion, "1.9.17"))
		{
			if(notifyIfNone)
				info(TR.get("Online software updates are not supported on this version of control software."));
			return;
		}

		final int pid = initializeProgressDisplay(TR.get("Checking update information..."), 2);
		displayProgress(1);

		new Thread()
		{
			public void run()
			{
				int major=1;
				try
				{
					major=Integer.parseInt(softwareVersion.replaceAll("^[^\\d]*(\\d+).*", "$1"));
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

				String lines[] = controlCenter.fetchUpgradeMap(major);

				displayProgress(2);
				try { sleep(500); }
				catch (Exception x) { }

				clearProgress(pid);
				if(lines.length < 2)
				{
					if(notifyIfNone)
						alert(TR.get("Unable to parse update information."));
					return;
				}

				String new_software_version = lines[0].trim();
				String generic_url = lines[1].trim();
				String new_lines[] = new String[lines.length-2];
				System.arraycopy(lines, 2, new_lines, 0, lines.length-2);
				lines = new_lines;

				if(new_software_version.equals(softwareVersion))
				{
					if(notifyIfNone)
						info(unitName + " " + TR.get("is up to date."));
					clearProgress();
					return;
				}

				String update_url = null;
				boolean has_fpga  = false;
				for(String line:lines)
				{
					String[] parts = line.trim().split("\t");
					String version = parts[0];
					String url     = parts[1];
					boolean fpga   = "fpga".equals(parts[2]);

					if(version.equals(softwareVersion))
					{
						update_url = url;
						has_fpga   = fpga;
						break;
					}

					if(version.indexOf('*') != -1)
					{
						// A '*' matches any version that shares the text before it
						int pos = version.indexOf('*');
						if(softwareVersion.length() > pos)
						{
							if(version.substring(0, pos).equals(softwareVersion.substring(0,pos)))
							{
								update_url = url;
								has_fpga   = fpga;
								break;
							}
						}
					}
				}
				if(update_url == null)
				{
					// No update for this software version.
					if(notifyIfNone)
						info(TR.get("There is no update for") + " " + softwareVersion);
					clearProgress();
					return;
				}

				if(!notifyIfNone && ControlCenter.preferences.getBoolean("neverask." + unitName + "::::" + new_software_version, false))
				{
					// Shouldn't notify this one.
					return;
				}

				if(has_fpga && !canUpgradeFPGA)
				{
					String[] options = new String[] { TR.get("Download update"), TR.get("Ask me later"), TR.get("Don't ask again") };
					int choice = JOptionPane.showOptionDialog(null, 
							TR.get("There is an update to version") + " " + new_software_version + TR.get(", but it cannot be applied to this unit remotely. Would you like to download it?"), 
							TR.get("Download Update"), 
							JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, 
							null, 
							options, options[0]);

					if(choice == JOptionPane.CLOSED_OPTION)
						return;

					if(choice==JOptionPane.YES_OPTION)
					{
						JFileChooser chooser = new JFileChooser();
						chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[] {"stu"}));
						chooser.setSelectedFile(new File("upgrade.stu"));
						chooser.setCurrentDirectory(new File(ControlCenter.preferences.get("Manual Upgrade Save Directory", ".")));

						int ret = chooser.showSaveDialog(CmsUnitManagementPane.this);
						if(ret == JFileChooser.APPROVE_OPTION)
						{
							ControlCenter.preferences.put("Manual Upgrade Save Directory", chooser.getCurrentDirectory().getAbsolutePath());

							new Thread()
							{
								public void run()
								{
									try
									{
										downloadURL(new URL(generic_url), chooser.getSelectedFile());
										info("Saved upgrade.");
									}
									catch(Exception x)
									{
										Log.warn("UPGRADE", x);
										alert(TR.get("Unable to download upgrade:") + " " + x);
									}
								}
							}.start();
						}
					}
					else if(choice == JOptionPane.NO_OPTION)
					{
						// Do nothing.
					}
					else if (choice == JOptionPane.NO_OPTION + 1)
					{
						ControlCenter.preferences.putBoolean("neverask." + unitName + "::::" + new_software_version, true);
					}

					return;
				}

				String[] options = new String[] { TR.get("Update unit"), TR.get("Don't update unit"), TR.get("Don't ask again") };
				int choice = JOptionPane.showOptionDialog(
						null, 
						TR.get("Update to version") + " " + new_software_version + " " + TR.get("was found."),
						TR.get("Apply Update"),
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]
				);
				if(choice == JOptionPane.NO_OPTION || choice == JOptionPane.CLOSED_OPTION)
				{
					// Do nothing
				}
				else if(choice == JOptionPane.CANCEL_OPTION)
				{
					ControlCenter.preferences.putBoolean("neverask." + unitName + "::::" + new_software_version, true);
				}
				else
				{
					fetchUpdate(update_url);
				}
			}
		}.start();
	}
	
	public final void downloadURL(URL url, File destination) throws IOException
	{
		OutputStream out = null;
		InputStream  in  = null;
		initializeProgressDisplay(TR.get("Downloading..."), 1003);
		try
		{
			URLConnection connection = url.openConnection();
			displayProgress(1);
			connection.connect();
			displayProgress(2);

			int length = connection.getContentLength();

			out = new FileOutputStream(destination);
			in  = (InputStream)connection.getContent();
			byte[] buffer = new byte[32768];
			int    count  = 0;
			while(length < 0 || count < length)
			{
				int bytes_read = in.read(buffer);
				if(bytes_read < 0)
				{
					if(length < 0) break;
					throw new IOException(TR.get("the connection closed before the download was complete."));
				}
				out.write(buffer, 0, bytes_read);

				count+=bytes_read;
				displayProgress(2 + (int)(1000L * count / length));
			}

			out.flush();
			displayProgress(1003);
		}
		finally
		{
			try
			{
				if(in != null) in.close();
			}
			catch (IOException x) { x.printStackTrace(); }

			try
			{
				if(out != null) out.close();
			}
			catch (IOException x) { x.printStackTrace(); }

			clearProgress();
		}
	}

	private void testConnectionSpeed(final File upgrade_file)
	{
		final long transmitSize = upgrade_file.length();
		final int kcount = Math.min(128, (int)(transmitSize >> 14));

		final Object wait_object = new Object();

		if(kcount < 8)
		{
			sendUpgrade(upgrade_file);
			return;
		}

		boolean need_to_test_speed = true;

		while(need_to_test_speed)
		{
			try
			{
				final File testFile = getTestFile(kcount);
				final long count = testFile.length();

				final int pid = initializeProgressDisplay(TR.get("Testing connection speed"), (int)count+20);
				final long start_time = System.currentTimeMillis();
				infoDaemon.putFile("/tmp/test.data", testFile, new byte[1024*1024/4], new ProgressListener()
				{
					@Override public void progress(int done, int total)
					{
						if(done > 0) displayProgress(done);
					}
				});

				expectingFileSize.queueAction("/tmp/test.data", new Runnable()
				{
					@Override
					public void run()
					{
						long finish_time = System.currentTimeMillis();

						displayProgress((int)count + 20);
						try { Thread.sleep(500); } 
						catch (Exception x) { x.printStackTrace(); }

						clearProgress(pid);

						double bps = 1000.0 * kcount * 1024.0 / (finish_time - start_time);

						int estimated_time = (int)(transmitSize / bps);

						if(estimated_time < 60)
						{
							// Skip the prompt; the upload will take less than a minute.

							sendUpgrade(upgrade_file);
						}
						else
						{
							String estimate = "";
							if(estimated_time >= 3600)
								estimate += (estimated_time / 3600) + " hours, ";
							estimate += (estimated_time / 60) % 60 + " minutes, ";
							estimate += estimated_time % 60 + " seconds.";

							String[] options = new String[] { TR.get("Proceed with update"), TR.get("Abort") };
							int choice = JOptionPane.showOptionDialog(
									null, 
									TR.get("Estimated upload time:") + " " +  estimate, 
									TR.get("Estimated Upload Time"),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null,
									options,
									options[0]
							);

							if(choice==JOptionPane.YES_OPTION)
								sendUpgrade(upgrade_file);
							else
								return;
						}
					}
				});
				infoDaemon.requestFileSize("/tmp/test.data");
				displayProgress((int)count + 10);
				
				return;
			}
			catch (Exception x)
			{
				x.printStackTrace();

				String options[] = new String[] { TR.get("Proceed with update anyway"), TR.get("Try speed test again"), TR.get("Don't update the unit") };
				int choice = JOptionPane.showOptionDialog(null, 
						TR.get("Unable to test connection speed."),
						TR.get("Error"),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.ERROR_MESSAGE,
						null,
						options, 
						options[0]
						);

				if(choice == JOptionPane.YES_OPTION)
				{
					need_to_test_speed = false;
					sendUpgrade(upgrade_file);
					return;
				}
				else if(choice == JOptionPane.CANCEL_OPTION)
				{
					// User chose not to update the unit.
					return;
				}
				else
				{
					need_to_test_speed = true;
				}
			}
		}
	}

	private void fetchUpdate(String update_url)
	{
		try
		{
			int pid = initializeProgressDisplay(TR.get("Downloading update..."), 1000);
			
			File temp_file = null;
			URL url = new URL(update_url);
			
			temp_file = File.createTempFile("update", ".stu");
			temp_file.deleteOnExit();
			
			URLConnection connection = url.openConnection();
			connection.connect();
			
			int length = connection.getContentLength();
	
			OutputStream out = new FileOutputStream(temp_file);
			InputStream  in  = (InputStream)connection.getContent();
			byte[] buffer = new byte[16384];
			int    count  = 0;
			while(length < 0 || count < length)
			{
				int bytes_read = in.read(buffer);
				if(bytes_read < 0)
				{
					if(length < 0) break;
					throw new IOException(TR.get("the connection closed before the download was complete."));
				}
				out.write(buffer, 0, bytes_read);
	
				count+=bytes_read;
				
				int progress = (int)(1000L * count / length);
				if(progress>0)
					displayProgress(progress);
			}
	
			in.close();
	
			out.flush();
			out.close();

			try { Thread.sleep(500); }
			catch (Exception x) { }
			
			clearProgress(pid);
			testConnectionSpeed(temp_file);
		}
		catch (Exception x)
		{
			alert(TR.get("Unable to download update:") + " " + x);
		}
	}
	/**
	 * Upgrades the unit's software.
	 * @param upgradeFile a file containing the upgrade, packaged in a special format called STU.
	 */
	public void upgrade(File upgradeFile) {
		// The package is verified only once the "Free Disk Space" reply arrives, which needs the
		// serial number and secret fetched below to have landed first; they are requested before
		// the disk space, so their replies are expected to come back in that order.
		final STUPackage pkg = new STUPackage(upgradeFile);

		// If the projected runtime is known and less than 3, do not do the upgrade.
		try {
			// Strips every non-digit before parsing, so "12 hours" becomes 12; a missing variable
			// makes get return null and lands in the general catch, which logs and still lets the
			// upgrade go ahead.
			int hoursRemaining = Integer.parseInt(configurationVariables.get("Projected Runtime").replaceAll("[^\\d]+",""));
			if (hoursRemaining < 3) {
				alert(TR.get("There is insufficient battery reserve to guarantee that the update can be safely applied. Unit should be serviced and batteries should be recharged as soon as possible."));
				return;
			}
		}
		catch (NumberFormatException nfe) {
			// No usable runtime value, so proceed.
		}
		catch (Exception error) {
			error.printStackTrace();
		}

		
		// The handler is registered before the disk space is requested further down, so the reply
		// cannot arrive with no listener waiting for it.
		configurationVariableQueue.queueAction("Free Disk Space", new AugmentedRunnable() {
			public void run(Object arg) {
				// Removes itself first so a later "Free Disk Space" reply does not start a second
				// verification.
				configurationVariableQueue.deQueue("Free Disk Space", this);
				try {
					// Convert the value to a long and store it in a variable for later.
					final Long free_disk_space = Long.parseLong((String)arg);
					
					int pid = initializeProgressDisplay(TR.get("Checking Upgrade Integrity"), 1000);
					pkg.setProgressListener(new ProgressListener() {
						public void progress(int progress, int total) {
							if (progress > 0) {
								// Scales to the 1000-step bar set up above, e.g. 250 of 1000 bytes
								// gives 250; zero progress is skipped so the bar never shows a
								// zero tick.
								displayProgress((int) (1000L * progress / total));
							}
						}
					});
					
					// verify the package on its own thread
					new Thread() {
						public void run() {
							try {
								String status = pkg.verify(softwareVersion, unitSerialNumber, unitSecret , free_disk_space);
								
								if (status == null) {
									// A null status means the package passed verification; any
									// other value is the reason it was rejected.
									testConnectionSpeed(upgradeFile);
								}
								else {
									alert(TR.get("Incorrect or damaged upgrade:")+" "+status);
									clearProgress(pid);
								}
							} catch (Exception ex) {
								alert(TR.get("Unable to send upgrade:")+" "+ex);
								clearProgress();
							}
						}
					}.start();
					
				} catch (Exception ex) {
					alert(TR.get("Unable to send upgrade:")+" "+ex);
					clearProgress();
				}
			}
		});

		// Six steps: three request steps plus the serial reply, the secret reply and the disk
		// space reply; the disk space reply itself reaches the bar only through the integrity
		// display.
		initializeProgressDisplay(TR.get("Fetching Information Required For Upgrade..."), 6);
		
		try {
			// Shared counter bumped both here and from the reply handlers, which is why it is
			// volatile.
			upgradeInfoProgress = 0;
			downloadedFiles.queueAction("/etc/solartech/serial", new AugmentedRunnable() {

				@Override
				public void run(Object arg) {
					unitSerialNumber = new String(((InfoFileManagementPacket)arg).getData());
					displayProgress(++upgradeInfoProgress);
					
				}
			});
			
			infoDaemon.getFile("/etc/solartech/serial");

			displayProgress(++upgradeInfoProgress);

			downloadedFiles.queueAction("/etc/solartech/secret", new AugmentedRunnable() {

				@Override
				public void run(Object arg) {
					unitSecret = new String(((InfoFileManagementPacket)arg).getData());
					displayProgress(++upgradeInfoProgress);
				}
			});
			infoDaemon.getFile("/etc/solartech/secret");

			displayProgress(++upgradeInfoProgress);

			infoDaemon.requestConfiguration("Free Disk Space");
			
			displayProgress(++upgradeInfoProgress);
			
		} catch (Exception ex) {
			alert(TR.get("Unable to fetch information required for system upgrade:")+" "+ex);
			clearProgress();
		}
	}
	

	
	private void sendUpgrade(File upgrade) {
		// Upload the STU file.
		try {
			// The cast limits the bar to files under 2 GB; the two extra steps are for the pause
			// and the "GO" file.
			int sendProgress = (int) upgrade.length();
			int pid = initializeProgressDisplay(TR.get("Sending Upgrade..."), sendProgress + 2);		
			infoDaemon.putFile("/upgrade.stu", upgrade, new byte[256 * 1024],
					new ProgressListener() {
						public void progress(int progress, int total) {
							displayProgress(progress);
						}
					});
			
			// Short pause between finishing the package upload and writing the trigger file.
			try {
				Thread.sleep(1000);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Upload the 'GO' file.
			displayProgress(sendProgress + 1);
			// The "GO" file is written only after the whole package, so the unit never sees a
			// trigger with a partial package.
			infoDaemon.putFile("/upgrade.go", new byte[] {'G', 'o', '!' });
			displayProgress(sendProgress + 2);
			clearProgress(pid);

			
			int pid2 = initializeProgressDisplay(TR.get("Confirming upgrade was written properly..."), 20);
			// Both size handlers are queued before their requests are sent so no reply is missed;
			// they move the 20-step bar to 3 and 4 after requests 1 and 2.
			expectingFileSize.queueAction("/upgrade.stu", new Runnable() {
				public void run() {
					displayProgress(3);
				}
			});
			
			expectingFileSize.queueAction("/upgrade.go", new Runnable() {
				public void run() {
					displayProgress(4);
					// Sixteen one-second ticks fill the bar from 5 to 20 while waiting before the
					// reboot.
					for (int i = 5; i <= 20; i++) {
						try {
							Thread.sleep(1000);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						displayProgress(i);
					}
					
					try {
						Thread.sleep(600);
					} catch (Exception ex) {}
					clearProgress(pid2);
					// The reboot argument is 600 when a secure protocol is present and 900
					// otherwise.
					if (secureProtocol != null)
						rebootUnit(600);
					else
						rebootUnit(900);
				}
			});
			
			infoDaemon.requestFileSize("/upgrade.stu");
			displayProgress(1);
			infoDaemon.requestFileSize("/upgrade.go");
			displayProgress(2);

		} catch (Exception ex) {
			ex.printStackTrace();
			alert(TR.get("Unablet to transmit and trigger upgrade:")+" "+ex);
			clearProgress();
		}
	}


	
	/** Return a temporary file of kCount kilobytes of random data, used for testing the upload speed */
	private File getTestFile(int kCount) throws IOException {
		byte[] file_chunk = new byte[1024];
		Random rand = new Random();
		File temp_file = File.createTempFile("cc3000-test-", ".data");
		temp_file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(temp_file);
		for(int i = 0; i < kCount; i++) {
			rand.nextBytes(file_chunk);
			out.write(file_chunk);
		}
		out.close();
		return temp_file;
	}	

	
	/**
	 * Never reset, so a second keyboard install starts the timer ticks past where the first one
	 * ended.
	 */
	private int keyboard_install_fake_progress_count = 1;
	/** installs add on keyboard to device */
	public void installKeyboard(final File keyboardFile) {
		// Upload the keyboard file.
		try {
			final String name = "/tmp/" + keyboardFile.getName();
			final long count = keyboardFile.length();
			// The 200 extra steps are filled by the 100 ms timer after the upload, about 20
			// seconds of ticks.
			final int pid = initializeProgressDisplay(TR.get("Installing Add-On Keyboard..."), (int) count + 200);
			
			// this timer will update the progress bar after the file is uploaded
			final Timer timer = new Timer(100, new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					displayProgress((int)count + (keyboard_install_fake_progress_count++));
				}
			});

			infoDaemon.putFile(name, keyboardFile, new byte[256 * 1024],
					new ProgressListener() {
						public void progress(int progress, int total) {
							// progress listener also ticks thru the bytes as it streams from file on the tx
							if(progress > 0) {
								displayProgress(progress);
							}
							// Starts the timer once the whole file has gone; if it is never
							// reported complete the timer does not start.
							if(progress >= total) {
								// when at end, we can start the timer
								timer.start();
							}
						}
					});

			// ask unit to install keyboard after the file is uploaded
			final int id = sendCommand("Install Add-On Keyboard", name);
			// The reply is matched to the command by its numeric id as a string.
			commandResultsQueue.queueAction(Integer.toString(id), new AugmentedRunnable() {

				@Override
				public void run(Object data) {
					timer.stop();
					clearProgress(pid);
					// Only the exact text "Success!" counts as success; any other reply is shown
					// as the error.
					if("Success!".equals(data)) {
						info(TR.get("The Keyboard has been installed."));
					}
					else {
						alert(TR.get("There was an error installing the keyboard:")+" "+data);
					}
				}
			});
		} catch (Exception ex) {
			alert(TR.get("Unable to install add-on keyboard:")+" "+ex);
		}
	}	
	
	
	
	/**
	 * Builds "since::::type1,type2::::level", e.g. 0, {"A","B"}, 3 gives "0::::A,B::::3".
	 */
	public final void fetchDebugLog(long since, String[] typeFilter, int level) {
		try {
			StringBuilder params = new StringBuilder();
			params.append(since);
			params.append("::::");
			for(String s : typeFilter) {
				params.append(s);
				params.append(',');
			}
			// With an empty filter this removes the last ':' instead, leaving "since:::" before
			// the level.
			params.deleteCharAt(params.length()-1); // remove last , or the :
			params.append("::::");
			params.append(level);

			// send the command
			sendCommand("Send Logs",params.toString());
		}
		catch (IOException ex) {
			alert(TR.get("Unable to fetch the debug log:")+" "+ex);
		}
	}


	
	public final void fetchForensicLog(int size) {
		try {
            // A size of zero or less sends an empty argument.
            sendCommand("Send Forensic Logs", size > 0 ? Integer.toString(size) : "");
		} catch (Exception ex) {
		    Log.warn("CMS",ex);
		    
			alert(TR.get("Unable to fetch the forensic log:")+" "+ex);
		}
	}


	
	public final void fetchEmsLog() {
		try {
			historicalEmsDataCache.setData(this, historicalPowerGraphDialog);
			
			// Only entries the cache reports as out of date are requested; with none, the dialog
			// just shows the cached data.
			int count_old = historicalEmsDataCache.getOutOfDateCount();
			if(count_old > 0) {
				System.out.println("Requesting "+count_old+" entries");
				infoDaemon.requestEmsDataLog(true, true, true, true, count_old, 1);
			}

			historicalPowerGraphDialog.show(this);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			alert(TR.get("Unable to fetch the Power Log")+" "+ex);
		}

	}

	
	/** fetches a generic file from a URL to a temp file */
	private final File fetchFile(String message, URL url) throws IOException {
		int pid = initializeProgressDisplay(message, 1000);

		File temp_file = File.createTempFile("cc3000-download", null);
		temp_file.deleteOnExit();
		URLConnection connection = url.openConnection();
		connection.connect();
		
		// A server that sends no length gives -1; the file is then copied until the stream ends.
		int length = connection.getContentLength();
		OutputStream out = new FileOutputStream(temp_file);
		InputStream in = (InputStream) connection.getContent();
		
		byte[] buffer = new byte[16384];
		int count = 0;
		
		while (length < 0 || count < length) {
			int bytes_read = in.read(buffer);
			if (bytes_read < 0) {
				if (length < 0) break;
				throw new IOException(TR.get("the connection closed before the download was complete."));
			} else {
				out.write(buffer, 0, bytes_read);
				count += bytes_read;
				
				// Uses long arithmetic so count times 1000 does not overflow for files over about
				// 2 MB.
				int progress = (int) (1000l * count / length);
				if(progress > 0) {
					displayProgress(progress);
				}
			}
		}

		in.close();
		
		out.flush();
		out.close();
		
		try {
			Thread.sleep(500);
		}catch(Exception ex) {}
		
		clearProgress(pid);
		
		return temp_file;
	}
	
	
	/** Uploads a file to the unit */
	private void uploadFile(File file, String destination, String message) {
		try {
			int sendProgress = (int) file.length();
			int pid = initializeProgressDisplay(message, sendProgress);		
			infoDaemon.putFile(destination, file, new byte[256 * 1024],
					new ProgressListener() {
						public void progress(int progress, int total) {
							displayProgress(progress);
						}
					});
			
			try {
				Thread.sleep(1000);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			clearProgress(pid);
		} catch (Exception ex) {
			ex.printStackTrace();
			alert(TR.get("Unablet to transmit and trigger upgrade:")+" "+ex);
			clearProgress();
		}
	}
	
	
	
	/*
	 * Downloads a provision file to a temporary file, uploads it to the unit
	 * as "/var/lib/provision_attempt.stp", triggers the provisioning and then
	 * follows the provisioning status and result. */
	public void launchProvisionDialog() {
		// make sure they truly want to destroy their data...
		if(JOptionPane.showOptionDialog(
				ControlCenter.frame,
				TR.get("WARNING:  All user data and settings will be lost!"),
				TR.get("Are you sure you want to Provision your unit?"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null, provisionWarnings, provisionWarnings[1]) != JOptionPane.YES_OPTION)
			return;
			
		final ProvisionDialog.Provision p = new ProvisionDialog(ControlCenter.frame).show(
				this,
				configurationVariables.get("Provisioning Type"),
				configurationVariables.get("Provisioning Version"));

		if(p == null) return; // no file was selected
			
		new Thread() {
			public void run() {
				try {
					File f = fetchFile(TR.get("Downloading Provision..."),p.url);
					uploadFile(f, "/var/lib/provision_attempt.stp", TR.get("Uploading Provision..."));
					
					final Runnable r = new Runnable() {
						public void run() {
							// Both variables share one handler, so it fires on either update and
							// reads the latest values of both.
							String status = configurationVariables.get("Provisioning Status");
							String result = configurationVariables.get("Provisioning Result");
							// If the result is NULL or EMPTY,
							// then the provision process is not
							// done yet, and we are not sure of
							// the results yet.  We can't really
							// say much or do anything yet.
							if(result == null || "".equals(result))
								return;
							
							if("INPROGRESS".equals(result)) {
								initializeProgressDisplay(status, 1);
								return;
							}
							
							// If we are here then the
							// provisioning process has
							// stopped and we can act on
							// the result.
							
							// First, close the previous "in
							// progress" display.
							clearProgress();
							
							// Second, stop listening for updates.
							perpetualConfigurationVariableQueue.deQueue("Provisioning Status", this);
							perpetualConfigurationVariableQueue.deQueue("Provisioning Result", this);
							
							// Finally, act on the result.
							if("SUCCESS".equals(result)) {
								info(TR.get("The unit has been provisioned successfully."));
							} else if("REBOOT".equals(result)) {
								info(TR.get("The unit has been provisioned successfully, and will now be rebooted to complete the process."));
								rebootUnit();
							} else if("RESET".equals(result)) {
								info(TR.get("The unit has been provisioned successfully, and a factory reset will now be performed to complete the process."));
								masterReset();
							} else if("FAILURE".equals(result)) {
								alert(TR.get("Provisioning of unit failed:")+" "+status);
							}
						}
					};

					// Both values are cleared, on the unit and in our own copies, before the
					// listeners go on and before the file is named, so an old result cannot end
					// the new run.
					infoDaemon.sendConfiguration("Provisioning Status", "");
					infoDaemon.sendConfiguration("Provisioning Result", "");
					configurationVariables.put("Provisioning Status", "");
					configurationVariables.put("Provisioning Result", "");
					perpetualConfigurationVariableQueue.queueAction("Provisioning Status", r);
					perpetualConfigurationVariableQueue.queueAction("Provisioning Result", r);
					// Setting this variable is what starts the provisioning on the unit; it goes
					// last, once everything is listening.
					infoDaemon.sendConfiguration("Provisioning File", "/var/lib/provision_attempt.stp");
					System.out.println("Done with provision, for the moment.\n");

				} catch(IOException ex) {
					alert(TR.get("Unable to provision unit:")+" "+ex);
				}
			}
		}.start();
	}

	/**
	 * The second entry, "Do not Provision", is the default button of the confirmation dialog.
	 */
	final static String provisionWarnings[] = {
		TR.get("Provision Unit and Erase all data"),
		TR.get("Do not Provision")}; 
	
	
	public void launchPhotocellOverrideDialog() {
		if (photocellOverrideDialog == null) {
			photocellOverrideDialog = new PhotocellOverrideDialog(ControlCenter.frame);
		}

		photocellOverrideDialog.show(this);
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------
	// Schedule and Message Library Reset
	//-----------------------------------------------------------------------------------------------------------------
	PhotocellOverrideDialog photocellOverrideDialog = null;
	/** used for calculating progress bar length */
	private static final int RESET_COUNT_RUNTIME = 2;
	/** used for calculating progress bar length */
	private static final int RESET_COUNT_SIGN_TYPE = 2;
	/** used for calculating progress bar length */
	private static final int RESET_COUNT_LIBRARY_OVERHEAD = 9;
	/** used for calculating progress bar length */
	private static final int RESET_COUNT_SCHEDULE_OVERHEAD = 5;
	/** used for calculating progress bar length */
	private static final int RESET_COUNT_SETTINGS = 10;

	public void resetRuntimeCounter() {
		resetInProgress = true;
		initializeProgressDisplay(TR.get("Resetting the run-time counter..."), RESET_COUNT_RUNTIME);
		clearRuntimeCounter();
	}
	
	/**
	 * This resets the sign type.
	 */
	public void resetSignType() {
		resetInProgress = true;
		initializeProgressDisplay(TR.get("Resetting the sign type..."), RESET_COUNT_SIGN_TYPE);
		clearSignType();
	}
	

	/**
	 * This empties out the Schedules and the Message Library.
	 */
	public void resetMessageLibrary() {
		resetInProgress = true;
		int schedulerCount = timeBasedSchedules.size() + dataBasedSchedules.size();
		int libraryCount = activeLibraryListModel.size();
		// Adds the fixed overhead for schedules and library to two steps per schedule, library
		// item and quick pick, e.g. 3 schedules, 4 items and 2 quick picks give 5+6+9+8+4 = 32.
		initializeProgressDisplay(TR.get("Reseting Message Library and Schedules..."), RESET_COUNT_SCHEDULE_OVERHEAD + 2*schedulerCount + RESET_COUNT_LIBRARY_OVERHEAD + 2*libraryCount + 2*quickPicks.size());
		clearSchedules();
		clearMessageLibrary();
	}
	
	
	/**
	 * This empties out just the Schedules.
	 */
	public void resetSchedulesAndEvents() {
		resetInProgress = true;
		int schedulerCount = timeBasedSchedules.size() + dataBasedSchedules.size();
		initializeProgressDisplay(TR.get("Reseting schedules..."), RESET_COUNT_SCHEDULE_OVERHEAD + 2*schedulerCount);
		clearSchedules();
	}
	
	
	/**
	 * This clears out the saved settings, the sign type and the run-time counter.
	 */
	public void restoreFactorySettings() {
		resetInProgress = true;
		initializeProgressDisplay(TR.get("Restoring Factory Settings..."), RESET_COUNT_SETTINGS + RESET_COUNT_SIGN_TYPE + RESET_COUNT_RUNTIME);
		clearSettings();
		clearSignType();
		clearRuntimeCounter();
	}
	
	
	/**
	 * This resets message library, schedules, settings, sign type and run-time counter. Essentially wipes the unit.
	 */
	public void masterReset() {
		resetInProgress = true;
		int schedulerCount = timeBasedSchedules.size() + dataBasedSchedules.size();
		int libraryCount = activeLibraryListModel.size();
		initializeProgressDisplay(TR.get("Master Reset..."), RESET_COUNT_SCHEDULE_OVERHEAD + 2*schedulerCount + RESET_COUNT_LIBRARY_OVERHEAD + 2*libraryCount + 2*quickPicks.size() + RESET_COUNT_SETTINGS + RESET_COUNT_SIGN_TYPE + RESET_COUNT_RUNTIME);
		clearMessageLibrary();
		clearSchedules();
		clearSettings();
		clearSignType();
		clearRuntimeCounter();
	}
	
	
	/**
	 * Clear the run time counter.
	 */
	private void clearRuntimeCounter() {
		try {
			infoDaemon.sendConfiguration("Current Runtime","0");
			// resetProgress is only ever counted up here, never set back to zero, so a later reset
			// starts its bar past where the last one stopped.
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			alert(TR.get("Unable to clear the stored sign type: ")+ex);
			resetSchedules = false;
			clearProgress();
		}
	}

	
	/**
	 * Clear the sign type information.
	 */
	private void clearSignType() {
		try {
			infoDaemon.sendCommand("Forget Sign Parameters", 1, "");
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			alert(TR.get("Unable to clear the stored sign type: ")+ex);
			resetSchedules = false;
			clearProgress();
		}
	}
	
	
	/** Requests the library item list and the quick picks list so that their items can be reset. */
	private void clearMessageLibrary() {
		// Both flags are set before the requests go out so the list replies are known to belong to
		// a reset.
		resetMessageLibrary = true;
		resetQuickPicks = true;
		try {
			librarian.requestItemList();
			displayProgress(++resetProgress);
			librarian.requestLibraryItemList("QuickPicks");
			displayProgress(++resetProgress);
		} catch (IOException ex) {
			alert(TR.get("Unable to find library items to reset them."));
			// Flags are cleared on failure so later list replies are not taken for a reset.
			resetMessageLibrary = false;
			resetQuickPicks = false;
			clearProgress();
		}
	}
    private void clearSchedules ( )
    {
	resetSchedules = true;

	try
	    {
		scheduler.setOverrideSequence("");
		displayProgress ( ++resetProgress );	

		// request the schedule list
		scheduler.requestScheduleList();	
		displayProgress ( ++resetProgress );	
	    }
	catch ( IOException ex )
	    {
		alert ( TR.get("Unable to find schedules to reset them.") );
		resetSchedules = false; // in case it failed, we need to not wait for it
		clearProgress ( );
	    }
    }

    private void clearSettings ( )
    {
	resetSettings = true;
	
	try
	    {
		infoDaemon.sendCommand("Reset Configuration Variables", 1, "");

		configurationVariables.clear();
		displayProgress ( ++resetProgress );	
	    }
	catch ( IOException ex )
	    {
		displayProgress ( ++resetProgress );	
		alert ( TR.get("Unable to reset the configuration variables: ") + ex );
	    }

	try
	    {
		infoDaemon.sendConfiguration("Battery Voltage Offset", "0.3");
	    }
	catch ( IOException ex )
	    {
		alert ( TR.get("Unable to set the battery voltage offset:") + " " + ex );
	    }
	
	displayProgress ( ++resetProgress );	

	// set default temperature offset
	try {
	    infoDaemon.sendConfiguration("Temperature Offset", "0");
	} catch (IOException ex) {
	    alert ( TR.get("Unable to set the temperature offset:") + " " + ex );		
	}
		
	displayProgress ( ++resetProgress );	
	try
	    {
		infoDaemon.setPhotocellLimits ( 1500, 3750 );
	    }
	catch ( IOException ex )
	    {
		alert ( TR.get("Unable to set photocell limits: " ) + ex);
	    }
	
	displayProgress ( ++resetProgress );	
	if (SolartechVsAgile.solartech) {
		sendFontList ( "english" );
	} else {
		sendFontList ( "agile" );
	}
	
	try {
		infoDaemon.setSecret(new byte[0]);
	} catch (IOException ex) {
		alert(TR.get("Unable to set communications secret: ") + ex);
	}
	
	displayProgress ( ++resetProgress );	
    }

    // ---------------------------------------
    // insertDefaultSchedules
    // ----------------------------------------
    // inserts the default schedules that we want in the field
    //

    public void insertDefaultSchedules()
    {
	try
	    {
		if (SolartechVsAgile.solartech) {
			Schedule s = new EventSchedule(1, "BatteryVoltage", 0, 109, 2000, "Low Battery Warning");
			scheduler.send ( s );
		}
		
		displayProgress ( ++resetProgress );	
                
	    }
	catch ( IOException ex )
	    {
		alert ( TR.get("Unable to insert the default schedules: ") + ex );		
	    }
    }

    // ----------------------------------------------------------
    // insertDefaultMessages
    // -------------------------------------------------------
    // installs the default messages that we want onto the field unit
    //

    private void insertDefaultMessages()
    {	
	// set the default message to _blank
	try
	    {
		scheduler.setDefaultSequence("_blank");
	    }
	catch ( IOException ex )
	    {
		alert ( TR.get("Unable to reinitialize default message: ") + ex );		
	    }	
	
	displayProgress ( ++resetProgress );	
	
	if (SolartechVsAgile.solartech) {
		// set other messages
		SequenceBuffer buf = new SequenceBuffer("Low Battery Warning");
		buf.addStage ( new Message(new SfmString(3,"\u0003\nCAUTION\n\n"), "" ,2000), 2000, 0 );
		buf.addStage ( new Message(new StaticString(""), "", 2000), 2000, 0 );
		
		try {
			librarian.sendItem( buf );
		} catch (IOException ex) {
			alert(TR.get("Unable to load loaw battery warning message: ") + ex);
		}
	}
	displayProgress ( ++resetProgress );	
	
	try {
		librarian.sendItem(PixelTestPattern.get(boardWidth, boardHeight));
	} catch (IOException ex) {
		alert(TR.get("Unable to load pixel test pattern: ") + ex);
	}
	
	displayProgress ( ++resetProgress );	
    }

    public String waitForConfigVariable ( String id )
    {
        int tries = 0;
        synchronized ( configWaitLock )
        {
            while ( tries < 30 && configurationVariables.containsKey( id ) == false )
            {
                try
                {
                    configWaitLock.wait( 1000 );
                }
                catch ( Exception ex )
                {
                    ex.printStackTrace();
                }
                tries++;
            }

            if ( configurationVariables.containsKey( id ) )
                return configurationVariables.get( id );

            return "";
        }
    }

    private final Object configWaitLock = new Object();

    class MyPacketHandler extends PacketHandler
    {
        @Override
        public void sequencePacket(SequencePacket packet)
        {
            try
                {
                    Sequence oldMessage = currentMessage;
                    Sequence loaded = currentMessage = packet.getSequence();
                    String seq = loaded.getTitle();

                    nowPlayingLabel.setText(TR.get("Now Displaying: ") + seq);

                    if ( signStatusCode == 0 )
                        {
                            // only update the displayed sequence while the sign reports no error
                            if ( !loaded.equals(oldMessage) )
                                {
                                    currentSequence = seq;
                                    Sequence s = sequenceRenderer.getSequence();
                                    
                                    if (!loaded.equals(s))
                                        {
                                            sequenceRenderer.setRender(false);

                                            if ( s != null )
                                                           s.dispose();
                                            sequenceRenderer.setSequence(new NestedSequence(loaded));
                                        }
                                }
                            else
                                    sequenceRenderer.setRender(true);
                            
                        }
                    else
                        {
                            System.out.println("CmsUnitManagementPane.sequencePacket: sign status code == " + signStatusCode);
                        }

                    if ( displayDriver.getProtocolVersion() < 1 )
                        {
                            displayDriver.everythingWorkingPerfectly();
                        }
                    else
                        {
                            refreshCmsInformation();
                        }
                    setSignStatusLabel();
                }
            catch ( IOException ex )
                {
                    alert(TR.get("Unable to retrieve message ") + packet.getSequenceName() + ": " + ex.toString() );
                }
        }

        @Override
        public void capabilitiesPacket(CapabilitiesPacket packet)
        {
            SwingUtilities.invokeLater(new CapabilitiesPacketRunnable(packet));
        }
        
        final class CapabilitiesPacketRunnable implements Runnable {
            
            final CapabilitiesPacket packet;
            
            public CapabilitiesPacketRunnable(CapabilitiesPacket packet) {
                this.packet = packet;
            }

            @Override
            public void run() {

                // if we are starting up the unit, advance the progress display
                if ( progressLabel == PROGRESS_INITIATING )
                {
                    displayProgress ( ++progressValue );
                }
                int drawTime = 0;
                if ( sequenceRenderer != null )
                    sequenceRenderer.finish();
                boardWidth = packet.boardWidth;
                boardHeight = packet.boardHeight;
                hardwareFrameDelay = drawTime = packet.frameDelay;
                
                sizeLabel.setText(TR.get("Resolution: " + packet.boardWidth + "x" + packet.boardHeight));
                
                SequenceChooser.setDimensions ( unitName, "panel 1", boardWidth, boardHeight );

                if ( controlCenter.libraryPane != null )
                    controlCenter.libraryPane.setDimensions ( unitName, "panel 1", boardWidth, boardHeight );
                
                scheduleCalendar.setBoardSize(boardWidth, boardHeight);
                
                int[] sizes = new int[3];
                getPixelDisplaySizes( packet.boardWidth, packet.boardHeight, sizes, false);
                
                boardDisplayPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
                sequenceRenderer = new SequenceRenderer(boardDisplayPanel, fontManager, drawTime, CmsUnitManagementPane.this, specialEffects, false);
                sequenceRenderer.setMinimumDrawDelay(drawTime);
                sequenceRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
                sequenceRenderer.start();
                
                previewPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
                previewRenderer = new SequenceRenderer(previewPanel, fontManager, drawTime, CmsUnitManagementPane.this, specialEffects, false);
                previewRenderer.setMinimumDrawDelay(drawTime);
                previewRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
                previewRenderer.start();

                // pass the new drawTime on to the library pane
                if ( controlCenter.libraryPane != null )
                    controlCenter.libraryPane.setUnitDrawTime ( unitName, drawTime );

                try {
                    displayDriver.querySequence();
                } catch (IOException e) {
                    alert(TR.get("Unable to get currently displaying sequence: ") + e.toString());
                }
            }
        };

        @Override
        public void displayIntensityPacket(DisplayIntensityPacket packet)
        {
            Log.warn("CMS", "we got a display intensity packet.");
        }

        @Override
        public void signStatusPacket(SignStatusPacket packet)
        {
            if ( progressLabel == PROGRESS_INITIATING )
                displayProgress ( ++progressValue );

            signStatusCode = packet.code();
            
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setSignStatusLabel();
                }
            });
        }

        @Override
        public void pixelFailureReportPacket(PixelFailureReportPacket packet)
        {
            PixelFailureReportPacket.Report[] reports = packet.reports;

            int module_height = boardHeight / rowCount;
            int module_width  = boardWidth  / modulesPerRow;

            boardDisplayPanel.setModuleDimensions(module_width, module_height);
            boardDisplayPanel.setFailedPixels( reports );

            int bad_pixel_count = reports.length;
            
            if (bad_pixel_count > 0)
            {
                int[] modules = new int[rowCount * modulesPerRow];
                Arrays.fill(modules, 0);

                for (PixelFailureReportPacket.Report r : reports)
                {
                    int row = r.y / module_height;
                    int column = r.x / module_width;

                    modules[row * modulesPerRow + column]++;
                }

                int bad_module_count = 0;

                for (int m : modules)
                    if (m > 0)
                        bad_module_count++;
                
                signStatusPixelFailureText = " (" + bad_pixel_count + " " + TR.get("Failed Pixels on") + " " + bad_module_count + " " + TR.get("Modules") + ")";
            }
            else
            {
                signStatusPixelFailureText = "";
            }
            
            setSignStatusLabel();
        }
    }

    private void setSignStatusLabel ( )
    {
        String abl = configurationVariables.get("Adaptive Blanking Level" );
        
        if ( signStatusCode == 0 )
            {
                if ( ntcipActive )
                    {
                    statusLabel.setText(TR.get("Sign Status: NTCIP Control Active") + signStatusFlashingBeaconText + signStatusPixelFailureText);
                        statusLabel.setForeground(AMBER);
                    clearOverrideButton.setVisible(false);   
                    }
                else if ( ! "".equals(overrideMessage))
                    {
                    statusLabel.setText(TR.get("Sign Status: Override Message in Use") + signStatusFlashingBeaconText + signStatusPixelFailureText);
                        statusLabel.setForeground(AMBER);
                    clearOverrideButton.setVisible(true);
                    }
                    else if ( "_blank".equals(currentSequence) )
                    {
                        statusLabel.setText(TR.get("Sign Status: Sign Panel Blanked") + signStatusFlashingBeaconText + signStatusPixelFailureText);
                        statusLabel.setForeground(AMBER);
                        clearOverrideButton.setVisible(false);
                    }
                else if ( abl != null && ! "".equals( abl ) && ! "-1".equals ( abl ))
                    {
                        statusLabel.setText(TR.get("Sign Status: Adaptive Blanking Active") + signStatusFlashingBeaconText + signStatusPixelFailureText);
                        statusLabel.setForeground(AMBER);
                        clearOverrideButton.setVisible(false);
                    }
                else
                    {
                    statusLabel.setText(TR.get("Sign Status: Normal") + signStatusFlashingBeaconText + signStatusPixelFailureText);
                        statusLabel.setForeground(GREEN);
                    clearOverrideButton.setVisible(false);
                    }
            }
        else if ( signStatusCode == 1 )
            {
                statusLabel.setText(TR.get("Sign Status: non-operational: LED Module Failure") + signStatusFlashingBeaconText + signStatusPixelFailureText);
                statusLabel.setForeground(RED);
                sequenceRenderer.setRender(false);
                boardDisplayPanel.clearBoard();
                currentSequence = "";
            }
            else
            {
                statusLabel.setText(TR.get("Sign Status: Unknown Error") + signStatusFlashingBeaconText + signStatusPixelFailureText);
                statusLabel.setForeground(RED);
                sequenceRenderer.setRender(false);
                boardDisplayPanel.clearBoard();
                currentSequence = "";
            }
    }
	// Scheduler message handler
	private class MySchedulerPacketHandler extends SchedulerPacketHandler {

		public void setProtocolHandler(SchedulerProtocol protocol) {
			// nop.
		}

		/**
		 * Every schedule goes into exactly one of the two lists, decided by isDataDriven.
		 */
		private void addSchedule(Schedule s) {

			if (s.isDataDriven())
				dataBasedSchedules.add(s);
			else
				timeBasedSchedules.add(s);
		}

		public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) {
			addSchedule(p.getSchedule());
			setScheduleCalendar();
			setTimeBasedScheduleEditor();
		}

		public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) {
			addSchedule(p.getSchedule());
			setScheduleCalendar();
			setTimeBasedScheduleEditor();
		}

		public void recurrentPacket(SchedulerRecurrentPacket p) {
			addSchedule(p.getSchedule());
			setScheduleCalendar();
			setTimeBasedScheduleEditor();
		}

		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) {
			addSchedule(p.getSchedule());
			setScheduleCalendar();
			setTimeBasedScheduleEditor();
		}

		public void terminatedEventPacket(SchedulerTerminatedEventPacket p) {
			addSchedule(p.getSchedule());
			setEventScheduleEditor();
			setTimeBasedScheduleEditor();
		}

		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) {
			addSchedule(p.getSchedule());
			setEventScheduleEditor();
			setTimeBasedScheduleEditor();
		}

		public void cancellationPacket(SchedulerCancellationPacket p) {
			Schedule s = p.getCanceledSchedule();

			// The removal and the editor refresh follow the same split as addSchedule.
			if (s.isDataDriven()) {
				dataBasedSchedules.remove(s);
				setEventScheduleEditor();
			} else {
				timeBasedSchedules.remove(s);
				setTimeBasedScheduleEditor();
				setScheduleCalendar();
			}
			
			// A cancellation during a reset counts as one step of reset progress.
			if (resetInProgress) {
				displayProgress(++resetProgress);
			}

		}

		public void informationPacket(SchedulerInformationPacket p) {

			SchedulerPacket[] packets = p.getSchedulerPackets();

			// During a reset the received schedules are cancelled one by one instead of loaded,
			// then the defaults are inserted and the flag cleared, so the next information packet
			// loads normally.
			if (resetSchedules)
			{
				displayProgress(++resetProgress);
				for (int index = 0; index < packets.length; index++)
				{
					try
					{
						scheduler.cancelSchedule(packets[index].getSchedule());
					}
					catch (IOException ex)
					{
						alert(TR.get("Unable to delete schedule: ")+ex);
					}
					displayProgress(++resetProgress);
				}
				insertDefaultSchedules();
				resetSchedules = false;
			}
			else
			{
				displayProgress(++progressValue);
				// An information packet carries the full set, so both lists are cleared before
				// refilling to avoid duplicates.
				timeBasedSchedules.clear();
				dataBasedSchedules.clear();

				for (int index = 0; index < packets.length; index++) {
					Schedule s = packets[index].getSchedule();
					addSchedule(s);
				}
				
				// Queued actions run only after both schedule lists have been rebuilt from this
				// packet.
				schedulerInformationPacketQueue.runQueue();
			}
		}

		public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p) {
			alert(TR.get("Schedule not created: ")+p.getReason());
			setEventScheduleEditor();
			setTimeBasedScheduleEditor();
		}

		/**
		 * The default sequence is recorded in both the field and the label.
		 */
		public void sequencePacket(SchedulerSequencePacket p) {
			if (!resetInProgress)
			{
				displayProgress(++progressValue);
			}
			defaultSequence = p.getSequenceTitle();
			defaultSequenceLabel.setText(TR.get("Default Message: ")+p.getSequenceTitle());
		}

		/**
		 * Progress goes to the reset counter during a reset and to the startup counter otherwise.
		 */
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p) {
			if (resetInProgress)
			{
				displayProgress(++resetProgress);
			}
			else
			{
				displayProgress(++progressValue);
			}
			overrideMessage = p.getSequenceTitle();

			setSignStatusLabel();
		}

	}

	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {

		public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			Sequence seq = p.getItem();
			
			String seqTitle = seq.getTitle();
			
			// The map is updated on the network thread before the Swing work is queued, so the
			// queued runnables and queue actions can already see the new sequence.
			activeLibrarySequences.put(seqTitle, seq);
            SwingUtilities.invokeLater(new ItemInsertionRunnable(seq));
			// Passes false so that a pushed item is added to the list without changing the user's
			// selection.
			SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(seqTitle, false));
			
			// Runs actions waiting for this title after the map holds the sequence.
			itemInsertionQueue.runQueue(seqTitle);
			
		}

		class ItemInsertionRunnable implements Runnable 
		{
			Sequence seq;
			String seqTitle;
			
			public ItemInsertionRunnable(Sequence seq)
			{
				this.seq = seq;
				seqTitle = seq.getTitle();
			}
            public void run()
            {
                // The preview is only replaced when the inserted sequence is the one selected in
                // the list.
                if(seqTitle.equals(activeLibraryList.getSelectedValue()))
                {

                    Sequence old = previewRenderer.getSequence();
                    // The old preview sequence is disposed only when it differs, and rendering is
                    // stopped first so the renderer does not draw a disposed sequence.
                    if (!seq.equals(old))
                    {
                        previewRenderer.setRender(false);
                        if (old != null)
                        {
                            old.dispose();
                        }
                        previewRenderer.setSequence(new NestedSequence(seq));
                    }
                    
                    if (!resetInProgress)
                    {
                        displayProgress(++progressValue);
                    }
                }
                
				// The round trip time of the "_blank" request gives the link quality.
				if ("_blank".equals(seqTitle) && linkQualitySequenceRequestTime != -1)
				{
					long delay = System.currentTimeMillis() - linkQualitySequenceRequestTime;
					// Maps the round-trip delay in ms to a 1..10 score: 500 ms gives 10, 3500 ms
					// gives 7, 9600 ms gives 1, and anything from 9501 ms up (or a negative delay)
					// is clamped into range.
					long quality = Math.max(1, Math.min(10, (10500 - delay) / 1000));
					connectionStatusLabel.setText(" " + TR.get("Link Quality: ") + quality + " ");
					// Setting -1 marks the measurement as consumed, so later "_blank" insertions
					// leave the label alone until a new request time is stored.
					linkQualitySequenceRequestTime = -1;
					
					// Reference comparison with the constant field: this only matches when
					// progressLabel was assigned that very String object, not an equal one.
					if (progressLabel == PROGRESS_INITIATING)
						displayProgress(++progressValue);
					
				}
                
                // Whatever the renderer currently shows is reloaded if it has this title.
                if (seqTitle.equals(sequenceRenderer.getSequence().getTitle()))
                {
                    sequenceRenderer.reloadSequence(seq);
                }
            }
		}

		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {

			String library = p.getLibraryName();
			Sequence sequence = p.getItem();

			// Pending actions keyed by library name and title are run on the Swing thread with the
			// received sequence.
			SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence));

			// Only items for the library currently shown are added to the visible list.
			if (library.equals(activeLibraryName))
			{
				SwingUtilities.invokeLater( new InsertionAcknowledgementRunnable(sequence.getTitle(),false));
			}
			
			if ("QuickPicks".equals(library) && !quickPicks.contains(sequence.getTitle()))
				quickPicks.add(sequence.getTitle());

		}

		public void itemRequestPacket(LibrarianItemRequestPacket p) {
		}

		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
		}

		public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
		}
		
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p)
		{
			;
		}

		public void itemListPacket(LibrarianItemListPacket p) {
			
			// During a reset every listed item is deleted and the defaults reinserted; a failed
			// delete raises an alert and does not advance the progress count.
			if (resetMessageLibrary)
			{
				displayProgress(++resetProgress);
				
				String [] items = p.getItems();
				
				for (int index = 0; index < items.length; index++)
				{
					try
					{
						librarian.deleteItem(items[index]);
						displayProgress(++resetProgress);
					}
					catch (Exception ex)
					{
						alert(TR.get("Unable to delete message")+" \"" + items[index] + "\": "+ex);
					}
				}
				insertDefaultMessages();
				resetMessageLibrary = false;
			}
			else
			{
				displayProgress(++progressValue);
				SwingUtilities.invokeLater( new ItemListRunnable(p));
			}
		}

		final class ItemListRunnable implements Runnable
		{
			private final LibrarianItemListPacket p;

			public ItemListRunnable(LibrarianItemListPacket p)
			{
				this.p = p;
			}

			public void run()
			{
				String[] sequences = p.getItems();

				activeLibraryListModel.clear();
				// Two slots of headroom beyond the received items before any later single inserts.
				activeLibraryListModel.ensureCapacity(sequences.length + 2);

				// Sorting with the same case-insensitive order as InsertionAcknowledgementRunnable
				// keeps later single insertions in position.
				Arrays.sort(sequences, String.CASE_INSENSITIVE_ORDER);
				
				for (int i = 0; i < sequences.length; i++)
				{
					activeLibraryListModel.addElement(sequences[i]);
				}

				revalidate();
			}
		}

		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {

			String libraryName = p.getLibraryName();
			String [] items = p.getItems();
			
			if ("QuickPicks".equals(libraryName))
			{
				for (String item : items)
				{
					if (!quickPicks.contains(item))
						quickPicks.add(item);
				}
				
				// QuickPicks items are recorded in the local list first, even when a reset is
				// about to delete them.
				if (resetQuickPicks)
				{
					displayProgress(++resetProgress);
					for (String item : items)
					{
						try
						{
							librarian.deleteLibraryItem("QuickPicks", item);
							displayProgress(++resetProgress);
						}
						catch (IOException ex)
						{
							alert(TR.get("Unable to delete message")+" \"" + item + "\": "+ex);
						}
					}
				}
			}

		}

		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {

			String libraryName = p.getLibraryName();
			String title = p.getTitle();

			if (resetInProgress)
			{
				displayProgress(++resetProgress);
			}

			// A null or empty library name means the acknowledgement refers to the active library.
			if ((libraryName == null) || "" .equals(libraryName) || libraryName.equals(activeLibraryName))
			{

				if (!resetInProgress)
				{
					displayProgress(++progressValue);
				}

				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));

				// With no pending insertion actions, the acknowledged item is fetched from the
				// librarian instead, which later arrives as an item insertion packet.
				if (insertionActions.hasActions())
				{
					insertionActions.runQueue(title);
				}
				else
				{
					try
					{
						librarian.requestItem(title);
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}
			}

			if ("QuickPicks".equals(libraryName) && !quickPicks.contains(title))
				quickPicks.add(title);

		}

		final class InsertionAcknowledgementRunnable implements Runnable
		{
			String title;
			boolean selectAfterInsert;
			public InsertionAcknowledgementRunnable(String title) 
			{
				this.title = title;
				selectAfterInsert = true;
			}
			public InsertionAcknowledgementRunnable(String title, boolean selectAfterInsert)
			{
				this.title = title;
				this.selectAfterInsert = selectAfterInsert;
			}
			public void run()
			{
				// "_blank" is only used for the link-quality round trip and is never shown in the
				// list.
				if ("_blank".equals(title))
					return;

				int index;
				// The list is kept in case-insensitive order; this finds the first element that
				// sorts after the title, which is the insertion point.
				for (index = 0; index < activeLibraryListModel.size(); index++)
				{
					if (title.compareToIgnoreCase(activeLibraryListModel.getElementAt(index).toString()) < 0)
					{
						break;
					}
				}
				
				// Only the neighbour just before the insertion point can be an equal title, so one
				// comparison is enough to skip duplicates; an empty list or a title sorting first
				// always inserts at 0.
				if (index > 0)
				{
					if (title.compareToIgnoreCase(activeLibraryListModel.getElementAt(index - 1).toString())  != 0)
						activeLibraryListModel.add(index, title);
				}
				else {
					activeLibraryListModel.add(index, title);
				}

				if (selectAfterInsert) {
					// A title already selected is selected anew, so its new content is fetched.
					activeLibraryList.clearSelection();
					activeLibraryList.setSelectedValue(title, true);					
				}
				
			}
		}

		@Override
		public void errorPacket(LibrarianErrorPacket p) {
			alert(TR.get("Error accessing the unit's library: ") + p.getError());
			System.out.println("Librarian Protocol Error: "+p.getError());			
		}

		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
			
			final String libraryName = p.getLibrary();
			final String title = p.getTitle();
			
			// During a reset, each acknowledgement advances resetProgress here on the calling
			// thread. The Swing task below then skips its own progress step, so each deletion is
			// counted only once.
			if ( resetInProgress )
				displayProgress(++resetProgress);
			
			if ( "QuickPicks".equals(libraryName)) {
				quickPicks.remove(title);
			}
			
			// A null or empty library name is treated as the active library, so the title is
			// removed from the visible list in that case too.
			if ( libraryName == null || "".equals(libraryName) || libraryName.equals(activeLibraryName)) {
				// The list model is a Swing model, so it is only modified on the event dispatch
				// thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						activeLibraryListModel.removeElement(title);
						if ( ! resetInProgress )
							displayProgress(++progressValue);
					}
				});
			}
		}

		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
			final String item = p.getItemName();
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					activeLibraryListModel.removeElement(item);
				}				
			});
		}

		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			final String libraryName = p.getLibraryName();
			final String title = p.getItemName();
			
			if ( "QuickPicks".equals(libraryName)) {
				quickPicks.remove(title);
			}
		}

		@Override
		public void activeLibraryPacket(LibrarianActiveLibraryPacket p) {
			String activeName = p.getLibraryName();

			// The item list is re-requested only when the active library actually changes. The
			// very first notification, while activeLibraryName is still null, just records the
			// name.
			if ( activeLibraryName != null && ! activeLibraryName.equals(activeName) ) {
				try {
					librarian.requestItemList();
				} catch (IOException ex) {
					alert(TR.get("Unable to fetch library list:") + " " + ex);
				}
			}

			activeLibraryName = activeName;			
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
			System.out.println(	"Darn! No such sequence: "
					+ p.getLibraryName() + ": "
					+ p.getSequenceName());
		}
	}
	@Override
	public void eventPacket(final EventsEventPacket p) {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				String source = p.getSourceID();
				int value = p.getEventValue();
				
				if ( "BatteryVoltage".equals(source) ) {
					// When the configuration supplies "Battery Voltage", the live event is not
					// shown and the subscription is cancelled instead. Further events for it
					// should then stop.
					if(!configurationVariables.containsKey("Battery Voltage")){
						if ( SolartechVsAgile.solartech )
							voltageLabel.setText(TR.get("Battery Voltage: ") + (value/10.0) + "V");
						else
							voltageLabel.setText(TR.get("Power Supply Voltage:") + " " + (value/10.0) + "V");
						// This is a reference comparison. It only advances progress while
						// progressLabel still holds this exact PROGRESS_INITIATING string
						// instance, not merely an equal text.
						if ( progressLabel == PROGRESS_INITIATING )
							displayProgress(++progressValue);
					} else {
						try {
							sourceDaemon.cancelSubscription(p.getSubscriptionID());
						} catch (IOException ex) {
							alert(TR.get("Unable to cancel battery voltage subscription:") + " " + ex);
						}
					}
					
				} else if ( "PhotoCell".equals(source)) {
					String rawReading = configurationVariables.get("Raw Photocell Reading");
					// Live photocell events only update the label when no "Raw Photocell Reading"
					// configuration value is set, or it is empty.
					if(rawReading == null || "".equals(rawReading)){
						photoLabel.setText(TR.get("Photocell Reading: ") + value);
						if( progressLabel == PROGRESS_INITIATING )
							displayProgress(++progressValue);
					}
				}
				
			}
		});
	}

	@Override
	public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {
		System.out.println("Oh No!!!! Source \""+p.getSourceID()+"\" is unavailable!" );
		String sourceName = p.getSourceID();
		String arg = "";

		// The key must match the "source::::argument" form built in subscriptionSuccessPacket.
		// Only the entry with an empty argument is removed, so subscriptions to the same source
		// with other arguments stay in the map.
		String key = sourceName + "::::" + arg;
		
		dataSourceSubscriptionIDs.remove(key);
	}

	@Override
	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
		String sourceID = p.getSourceID();
		
		// The source and argument are joined with "::::" so that one source subscribed with
		// different arguments keeps a separate subscription ID for each.
		String key = sourceID + "::::" + p.getArgument();
		
		dataSourceSubscriptionIDs.put(key, p.getSubscriptionID());

	}

	@Override
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
		System.out.println("Cancellation for "+p.getSubscriptionID());

	}

	public void filterPacket(EventsFilterPacket p) {}
	@Override public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}
	@Override public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}
	@Override public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}
	public void filterCancellationPacket(EventsFilterCancellationPacket p) { System.out.println("Bah!");}
	@Override public void argumentPacket(EventsArgumentPacket p) {}
	@Override public void dataRequestPacket(EventsDataRequestPacket p) {}
	@Override public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}
	@Override public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}
	@Override public void textDataPacket(EventsTextDataPacket p) { latestTextData.put(p.getSourceID(), p); }
	@Override public void graphicsDataPacket(EventsGraphicsDataPacket p) {}
	@Override public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}
	@Override public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}
	@Override public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}
	@Override public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}
	@Override public void subscriptionPacket(EventsFilterPacket p) {}
	@Override public void descriptionPacket(EventsEventDescriptionPacket p) {}
	@Override public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) { System.out.println("boo!");}	
	public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) {}
	public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) {}
	@Override public void connectionClosed() {}
	@Override public void connectionOpened() {}
	private class MyInfoPacketHandler extends InfoPacketHandler {
		@Override
		public void setTimePacket(InfoSetTimePacket p) {
			
			String timezone = p.getTimeZone();
			// The packet carries seconds while Calendar expects milliseconds. Multiplying by the
			// long literal keeps the product in long, so a large seconds count does not overflow
			// int first.
			long time = p.getTime()*1000L;
			
			// Every registered time listener gets the raw packet before the label is formatted, so
			// listeners see the unit's time even if the label update throws.
			Iterator<ObjectNotifiable> listeners = timeListeners.iterator();
			while ( listeners.hasNext() ) {
				listeners.next().notify(p);
			}
			
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
			calendar.setTimeInMillis(time);
			
			int hr = calendar.get(Calendar.HOUR);
			int hr24 = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			// Pads single-digit minutes with a leading zero, so 7 becomes "07" while 10 is left as
			// "10". The same string feeds both the 12-hour and the 24-hour parts of the label.
			String mins = (min > 9 ? "" : "0") + min;
			boolean isAM = calendar.get(Calendar.AM_PM) == Calendar.AM;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based, matching the order of the twelve entries in MONTHS.
			String month = MONTHS[calendar.get(Calendar.MONTH)];
			int year = calendar.get(Calendar.YEAR);
			
			// Calendar.HOUR reports noon and midnight as 0, so 0 is shown as 12. For example,
			// 00:05 becomes "12:05 AM (00:05)" and 13:05 becomes "1:05 PM (13:05)".
			timeLabel.setText(TR.get("Unit Time: ")
					+ (hr > 0 ? hr : 12)
					+ ":" + mins + " " + (isAM ? "AM" : "PM")
					+ " ("
					+ (hr24 < 10 ? "0" : "") + hr24
					+":" + mins + ") "
					+ month + " " + day + ", " + year + "(" + timezone + ")"
					);
			
		}

		@Override
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
			String lim = configurationVariables.get("Current Photocell Limits");
			// The limits from the packet are applied only when "Current Photocell Limits" is
			// absent or empty. The reset progress is still advanced either way.
			if(lim == null || "".equals(lim)){
				photocellMin = p.getMin();
				photocellMax = p.getMax();
				photoLimitLabel.setText(TR.get("Photocell Limits: ") + photocellMin + " - " + photocellMax);
			}
			if ( resetInProgress )
				displayProgress(++resetProgress);
		}		
		@Override
		public void configurationPacket(InfoConfigurationPacket packet)
		{
			String id = packet.getID();
			String value = packet.getValue();
			configurationVariables.put(id, value);
			// Wakes a single thread blocked on configWaitLock; the value is stored in
			// configurationVariables first so that the woken thread finds it.
			synchronized (configWaitLock)
			{
				configWaitLock.notify();
			}
			if ("Software Version".equals(id))
			{
				// The comparison uses the untrimmed value against the stored trimmed version, so a
				// value that differs only by surrounding whitespace still counts as changed and
				// starts an upgrade check.
				boolean changed = !value.equals(softwareVersion);
				softwareVersion = value.trim();
				setSoftwareVersionLabel();
				try
				{
					unitData.properties.put("Software Version", softwareVersion);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				if (changed)
				{
					// The upgrade check runs on its own thread so the packet handler is not held
					// up while it works.
					new Thread() {
						
						public void run()
						{
							checkForUpgrade(false);
						}
					}.start();
				}
			}
			if ("Uptime".equals(id))
				uptimeLabel.setText(TR.get("Up-Time: ") +  value);
			if ("Current Runtime".equals(id))
			{
				currentRuntimeLabel.setText(TR.get("Current Run-Time: ") + value + " " + TR.get("hours"));
				if (resetInProgress)
					displayProgress(++resetProgress);
			}
			if ("Lifetime Runtime".equals(id))
				lifetimeRuntimeLabel.setText(TR.get("Lifetime Run-Time: ") +  value + " " + TR.get("hours"));
			if ("Frames Per Second".equals(id))
			{
				if (fpsLabel != null)
				{
					if (value.length() > 4)
						value = value.substring(0, 4);
					fpsLabel.setText(TR.get("Refresh Rate: ") + value + " " + TR.get("fps"));
				}
			}
			if ("Raw Photocell Reading".equals(id) && !"".equals(value))
			{
				try {
					photocellReading = Integer.parseInt(value);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				photoLabel.setText(TR.get("Photocell Reading: ") + value);
				// Once a raw reading arrives, the non-raw photocell subscription is cancelled and
				// its ID removed; the removal is skipped if the cancel throws, so the next raw
				// reading tries again.
				Integer sid = dataSourceSubscriptionIDs.get("PhotoCell::::");
				if (sid != null)
				{
					try
					{
						sourceDaemon.cancelSubscription(sid);
						dataSourceSubscriptionIDs.remove("PhotoCell::::");
					}
					catch (Exception ex)
					{
						alert(TR.get("Unable to cancel non-raw subscription to the photocell:") + " " + ex);
					}
				}
				// Identity comparison on purpose: progress only advances while the label is this
				// exact PROGRESS_INITIATING instance, so an equal string from elsewhere does not
				// count. A raw photocell packet therefore advances the initial progress twice,
				// here and again at the end of the method.
				if (progressLabel == PROGRESS_INITIATING)
					displayProgress(++progressValue);
			}
			if ("Intensity Curve".equals(id))
			{
				try
				{
					// Expects exactly 16 comma-separated integers, e.g. "11,15,...,860". Each of
					// the first 15 values must end at a comma; the 16th takes the rest.
					int start = 0, comma = 0;
					// The new array is assigned before parsing, so on a parse failure the curve
					// keeps the values parsed so far and zeros for the rest, not the previous
					// curve.
					intensityCurve = new int[16];
					for (int i = 0; i < 15; i++)
					{
						comma = value.indexOf(',', start);
						intensityCurve[i] = Integer.parseInt(value.substring(start, comma));
						start = comma + 1;
					}
					intensityCurve[15] = Integer.parseInt(value.substring(start));
				} catch (Exception ex) {}
			}
			if ("Intensity Curve Name".equals(id))
				intensityCurveName = value;
			if ("Radar Gun Is Configurable".equals(id))
			{
				radarIsConfigurable = "YES".equals(value);
				// Menu updates are posted to the Swing event thread because this handler may run
				// on another thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						setRadarMenu();
					}
				});
			}
			if ("Radar Gun Units".equals(id))
			{
				radarUnits = value;
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						setRadarMenu();
					}
				});
				// A radar setting change requested from this pane is confirmed by the units value
				// arriving back; only then is the unit rebooted, and the flag is cleared first so
				// the reboot happens only once.
				if (settingRadarConfig)
				{
					settingRadarConfig = false;
					alert(TR.get("Rebooting the unit to put the new radar gun setting into effect."));
					rebootUnit();
				}
			}
			if ("NTCIP Interface Control".equals(id))
			{
				haveNtcip = true;
				ntcipControl = value;
				// Any value other than "disabled" counts as enabled, while only "on" counts as on,
				// so a value such as "off" is enabled but not on.
				ntcipEnabled = !"disabled".equals(value);
				ntcipOn = "on".equals(value);
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						setNtcipMenu();
					}
				});
			}
			if ("NTCIP Interface Status".equals(id))
			{
				ntcipActive = "active".equals(value);
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						setSignStatusLabel();
					}
				});
			}
			if ("Module Type".equals(id))
			{
				moduleType = value;
				setModuleTypeMenu();
			}
			if ("Module Row Count".equals(id))
			{
				try
				{
					rowCount = Integer.parseInt(value);
				}
				catch (NumberFormatException ex)
				{
					alert(TR.get("Unable to parse the modules per row: ") + ex);
				}
			}
			if ("Modules Per Row".equals(id))
			{
				try
				{
					modulesPerRow = Integer.parseInt(value);
				}
				catch (NumberFormatException ex)
				{
					alert(TR.get("Unable to parse the modules per row: ") + ex);
				}
			}
			if ("Battery Voltage".equals(id))
				setBatteryVoltageLabel();
			if ("Power Source".equals(id))
				setBatteryVoltageLabel();
			if ("Temperature".equals(id))
			{
				// Truncates toward zero by cutting at the decimal point, e.g. "71.6" shows as 71F;
				// Celsius is (71.6 - 32) * 5 / 9 = 22.0, shown as 22C. If the value is not
				// numeric, only the Fahrenheit part is shown.
				String f = value;
				if (f.indexOf('.') != -1)
					f = f.substring(0, f.indexOf('.'));
				f += "F";
				String c = "";
				try
				{
					double celsius = (Double.parseDouble(value) - 32) * 5.0d / 9.0d;
					c = Double.toString(celsius);
					if (c.indexOf('.') != -1)
						c = c.substring(0, c.indexOf('.'));
					c = " / " + c + "C";
				}
				catch (Exception ex)
				{
				}
				temperatureLabel.setText(TR.get("Temperature: ") + f + c);
			}
			if ("2.6.3".indexOf("inhouse") != -1)
			{
				if (id.equals("Photocell History"))
					System.out.println(id + ": " + value);
			}
			if ("Projected Runtime".equals(id))
			{
				// An empty projected runtime makes the handler request the per-period battery life
				// values instead; each reply then refreshes the label through the "Battery Life "
				// branch below.
				if (!"".equals(value))
					setBatteryLifeLabel();
				else
				{
					try {
						infoDaemon.requestConfiguration("Battery Life 3days");
						infoDaemon.requestConfiguration("Battery Life 7days");
						infoDaemon.requestConfiguration("Battery Life 14days");
						infoDaemon.requestConfiguration("Battery Life 21days");
						infoDaemon.requestConfiguration("Battery Life 28days");
					} catch (Exception ex) {
						alert(TR.get("Unable to fetch projected runtime information."));
					}
				}
			}
			
			if (id.startsWith("Battery Life "))
				setBatteryLifeLabel();
			
			if ("Power Saving Mode".equals(id))
				setAdaptiveBlankingMenu();
			
			if ("Adaptive Blanking Level".equals(id))
			{
				if (!"".equals(value))
				{
					try {
						specialEffects.powerSaveLevel = Integer.parseInt(value);
					} catch (Exception ex) {
						alert(TR.get("Unable to read Adaptive Blanking level. The preview/display may not accurately represent what is being displayed on the unit.") + "(" + ex + ")");
					}
				}
			}
			
			if ("Adaptive Blanking Engaged".equals(id))
			{
				
			}
			
			if ("GPS Data".equals(id))
			{
				String reading = "[exception while fetching reading]";
				try
				{
					reading = value;
					String gps = value;
					if (gps != null && !"".equals(gps))
					{
						if ("No Fix".equals(gps))
						{
							gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
							gpsLabelCanClick = false;
						}
						else
						{
							// Expects "latitude, longitude" separated by a comma and a space; a
							// value without that separator throws, is caught below, and is shown
							// as No Fix.
							String[] data = gps.split(", ");
							String latitude = formatGpsReading(data[0], true);
							String longitude = formatGpsReading(data[1], false);
							gpsLabel.setText("<html>" + TR.get("GPS Location:") + " " + latitude + " " + longitude + " (<b color=\"#0f0\"><u>map it</u></b>)</html>");
							gpsLabelCanClick = true;
						}
					}
					else
					{
						gpsLabel.setText(TR.get("GPS Location:") + " " + "N/A");
						gpsLabelCanClick = false;
					}
				}
				catch (Exception ex)
				{
					gpsLabel.setText(TR.get("GPS Location:") + " " + TR.get("No Fix"));
					System.out.println("Error processing gps line \""+reading+"\"");
					gpsLabelCanClick = false;
				}
			}
			
			if ("Compass Reading".equals(id))
			{
				String reading = "[exception while fetching reading]";
				try
				{
					reading = value;
					String compass = value;
					if (compass != null && !"".equals(compass))
						compassLabel.setText(TR.get("Sign Panel Heading:") + " " + compass);
					else
						compassLabel.setText(TR.get("Sign Panel Heading:") + " " + TR.get("N/A"));
				}
				catch (Exception ex)
				{
					compassLabel.setText(TR.get("Sign Panel Heading:") + " " + TR.get("No Heading"));
					System.out.println("Error processing compass line \""+reading+"\"");
				}
			}
			
			if ("Current Photocell Limits".equals(id))
			{
				if (!"".equals(value))
					photoLimitLabel.setText(TR.get("Photocell Limits: ") + value);
			}
			
			if ("Free Memory".equals(id) || "Free System Memory".equals(id)
				|| "Process Status".equals(id) || "Thread Count".equals(id))
			{
				System.out.println(id + ": " + value);
			}
			
			if ("Memory Usage By Program".equals(id))
			{
				System.out.println(id + ":\n" + value);
			}
			
			// These lookups discard their results and change no state here.
			TR.get("Serial Modem Type:");
			TR.get("Signal Strength:");
			TR.get("Signal Quality:");
			
			if ("Free Disk Space".equals(id))
			{
				// An empty value is replaced with 400 MB
				if ("".equals(value))
				{
					// Both the stored variable and the local value are replaced, so the queues run
					// below see 419430400 bytes (400 * 1024 * 1024) instead of the empty string.
					configurationVariables.put("Free Disk Space", value = "419430400");
				}
			}
			
			if ("Flashing Beacons".equals(id))
			{
				setFlashingBeaconsMenu();
				
				signStatusFlashingBeaconText = "on".equals(value) ? (" (" + TR.get("Signal Lamps are FLASHING") + ")"): "";
				setSignStatusLabel();
				
			}
			
			if ("Provisioning Type".equals(id))
			{
				provisionType = value;
				// Type and version can arrive in either order; the name is only joined once both
				// are known, e.g. type "X" and version "2" give "X2".
				if (provisionVersion != null)
					provisionName = provisionType + provisionVersion;
				else
					provisionName = provisionType;
				setSoftwareVersionLabel();
			}
			if ("Provisioning Version".equals(id))
			{
				provisionVersion = value;
				if (provisionType != null)
					provisionName = provisionType + provisionVersion;
				setSoftwareVersionLabel();
			}
			
			if ("Battery Voltage Offset".equals(id) && resetInProgress)
				displayProgress(++resetProgress);
			
			if ("Temperature Offset".equals(id) && resetInProgress)
				displayProgress(++resetProgress);
			
			if ("Can Upgrade FPGA".equals(id))
			{
				canUpgradeFPGA = "yes".equals(value);
				try
				{
					unitData.properties.put("Can Upgrade FPGA", canUpgradeFPGA);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
				
			}
			
			// Only "true" has an effect here; any other value leaves earlier EMS state as it was.
			if ("EMS Data Available".equals(id))
				if ("true".equals(value))
				{
					emsDataAvailable = true;
					// Enable the link on the Battery Life line
					runtimeGraphLink = "(<b color=\"#0f0\"><u>" + TR.get("DETAILED ENERGY MANAGEMENT DATA") + "</u></b>)";
					runtimeLabelCanClick = true;
					setBatteryLifeLabel();
					// Request data for outdated rows
					int out_of_date_count = historicalEmsDataCache.getOutOfDateCount();
					if (out_of_date_count > 0)
						try {
							infoDaemon.requestEmsDataLog(true, true, true, true, out_of_date_count, 1);
						} catch (Exception ex) {
							Log.warn("CMS", ex);
						}
					try {
						infoDaemon.requestEmsCurrentData();
					} catch (Exception ex) {
						Log.warn("CMS", ex);
					}
					// The battery offset menu item is disabled once EMS data is available; the
					// change is posted to the Swing event thread.
					SwingUtilities.invokeLater(new Runnable() { public void run() { controlCenter.menuItemBatteryOffset.setEnabled(false); } });
				}
			
			if ("Scrolling Enabled".equals(id))
			{
				if ("true".equals(value))
					controlCenter.menuItemScrollingEnabledOn.setSelected(true);
				else
					controlCenter.menuItemScrollingEnabledOff.setSelected(true);
				try
				{
					unitData.properties.put(id,value);
				}
				catch (Exception ex)
				{
					Log.error("CMS",ex);
				}
			}
			
			if ("Pixel Failure Data Available".equals(id))
			{
				if ("true".equals(value))
				{
					pixelFailureDataAvailable = true;
					try
					{
						displayDriver.requestPixelFailureReport(false);
					}
					catch (Exception ex)
					{
						Log.error("DISPLAY",ex);
						alert(TR.get("Unable to retrieve pixel failure data:") + " ");
					}
				}
				else
					boardDisplayPanel.setFailedPixels(null);
			}
			
			if ("Incremental Pixel Failure Detection Mode".equals(id))
			{
				setIncrementalPixelFailureDetectionMenu();
			}
			
			// Every configuration packet advances initial progress by one while the initiating
			// label is shown.
			if (progressLabel == PROGRESS_INITIATING)
				displayProgress(++progressValue);
			
			// Queued actions waiting on this ID run last, after all fields above are updated, so
			// they see the new state; the perpetual queue is built with false, unlike the other
			// queue.
			configurationVariableQueue.runQueue(id, value);
			perpetualConfigurationVariableQueue.runQueue(id, value);
		}
		private boolean isInFontDirectory(String fontDir, File file)
		{
			try
			{
				// Appending the separator keeps a sibling directory whose name merely begins with
				// the font directory's name from passing the prefix test.
				String base = new File(fontDir).getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			}
			catch ( IOException exception )
			{
				// A path that cannot be canonicalised is treated as outside the directory, so
				// callers reject it.
				return false;
			}
		}

		private void setBatteryLifeLabel()
		{
			StringBuffer batteryText = new StringBuffer();
			
			// Does it support the new configuration variable?
			String value = configurationVariables.get("Projected Runtime");
			
			// An empty or missing "Projected Runtime" falls back to building the text from the
			// per-period battery estimates.
			if ( value == null || "".equals(value) ) // Nope.
			{
				// Try and assemble it.
				value = configurationVariables.get("Battery Life 3days");
				
				if ( value == null || "NA".equals(value) )
				{		
					batteryText.append(TR.get("Insufficient Data"));
				}
				else
				{
					batteryText.append(value).append(" ").append(TR.get("(3 days of data)"));
				}
				
				value = configurationVariables.get("Battery Life 28days");
				
				// Only one longer-period estimate is appended: 28, 21, 14 and 7 days are tried in
				// that order, and each later check runs only while the previous value is missing
				// or "NA".
				if ( value != null && !"NA".equals(value) )
				{	
					batteryText.append('/').append(value).append(" ").append(TR.get("(28 days of data)"));
				}
				
				if ( value == null || "NA".equals(value) )
				{	
					value = configurationVariables.get("Battery Life 21days");
					
					if ( value != null && !"NA".equals(value) )
					{	
						batteryText.append('/').append(value).append(" ").append(TR.get("(21 days of data)"));
					}
				}
				
				if ( value == null || "NA".equals(value) )
				{	
					value = configurationVariables.get("Battery Life 14days");
					
					if ( value != null && !"NA".equals(value) )
					{	
						batteryText.append('/').append(value).append(" ").append(TR.get("(14 days of data)"));
					}
				}
				
				if ( value == null || "NA".equals(value) )
				{	
					value = configurationVariables.get("Battery Life 7days");
					
					if ( value != null && !"NA".equals(value) )
					{	
						batteryText.append('/').append(value).append(" ").append(TR.get("(7 days of data)"));
					}
				}

				// Since we assembled it, simply set the text now.
				if ( runtimeGraphLink == null )
				{
					runtimeLabel.setText(TR.get("Estimated Runtime: ") + batteryText);
				}
				else
				{
					runtimeLabel.setText("<html>" + TR.get("Estimated Runtime: ") + batteryText + "  " + runtimeGraphLink + "</html>");
				}
			}
			else // it's new and cool! Let's just use it as-is.
			{ 
				if ( runtimeGraphLink == null )
				{ 	
					runtimeLabel.setText(TR.get("Estimated Runtime: ") + value);
				}
				else
				{
					runtimeLabel.setText("<html>" + TR.get("Estimated Runtime: ") + value + "  " + runtimeGraphLink + "</html>"); 
				}
			}
		}
		
		@Override
		public void fileManagementPacket(InfoFileManagementPacket packet)
		{
			final int action=packet.getAction();
			final String file=packet.getFile();
	
			if (action==1) // file contents
			{
				try
				{
					downloadedFiles.runQueue(file, packet);
				}
				catch (Exception e)
				{
 					e.printStackTrace();
				}
			}
			else
			{
				if (action==2) // directory listing
				{
					System.out.println("dir listing for "+file+":");
					byte[] data=packet.getData();
					System.out.println(new String(data));
				}
				else
				{
					if (action==7) // file size
					{
						// Size and MD5 replies go to a waiting queue entry for that file if there
						// is one; otherwise they are only printed.
						if (expectingFileSize.contains(file))
						{
							expectingFileSize.runQueue(file, Long.valueOf(packet.getDataAsLong()));
						}
						else
						{
							System.out.println("size of "+file+" is "+packet.getDataAsLong());
						}
					}
					else
					{
						if (action==9) // file MD5
						{
							if (expectingMD5s.contains(file))
							{
								System.out.println("Running queue for MD5 of "+file);
								expectingMD5s.runQueue(file, packet.getData());
							}
							else
							{
								System.out.print("MD5: for "+file+" is ");
								byte[] data=packet.getData();
								for (int i=0; i<data.length; i++)
								{
									// Masking with 0xFF turns each signed byte into 0–255, and
									// values below 16 get a leading zero so each byte prints as
									// two hex digits.
									int val=data[i]&0xFF;
									if (val<16) System.out.print("0");
									System.out.print(Integer.toHexString(val));
								}
								System.out.println("");
							}
						}
					}
				}
			}
	
		}
		
		
		@Override
		public void setSecretPacket(InfoSetSecretPacket packet)
		{
			byte[] secret = packet.getSecret();
			String oldPassword = unitData.password;
			String newPassword;
			
			try
			{
				// UTF-8 is always present in Java, so the platform-default fallback is not
				// expected to run.
				newPassword = new String(secret, "UTF-8");
			}
			catch ( UnsupportedEncodingException exception )
			{
				newPassword = new String(secret);
			}
			
			unitData.password = newPassword;
			
			if ( connectionManager != null )
				connectionManager.setCommSecret(secret);

			// During a reset, the password packet, an id 1 command reply and the font-list
			// acknowledgement each advance the same reset progress counter.
			if ( resetInProgress )
				displayProgress(++resetProgress);
			
			// Work is done only when the password actually changed, so a repeated packet neither
			// stores the unit again nor reboots it.
			if ( newPassword.equals(oldPassword) == false )
			{
				controlCenter.unitsData.setCmsUnit(unitData);

				// From protocol version 8 the new secret needs no further steps here; older units
				// need it set on every other connection and a reboot before it takes effect.
				if ( infoDaemon.getProtocolVersion() >= 8 )
				{
					info(TR.get("The communications password has been successfully changed."));
				}
				else
				{
					// Change password on all other protocol connections.
					if ( displayDriver != null )
						displayDriver.setCommSecret(secret);
					
					if ( librarian != null )
						librarian.setCommSecret(secret);

					if ( scheduler != null )
						scheduler.setCommSecret(secret);
				
					if ( sourceDaemon != null )
						sourceDaemon.setCommSecret(secret);
					
					if ( oldSourceDaemon != null )
						oldSourceDaemon.setCommSecret(secret);	
					
					if ( infoDaemon != null )
						infoDaemon.setCommSecret(secret);
					
					rebootUnit();
					alert(TR.get("You have changed the communications password to this unit. This unit has been rebooted to put the new password into effect. The new password has been stored in the unit data, so you do not need to change it manually through the Manage Units interface."));
				}
			}
																	
		}
		

		@Override
		public void commandPacket(InfoCommandPacket packet)
		{
			packet.getCommand();
			int id = packet.getId();
			String parameter = packet.getParameter();

			if ( resetInProgress && id == 1 )
				displayProgress(++resetProgress);
			
			// Results are delivered to waiters keyed by the command id as a string.
			commandResultsQueue.runQueue(Integer.toString(id), parameter);
		}
		
		
		@Override
		public void fontsDigestPacket(InfoFontsDigestPacket packet)
		{
			File unitDataDir = new File(unitData.unitDataDirectory);
			if ( unitDataDir.exists() == false )
				unitDataDir.mkdirs();

			File lastMD5File = new File(unitData.unitDataDirectory + "fonts.md5");
			byte[] lastMD5 = FileUtils.slurpDataAnyway(lastMD5File);
			byte[] newMD5 = packet.getMD5();

			// If the MD5s match and the unit runs software later than 1.9.10,
			// the local cache is valid as long as the NTCIP font file exists.
			if ( Arrays.equals(newMD5, lastMD5) && softwareVersionLaterThan("1.9.10") )
			{
				if ( (new File(unitData.unitFontDirectory + "ntcip_fonts.txt")).exists() )
				{
					setFontSetMenuFromFontList();
					return;
				}
			}
						
			// Both validity flags are cleared before the three requests go out; the list and
			// description replies each set one, and the fonts are loaded only once both are true.
			fontCacheDigest = newMD5;
			cachedFontListIsValid = false;
			cachedFontsAreValid = false;
						
			try
			{
				infoDaemon.requestFontList();
				infoDaemon.requestFontsDescription(false);
				infoDaemon.requestFontsDescription(true);	// For NTCIP font descriptions.
			}
			catch ( IOException exception )
			{
				alert(TR.get("Unable to request font information: ") + exception);
			}
		}


		@Override
		public void fontListPacket(InfoFontListPacket packet)
		{
			// While a font list is being sent to the unit, an incoming list packet is the unit's
			// acknowledgement, not data to cache, so it only advances progress and returns.
			if ( sendingFontListToUnit )
			{
				if ( resetInProgress )
					displayProgress(++resetProgress);
				else
					displayProgress(++progressValue);
				
				// The flag is cleared here, so only the first list packet after a send counts as
				// an acknowledgement.
				sendingFontListToUnit = false;
				
				if ( resetInProgress == false )
					alert(TR.get("The font set has been set. You should now reboot the unit so that it will use the new font set."));
				
				return;
			}
			
			String list = packet.getText();
						
			File onDiskFile = new File(unitData.unitDataDirectory + "fonts" + File.separator + "fontList.txt");
			
			String onDiskList = FileUtils.slurpAnyway(onDiskFile);
			
			// If the unit's list matches the stored copy the file is not rewritten; a failed write
			// leaves the list marked invalid, so the fonts are not loaded.
			if ( onDiskList.equals(list) )
				cachedFontListIsValid = true;
			else
			{
				try
				{
					FileUtils.writeFile(onDiskFile, list);
					cachedFontListIsValid = true;
				}
				catch ( Exception exception )
				{
					alert(TR.get("Unable to store font list information: ") + exception);
				}
			}
					
			if ( cachedFontsAreValid && cachedFontListIsValid )
				loadFontManagerFromOnDiskCache();
		}


		@Override
		public void fontsDescriptionPacket(InfoFontsDescriptionPacket packet)
		{
			FontDescriptionBlock[] descriptions = packet.getDescriptions();
						
			String fontDir = unitData.unitDataDirectory + "fonts" + File.separator;
			
			ArrayList<FontDescriptionBlock>   ntcip_fonts = new ArrayList<FontDescriptionBlock>();
			
			ArrayList<String>   dontHave = new ArrayList<String>();
			
			for ( FontDescriptionBlock desc: descriptions )
			{
				try
				{				
					String fontName = desc.fontName;
					
					DisplayFont font = fontManager.getFont(fontName);
					
					boolean notLocalized = false;
					
					// If we're using the one from Application, we want to compare the unit's version with our own.
					if ( font == null || usingApplicationFontManager )
					{
						font = controlCenter.localFontManager.getFont(fontName);
						notLocalized = true;
					}
					
					if ( desc.ntcipNumber > 0 )
						ntcip_fonts.add(desc);
										
					if ( font != null )
					{
						// Protocol versions below 2 carry no usable MD5, so there a font that
						// exists locally is accepted without comparison and a missing font is not
						// requested.
						if ( infoDaemon.getProtocolVersion() >= 2 && (Arrays.equals(desc.md5, font.md5) == false) )	
						{
							dontHave.add(fontName);
						}
						else
						{	
							if ( notLocalized )
							{
								// The name comes from the unit, so the target path is checked
								// against the font directory before the bundled resource is copied
								// there.
								if ( isInFontDirectory(fontDir, new File(fontDir + fontName + ".cfi")) == false )
									throw new IOException(TR.get("The font name is not valid."));
								
								InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/" + fontName + ".cfi");
											
								if ( in != null )
								{
									FileUtils.writeFile(fontDir + fontName + ".cfi", in);
									in.close();
								}
								else
								{
									alert(TR.get("Unable to store font information for unit: unable to read the font."));
								}
							}
						}
					}
					else
					{
						if ( infoDaemon.getProtocolVersion() >= 2 )
						{
							dontHave.add(fontName);
						}
					}
				}
				catch ( Exception exception )
				{
					exception.printStackTrace();
					alert(TR.get("Unable to load in unit's font") + " \"" + desc.fontName + "\": " + exception);
				}	
			}
						
			// The NTCIP list is written in ascending NTCIP number; only descriptions with a number
			// above zero are included.
			Collections.sort(ntcip_fonts, new Comparator<FontDescriptionBlock>() {
					
					@Override
					public int compare(FontDescriptionBlock o1, FontDescriptionBlock o2)
					{ 
						if( o1.ntcipNumber < o2.ntcipNumber )
							return -1;
						else if( o1.ntcipNumber == o2.ntcipNumber )
							return 0;
						else
							return 1;
					}

					@Override
					public boolean equals(Object obj)
					{
						if( obj == this )
							return true;
						else
							return false;
					}
				} );
			
		
			// Store the NTCIP font list.
			File onDiskFile = new File(unitData.unitDataDirectory + "fonts" + File.separator + "ntcip_fonts.txt");
			
			FileOutputStream fout = null;
			PrintWriter out = null;				

			try
			{
				fout = new FileOutputStream(onDiskFile);
				out = new PrintWriter(new BufferedOutputStream(fout, 65536), false);
				
				for ( FontDescriptionBlock desc: ntcip_fonts )					
				{
					// Each line is "number<TAB>name<TAB>name.cfi", for example
					// "3\tSomeFont\tSomeFont.cfi".
					out.printf("%d\t%s\t%s.cfi\n", desc.ntcipNumber, desc.fontName, desc.fontName);
				}
				if ( out.checkError() )
					throw new IOException("Error writing " + onDiskFile);
			}
			catch ( Exception exception )
			{
				Log.error("FONTS", exception);
				alert(TR.get("Unable to load NTCIP font list:") + " " + exception);
			}
			finally
			{
				if ( out != null )
				{
					try
					{
						out.flush();
						// The data is flushed and synced to disk before closing, so the file
						// fontsDigestPacket later checks for is complete.
						fout.getFD().sync();
						out.close();
					}
					catch ( Exception exception )
					{
						Log.error("FONTS", exception);
					}
				}
			}
								
			// Request fonts the unit didn't have.
			if ( dontHave.size() != 0 )
			{
				// Both counters are reset before any request goes out, so replies to this batch
				// are counted against the new total.
				fontsToGet = dontHave.size();
				fontsGotten  = 0;
				initializeProgressDisplay("Fetching new fonts...", fontsToGet);
				for ( String name: dontHave )
				{
					try
					{
						infoDaemon.requestFont(name);
					}
					catch ( Exception exception )
					{
						// A request that could not be sent counts as received, otherwise
						// fontsGotten would never reach fontsToGet and the cache would never be
						// marked valid.
						displayProgress(++fontsGotten);
						alert(TR.get("Unable to request the font ") + "\"" + name + "\": " + exception);
					}
				}
			}
			else
			{
				// Nothing to fetch means every described font is already cached; loading still
				// waits for the font list to be confirmed.
				cachedFontsAreValid = true;
				
				if ( cachedFontsAreValid && cachedFontListIsValid )
					loadFontManagerFromOnDiskCache();
			}
		}
		
		
		@Override
		public void fontPacket(InfoFontPacket packet)
		{
			String name = packet.getName();	
			
			String fontDir = unitData.unitDataDirectory + "fonts" + File.separator;
			File fontFile = new File(fontDir + name + ".cfi");
				
			// A name containing '/' or resolving outside the font directory is refused before
			// anything is written, so a unit-supplied name cannot place a file elsewhere on disk.
			if ( name.indexOf('/') != -1 || isInFontDirectory(fontDir, fontFile) == false )
			{
				alert(TR.get("The font name \"" + name + "\" is not valid!"));
				return;
			}
			
			try
			{
				packet.writeData(fontFile);
			}
			catch ( IOException exception )
			{
				alert(TR.get("Error writing the font to disk: " + exception));
			}
			
			// The counter advances even when writing failed, so the fetch still completes once
			// every requested font has answered; a failed font is reported but does not stall
			// loading.
			displayProgress(++fontsGotten);
			// Loading happens only when the last requested font arrives and the font list has also
			// been confirmed; whichever of the two finishes last triggers the load.
			if ( fontsGotten == fontsToGet )
			{
				cachedFontsAreValid = true;
				if ( cachedFontsAreValid && cachedFontListIsValid )
					loadFontManagerFromOnDiskCache();
			}	
		}
        @Override
        public void debugLogPacket(InfoDebugLogPacket packet)
        {
            try
            {
                final File logFile = File.createTempFile("TRAFIX_log_", ".txt");
                packet.writeLog(logFile);

                final JFrame logFrame = new JFrame("Log for " + unitName);
                final Container contentPane = logFrame.getContentPane();
                contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

                final JTextArea logArea = new JTextArea(FileUtils.slurp(logFile));
                logArea.setLineWrap(true);
                logArea.setWrapStyleWord(true);
                JScrollPane scrollPane = new JScrollPane(logArea);
                contentPane.add(scrollPane);
                scrollPane.setPreferredSize(new Dimension(10000, 10000));
                scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

                Container buttonRow = Box.createHorizontalBox();
                contentPane.add(buttonRow);
                buttonRow.add(Box.createHorizontalGlue());

                JButton button = new JButton(TR.get("Save"));
                buttonRow.add(button);
                button.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ev)
                    {
                        System.out.println("CmsUnitManagementPane.MyInfoPacketHandler.debugLogPacket: wrote the log to " + logFile);
                    }
                });

                buttonRow.add(Box.createHorizontalStrut(32));

                button = new JButton(TR.get("Close"));
                buttonRow.add(button);
                button.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent ev)
                    {
                        logFrame.hide();
                    }
                });

                logFrame.pack();
                logFrame.setSize(800, 1000);
                logFrame.setVisible(true);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                CmsUnitManagementPane.this.alert(TR.get("Unable to save the logs to disk:") + " " + ex);
            }
        }

        @Override
        public void emsDataLogPacket(InfoEmsDataLogPacket packet)
        {
            double[] bv = packet.getBatteryVolts();
            double[] bw = packet.getBatteryWatts();
            double[] sv = packet.getSolarVolts();
            double[] sw = packet.getSolarWatts();

            try
            { 
                historicalEmsDataCache.addData(bv, bw, sv, sw);
            }
            catch (Exception ex) 
            { 
                ex.printStackTrace();
            }

            if (historicalPowerGraphDialog != null)
            {
                historicalEmsDataCache.setData(CmsUnitManagementPane.this, historicalPowerGraphDialog);
            }
        }

        @Override
        public void emsCurrentDataPacket(InfoEmsCurrentDataPacket packet)
        {
            currentEmsData = packet;
            setBatteryVoltageLabel();
        }
	}
    private String formatGpsReading(String reading, boolean lat)
    {
        String first = reading.substring(0, 1);
        if (lat)
        {
            if (first.equals("-"))
            {
                reading = reading.replace("-", "S");
            }
            else if (first.equals("+"))
            {
                reading = reading.replace("+", "N");
            }
            else
            {
                reading = "N" + reading;
            }
        }
        else
        {
            if (first.equals("-"))
            {
                reading = reading.replace("-", "W");
            }
            else if (first.equals("+"))
            {
                reading = reading.replace("+", "E");
            }
            else
            {
                reading = "E" + reading;
            }
        }

        int dp = reading.length() - 6;
        return reading.substring(0, dp) + "." + reading.substring(dp);
    }

    private String formatGpsReadingForGoogle(String reading, boolean lat)
    {
        String first = reading.substring(0, 1);
        if (lat)
        {
            if (first.equals("-"))
            {
                reading = reading.substring(1) + "s";
            }
            else if (first.equals("+"))
            {
                reading = reading.substring(1) + "n";
            }
            else
            {
                reading = reading + "n";
            }
        }
        else
        {
            if (first.equals("-"))
            {
                reading = reading.substring(1) + "w";
            }
            else if (first.equals("+"))
            {
                reading = reading.substring(1) + "e";
            }
            else
            {
                reading = reading + "e";
            }
        }

        int dp = reading.length() - 7;
        return reading.substring(0, dp) + "." + reading.substring(dp);
    }
    @Override
    public void getScrollingText(ScrollingTextRequester requester, String top, String scroll, String bottom, int pixelsPerSecond)
    {
        ScrollingTextDialog scrollingTextDialog = new ScrollingTextDialog(ControlCenter.frame, this, fontManager, boardWidth, requester, top, scroll, bottom, pixelsPerSecond);
        scrollingTextDialog.show();
    }

    @Override
    public void manageSchedules(int operation, Set<Schedule> schedules, Calendar editingCalendar)
    {
        ScheduleEditorFrame scheduleEditor = new ScheduleEditorFrame(this, "", schedules, operation);
        scheduler.addListener(scheduleEditor.editor.schedulerPacketHandler);
    }

    @Override
    public void getSchedule(int operation, Schedule initialSchedule, Calendar editingCalendar, ScheduleRequester requester)
    {
        librarian.addListener(new ScheduleCreationDialog(this, operation, initialSchedule, editingCalendar, requester, boardWidth, boardHeight, fontManager, dataSourcesListModel, timeBasedSchedules, dataBasedSchedules, this).librarianPacketHandler);
    }

    @Override
    public void getPixelDisplaySizes(int displayWidth, int displayHeight, int[] out_fontIndex, boolean editing)
    {
        final Dimension size = controlCenter.mainFrame.getSize();
        // when not editing, the height limits scale with the main window's height
        final double heightFactor = (size.height - 400) / 600.0;
        if (editing)
        {
            if (displayWidth <= 200 && displayHeight <= 130)
            {
                if (displayWidth <= 120 && displayHeight <= 90)
                {
                    if (displayWidth <= 90 && displayHeight <= 70)
                    {   
                        if (displayWidth <= 80 && displayHeight <= 40)
                        {
                            if (displayWidth <= 64 && displayHeight <= 32)
                            {
                                out_fontIndex[0] = 5;
                                out_fontIndex[1] = 2;
                                out_fontIndex[2] = 2;
                            }
                            else
                            {
                                out_fontIndex[0] = 3;
                                out_fontIndex[1] = 2;
                                out_fontIndex[2] = 1;
                            }
                        }
                        else
                        {
                            out_fontIndex[0] = 3;
                            out_fontIndex[1] = 1;
                            out_fontIndex[2] = 1; 
                        }
                    }
                    else
                    {
                        out_fontIndex[0] = 2;
                        out_fontIndex[1] = 1;
                        out_fontIndex[2] = 1;
                    }
                }
                else
                {
                    out_fontIndex[0] = 2; 
                    out_fontIndex[1] = 1;
                    out_fontIndex[2] = 0;
                }
            }
            else
            {
                out_fontIndex[0] = 2;
                out_fontIndex[1] = 0; 
                out_fontIndex[2] = 0;
            }
        }
        else
        {
            if (displayWidth <= 200 && displayHeight <= 130 * heightFactor)
            {
                if (displayWidth <= 120 && displayHeight <= 90 * heightFactor)
                {
                    if (displayWidth <= 90 && displayHeight <= 70 * heightFactor)
                    {   
                        if (displayWidth <= 80 && displayHeight <= 40 * heightFactor)
                        {
                            if (displayWidth <= 64 && displayHeight <= 32 * heightFactor)
                            {
                                out_fontIndex[0] = 4;
                                out_fontIndex[1] = 2;
                                out_fontIndex[2] = 2;
                            }
                            else
                            {
                                out_fontIndex[0] = 3;
                                out_fontIndex[1] = 2;
                                out_fontIndex[2] = 1;
                            }
                        }
                        else
                        {
                            out_fontIndex[0] = 2;
                            out_fontIndex[1] = 1;
                            out_fontIndex[2] = 1; 
                        }
                    }
                    else
                    {
                        out_fontIndex[0] = 2;
                        out_fontIndex[1] = 1;
                        out_fontIndex[2] = 0;
                    }
                }
                else
                {
                    out_fontIndex[0] = 1; 
                    out_fontIndex[1] = 1;
                    out_fontIndex[2] = 0;
                }
            }
            else
            {
                out_fontIndex[0] = 1;
                out_fontIndex[1] = 0; 
                out_fontIndex[2] = 0;
            }
        }
    }

    @Override
    public void getNewSequence(String initialText, SequenceRequester requester)
    {
        new MessageCompositionFrame(this, boardWidth, boardHeight, dataSourcesListModel, fontManager, requester, this);
    }

    @Override
    public void getSequence(String initialText, SequenceRequester requester, Sequence sequence)
    {
        new MessageCompositionFrame(this, boardWidth, boardHeight, dataSourcesListModel, fontManager, requester, sequence == null ? null : new NestedSequence(sequence), this);
    }

    @Override
    public void getLibrarySequence(String initialText, SequenceRequester requester)
    {
        SequenceChooser.chooseMessage(requester, boardWidth, boardHeight, hardwareFrameDelay);
    }

    @Override
    public void getString(String prompt, TextRequester requester, String initialText)
    {
        String text = JOptionPane.showInputDialog(null, prompt, initialText);
        requester.handleText(text);
    }

    @Override
    public void getString(JComponent parent, String prompt, TextRequester requester, String initialText)
    {
        String text = JOptionPane.showInputDialog(parent, prompt, initialText);
        requester.handleText(text);
    }

    public void getStaticString(String prompt, TextRequester requester)
    {
    }

    @Override
    public void getMultiString(String prompt, TextRequester requestor)
    {
    }

    @Override
    public void getSpecialEffects(Annotation[] messageAnnotations, Annotation[] pageAnnotations, LineEffects lineEffects,
            AnnotationRequester requester, LineEffectsRequester lineEffectsRequester)
    {
        AnnotationEditingDialog dialog = new AnnotationEditingDialog(ControlCenter.frame, this);
        dialog.editAnnotations(messageAnnotations, pageAnnotations, librarian.getProtocolVersion() >= 9 ? lineEffects : null, requester, lineEffectsRequester);
    }
    
    @Override
    public boolean canDoLineEffects()
    {
        if (librarian.getProtocolVersion() >= 9)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public void getLineEffects(LineEffects lineEffects, LineEffectsRequester lineEffectsRequester)
    {
        LineEffectsDialog lineEffectsDialog = new LineEffectsDialog(ControlCenter.frame, this);
        lineEffectsDialog.editLineEffects(lineEffects, lineEffectsRequester);
        
    }

    @Override
    public void getImage(String initialText, ImageRequester requester, Image initialImage)
    {
        int operation = 0;
        if (boardWidth <= 60 && boardHeight <= 40)
        {
            if (boardWidth > 100 || boardHeight > 80)
            {
                operation = 2;
            }
        }
        else
        {
            operation = 1;
        }
        if (initialImage == null)
        {
            new ImageEditingFrame(this, requester, true, operation, fontManager, boardWidth, boardHeight, false);
        }
        else
        {
            new ImageEditingFrame(this, requester, operation, fontManager, initialImage);
        }
    }

    @Override
    public void getDynamicString(String initialText, TextRequester requester, String format)
    {
        new DynamicTextEditorFrame(this, requester, dataSourcesListModel, boardWidth, boardHeight, fontManager, format);
    }

    @Override
    public void chooseDataSource(String initalText, DataSourceRequester requester, DataSource dataSource)
    {
        new DataSourceChooserFrame(this, dataSourcesListModel, requester, dataSource);
    }

    @Override
    public void getLongString(String prompt, TextRequester requester)
    {
    }

    @Override
    public void getTextAreaBlock(String message)
    {
    }

    @Override
    public boolean useTooltips()
    {
        return true;
    }
    
    @Override
    public boolean framed()
    {
        return true;
    }
    
    @Override
    public void showText(String message)
    {
        alert(message);
    }
    
    @Override
    public void presentChoice(String prompt, String option1, String option2, ChoiceRequester c)
    {
        Object[] options = {option2, option1};
        if (JOptionPane.showOptionDialog(null, prompt, TR.get("Choose"),
                                         JOptionPane.YES_NO_OPTION,
                                         JOptionPane.QUESTION_MESSAGE,
                                         null, options, null) == 0)
            c.chosenCancel();
        else
            c.chosenOK();
    }
    
    @Override
    public void showTemporaryText(String text)
    {
        System.out.println("FIXME: implement CmsUnitManagementPane.showTemporaryText()");
    }

    /**
     * Incremented for each new progress display.
     */
    private int progressID = 0;
    private volatile int progressDisplayValue;
    private volatile int currentProgressMax;

    public int initializeProgressDisplay(final String label, final int max)
    {
        progressLabel = label;
        progressValue = 0;
        progressMax = max;
        setGuiBusy(true);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                progressBar.setString(label);
                progressBar.setStringPainted(true);
                progressBar.setMinimum(0);
                progressBar.setMaximum(max);
                progressBar.setValue(0);
                progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
                progressBar.setIndeterminate(max == 1);
            }
        });
        return progressID = (progressID + 1) & 0xFFFFFFF;
    }

    private volatile int clearProgressOnDisplay = -1;

    private Runnable progressRunnable = new Runnable()
    {
        public void run()
        {
            if (currentProgressMax == progressMax)
            {
                progressBar.setValue(progressDisplayValue);
                progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
            }
            if (clearProgressOnDisplay != -1)
            {
                int id = clearProgressOnDisplay;
                clearProgressOnDisplay = -1;
                clearProgress(id);
            }
        }
    };

    public void displayProgress(int progress)
    {
        if (progressMax == -1) return;
        if (progress == 0) Log.warn("CMS", "Displaying progress " + progress + " of " + progressMax);
        if (progress >= progressMax)
        {
            clearProgressOnDisplay = progressID;
        }
        currentProgressMax = progressMax;
        progressDisplayValue = progress;
        SwingUtilities.invokeLater(progressRunnable);
    }

    public void clearProgress()
    {
        clearProgress(-1);
    }

    public void clearProgress(int id)
    {
        if (id == progressID || id == -1)
        {
            progressBar.setIndeterminate(false);
            setGuiBusy(false);
            progressLabel = null;
            progressMax = -1;
            progressValue = -1;
            try { Thread.sleep(100); } catch (InterruptedException ex) {}
            progressBar.setValue(0);
            progressBar.setStringPainted(false);
            progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
            resetInProgress = false;
            resetProgress = 0;
        }
    }

    public void askToSetOverrideSchedule(String text, boolean b)
    {
        OverrideMessageDialog dialog = new OverrideMessageDialog(ControlCenter.frame, text);
        dialog.go(this, text, b);
    }
    
    public void emergencyReboot()
    {
        System.out.println("emergency reboot!");
        try
        {
            // log in to the unit
            String connectionAddress = unitData.connectionAddress;
            int connectionType = 0;
            if ("tcp/mux".equals(unitData.connectionType)) connectionType = 1;
            if ("modem".equals(unitData.connectionType)) 
            {
                connectionType = 2;
                secondsToWaitBeforeReconnect = 10;
                connectionAddress = commPort + "@" + commSpeed + ":" + connectionAddress;
            }
            String password = unitData.password;
            byte[] secret = { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r' };
            if (password != null && !"".equals(password))
            {
                try
                {
                    secret = password.getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException ex)
                {
                }
            }
            ConnectionManager cm = new ConnectionManager(connectionAddress, connectionType, secret, true);
            cm.addDisconnectListener(disconnectLock);
            cm.start();
            cm.connect(this);
            ConnectionManagerConnection connection = cm.getConnection(40001);
            InfoProtocol infoProtocol = new InfoProtocol(cm, secret, false, true, false);
            infoProtocol.connect(connection);
            infoProtocol.addListener(new MyInfoPacketHandler());
            infoProtocol.start();
            infoProtocol.rebootMachine();
            cm.disconnect();
            info(TR.get("The reboot command has been sent to the unit."));
        }
        catch (Exception ex)
        {
            alert(TR.get("Unable to perform emergency reboot of") + " " + unitName + ": " + ex);
            ex.printStackTrace();
        }
    }

    private final void sleeep(long ms) 
    {
        try { Thread.sleep(ms); } catch (Exception ex) { ex.printStackTrace(); }
    }
    private class ConnectionTimer extends Thread
    {
        private volatile long timeout;
        private volatile boolean dontTime = true;
        private volatile boolean running = true;

        public void shutDown()
        {
            running = false;
            synchronized (this)
            {
                notify();
            }
        }

        public void startTimer()
        {
            timeout = System.currentTimeMillis() + (ControlCenter.connectionTimeout * 1000);
            dontTime = false;
            synchronized (this)
            {
                notify();
            }
        }

        public void stopTimer()
        {
            dontTime = true;
            synchronized (this)
            {
                notify();
            }
        }

        public void run()
        {
            while (running)
            {
                synchronized (this)
                {
                    while (running && dontTime)
                    {
                        try { wait(); } 
                        catch (InterruptedException ex) {}
                    }
                }
                if (!running) continue;
                synchronized (this)
                {
                    while (running && !dontTime && System.currentTimeMillis() < timeout)
                    {
                        try { wait(timeout - System.currentTimeMillis()); } 
                        catch (InterruptedException ex) {}
                    }
                }
                if (!dontTime)
                {
                    Log.info("CMS", "ConnectionTimer: connection took too long, disconnecting.");
                    connectionManager.disconnect();
                    alert(TR.get("The connection took too long to establish. Disconnecting."));
                }
                dontTime = true;
            }
        }
    }
}
