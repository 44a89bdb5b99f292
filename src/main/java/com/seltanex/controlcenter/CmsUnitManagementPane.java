package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient {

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
				InputStream in = this.getClass().getClassLoader().getResourceAsStream("/fonts/dynamic_layout_fonts.txt");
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
	}

	/**
	 * Single worker thread that runs Runnables in the order they were enqueued.
	 */
	private final class Runner extends Thread {

		private LinkedList<Runnable> queue = new LinkedList<Runnable>();

		private boolean running;
		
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
	
}
