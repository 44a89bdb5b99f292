/*
 * Starts the desktop sign-management application, builds its Swing window, menus and tabs, and
 * connects it either to a remote account server (COMMAND_CENTER mode) or to units stored in the
 * working directory behind an optional password. main parses flags, may hand off to a newer
 * downloaded jar, sets look and feel and language, then schedules createAndShowGUI on the event
 * thread. createAndShowGUI creates the static frame first, then runs the constructor, which logs
 * in or unlocks local data, and only then adds menus, tabs and unit panes. Server replies arrive
 * through the inner packet handler, which refills unitsData and releases startup through
 * unitsLoadedLock. Update checks fetch small version files over HTTP and save a new jar, whose
 * path main launches on the next start.
 */
package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.events.SourceDaemon2;
import com.seltanex.formats.Message;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.CloseableTabLabel;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.librarian.LocalLibrarianProtocol;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.CarrierProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUnit;
import com.seltanex.protocols.solarnetcontrol.MsgDeleteUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgGetOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgGetUserList;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentOrganization;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.solarnet.messages.MsgLoginResponse;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.FileUtils;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.WaitLock;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as the one application object. It is the Comparator that sorts units by id, ignoring
 * case, when they are reopened; the OperatingEnvironment handed to SequenceChooser and the message
 * panes; and the ChangeListener for tab switches. createAndShowGUI stores the single instance in
 * controlCenter. Static members such as frame, preferences and the carrier protocol fields are
 * shared with the rest of the program.
 */
public final class ControlCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener
{
	/**
	 * Compared with the newest version stored in preferences at startup and with the version named
	 * in the update file. A value containing "-inhouse" turns off both the hand-off to a
	 * downloaded jar and the automatic update check.
	 */
	public final static String VERSION = "2.6.3";
	
	/**
	 * Set by main from COMMAND_CENTER and the brand flag, before the GUI is scheduled. Both are
	 * null until then, and they are used in window titles, menu labels and dialogs.
	 */
	public static String APP_NAME, CMS_NAME;
	
	/**
	 * Tag passed to every Log.warn and Log.error call in this class, so their messages can be
	 * filtered together.
	 */
	private static final String LOG_ID = "CC3000";
	
	/**
	 * Decided by the command-line flags in main before anything else reads it. The constructor,
	 * createMenuBar and createComponents all branch on it, so changing it after startup would
	 * leave the three inconsistent.
	 */
	public static boolean COMMAND_CENTER = false;
	
	/**
	 * Rows that createSequenceBuffer turns into stages, one stage per entry in vector order. It
	 * starts empty in the constructor.
	 */
	final Vector<InputComponents> messageComponents;
	
	
	final String controlCenterGraphicsDirectory;
	
	
	/**
	 * Toggled only by enableSpecialEffects and disableSpecialEffects.
	 */
	boolean                specialEffects;
	/**
	 * Value is in seconds. The constructor replaces the default of 120 with the "Connection
	 * Timeout" preference, and the timeout menu changes both the field and the preference. The
	 * field is static, so it is read without a ControlCenter reference.
	 */
	public static int      connectionTimeout    = 120; // In seconds
	/**
	 * In COMMAND_CENTER mode it starts empty and is refilled from each unit list the server sends.
	 * Otherwise it is loaded from the working directory with the password the user entered.
	 */
	final CmsUnitsData     unitsData;
	/**
	 * Lists the units that have open tabs, in the order they were opened. manageCmsUnit turns a
	 * position in this list into a tab index, so every add or remove here must match a tab added
	 * or removed in mainTabs.
	 */
	List<UnitData>         openCmsUnits;
	/**
	 * Created by createAndShowGUI before the constructor runs, which lets the constructor set its
	 * title after login. It is the same window later stored in mainFrame.
	 */
	static JFrame          frame;
	
	/**
	 * Replaces SOLARNET_SERVERS when --devel-servers is given on the command line.
	 */
	public static String SOLARNET_DEVEL_SERVERS[] = {"devel1.example", "devel2.example", "devel3.example"};
	/**
	 * The constructor connects to the first entry unless a host is given through the system
	 * property it reads.
	 */
	public static String SOLARNET_SERVERS[] = {"solarnet.example"};
	
	public JFrame                      mainFrame;
	JTabbedPane                        mainTabs;
	JScrollPane                        mainScrollPane;
	JComponent                         mainPane;
	public SignPanelManagementPage        managementPane;
	public PowerUnitManagementPage powerManagementPane;
	public MapPage mapPage;
	public AccountManagementPage  accountsPage;
	public OrganizationManagementPage organizationsPage;
	MessageManagementPage    libraryPane;
	JFileChooser                       uploadFileChooser;
	
	// Menu items and the code to deal with enabling/disabling them
	private JMenu cmsUnitMenu;
	private ArrayList<JMenuItem> cmsMenuItems = new ArrayList<JMenuItem>();
	/**
	 * Assigned while createMenuBar runs and null before it. Items built only for one brand or mode
	 * stay null in the other: the font entries depend on the brand, and the background image items
	 * exist only outside COMMAND_CENTER.
	 */
	public JMenuItem intensityCurveMenuItem;
	public JMenuItem menuItemNtcip;
	public JMenuItem menuItemRadar;
	public JMenuItem menuItemModuleTest;
	public JMenuItem menuItemNtcipOn;
	public JMenuItem menuItemNtcipOff;
	public JMenuItem menuItemNtcipDisabled;
	public JMenuItem menuItemRadarKph;
	public JMenuItem menuItemRadarMph;
	public JMenuItem menuItemModuleType;
	public JMenuItem menuItemPowerConservation;
	public JMenuItem menuItemV3;
	public JMenuItem menuItemV4;
	public JMenuItem menuItemV5;
	public JMenuItem menuItemV3HD;
	public JMenuItem menuItemV4HD;
	public JMenuItem menuItemV6_19;
	public JMenuItem menuItemV6_38;
	public JMenuItem menuItemFontSet;
	public JMenuItem menuSignPanelManagement;
	public JMenuItem menuItemFontUS;
	public JMenuItem menuItemFontUSPowerMiser;
	public JMenuItem menuItemFont3Line;
	public JMenuItem menuItemFontAgile;
	public JMenuItem menuItemFontInternational;
	public JMenuItem menuItemFontMTO;
	public JMenuItem menuItemFontCanadian;
	public JMenuItem menuItemInterfaceLanguage;
	public JMenuItem menuItemDialASign;
	public JMenuItem menuItemPhotocell;
	public JMenuItem menuItemBatteryOffset;
	public JMenuItem menuItemPhotocellOverride;
	public JMenuItem menuItemFlashingBeacons;
	public JMenuItem menuItemFlashingBeaconsOn;
	public JMenuItem menuItemFlashingBeaconsAuto;
	public JMenuItem menuItemFlashingBeaconsOff;
	public JMenuItem menuItemIncrementalPixelFailureDetection;
	public JMenuItem menuItemIPFDAlways;
	public JMenuItem menuItemIPFDOptimal;
	public JMenuItem menuItemIPFDOff;
	public JMenuItem menuItemLanguageEnglish;
	public JMenuItem menuItemLanguageSpanish;
	public JMenuItem menuItemLanguageFrench;
	public JMenuItem menuItemLanguageGerman;
	public JMenuItem menuItemLanguageDutch;
	public JMenuItem menuItemLanguagePortuguese;
	public JMenuItem menuItemAdaptiveBlanking;
	public JMenuItem menuItemAdaptiveBlankingOn;
	public JMenuItem menuItemAdaptiveBlankingForce;
	public JMenuItem menuItemAdaptiveBlankingOff;
	public JMenuItem menuItemScrollingEnabled;
	public JMenuItem menuItemScrollingEnabledOn;
	public JMenuItem menuItemScrollingEnabledOff;
	public JMenuItem menuItemChooseBackgroundImage;
	/**
	 * Its checked state is written to the "Use Background Images" preference, and the same
	 * preference supplies its initial state.
	 */
	public JCheckBoxMenuItem menuItemUseBackgroundImages;
	
	/**
	 * Pre-fills the Fetch Debug Log prompt with the last filter typed, so the filter can be
	 * repeated without typing it again.
	 */
	private String lastLogTagUserRequested = "";
	
	JButton                            manageUnitsButton;
	JButton                            localLibrariesButton;
	JButton                            exitButton;
	JPanel                             unitsPanel;
	/**
	 * commPort and commSpeed come from comm_port.cfg and comm_speed.cfg, with com1 and 9600 as
	 * defaults. Each new unit pane receives both, and the serial modem menu rewrites them along
	 * with their files.
	 */
	private String commPort;
	private String commSpeed;
	/**
	 * Created by createAndShowGUI only after the frame is visible, so it is null while the
	 * constructor and the menu setup run.
	 */
	public WiFiPasswordProvider unitPasswordProvider;
	
	/**
	 * Always built from allFonts.txt, whatever font set is selected, unlike displayFontManager.
	 */
	public final DisplayFontManager localFontManager;
	
	public static ArrayList<PowerUnitListEntry> newlyViewedUnits = new ArrayList<PowerUnitListEntry>();
	public static ArrayList<PowerUnitListEntry> selectedUnits = new ArrayList<PowerUnitListEntry>();
	
	/**
	 * Set by createAndShowGUI once the constructor returns. alert falls back to a dialog with no
	 * parent while it is null, and switchOrganization writes the current organization id through
	 * it.
	 */
	private static ControlCenter controlCenter;
	
        // Did the user pass --no-auto-login on the command line?
        private static boolean noAutomaticLogin = false;
        
	/**
	 * Created on the first use of the Logs menu item. After that, the handler's logs callback
	 * pushes each received log message into it.
	 */
	private SolarNetLogDialog solarnetLogDialog;
	
	// The directory holding our code, where downloaded updates are saved
	private static final String applicationCodeLocation;
	static {
		String code_dir = ".";
		try {
			// Passes the code source location through URI so that File decodes escaped characters
			// such as %20. A classes directory is used as it is, and a jar yields its parent
			// directory.
			File f = new File(new URI(ControlCenter.class.getProtectionDomain().getCodeSource().getLocation().toString()));
			if(f.isDirectory()) {
				code_dir = f.getPath();
			}
			else {
				code_dir = f.getParent();
			}
		}
		catch(Exception ex) {
			// Any failure here leaves the working directory "." as the place where downloaded jars
			// are written.
			ex.printStackTrace();
		}
		applicationCodeLocation = code_dir;
	}
	
	/**
	 * Chosen in the constructor from the saved font-set name. The field is final, which is why the
	 * font-set menu asks for a restart instead of applying the change.
	 */
	final DisplayFontManager displayFontManager;
	/**
	 * Used unscaled when local_board.cfg is missing. The defaults of 48 and 27 equal 8×6 and 3×9,
	 * the result adjustLocalDimensions gives for the default module type with 8 modules per row
	 * and 3 rows. When the file is read, these fields hold counts until adjustLocalDimensions
	 * scales them.
	 */
	private int localBoardWidth = 48;
	private int localBoardHeight = 27;
	private String localModuleType = "V3/V4/V5";
	private String localSizeString = "3x8";
	/**
	 * A library stored in the working directory. It is started in the constructor and passed to
	 * SequenceChooser and to the Messages tab.
	 */
	final LibrarianProtocol localLibraries;
        
	/**
	 * Flags are read in order, so a later --control-center overrides an earlier --command-center.
	 * --temporary-login turns off automatic login and also stops the login and password being
	 * written to preferences. Every static setting is fixed here before the GUI is scheduled,
	 * because the constructor and the menu code read them.
	 */
	public static void main(String[] args)
	{
		for(String arg: args) {
			if("--command-center".equals(arg)) {
				COMMAND_CENTER = true;
			}
			if("--control-center".equals(arg)) {
				COMMAND_CENTER = false;
			}
			if("--devel-servers".equals(arg)) {
				SOLARNET_SERVERS = SOLARNET_DEVEL_SERVERS;
			}
			if("--no-auto-login".equals(arg)) {
				noAutomaticLogin = true;
			}
			if("--temporary-login".equals(arg)) {
				noAutomaticLogin = true;
				rememberLoginCredentials = false;
			}
		}
		
		
		
		// If a newer version has already been downloaded, launch it and quit.
		{
			// The brand-dependent key prefix must match the one checkForCC3000Updates uses when it
			// records a downloaded jar, or the hand-off below never finds it.
			String preference_version_id = SolartechVsAgile.solartech ? "Newest CC3000 " : "Newest A3000 ";

			String newest_version = preferences.get(preference_version_id + "Version", VERSION);
			// Hands off only when the stored version string differs, no
			// cc3000_version_override.txt exists in the working directory, and this build is not
			// an "-inhouse" one. The default of VERSION makes a fresh install skip the block. Any
			// difference triggers the hand-off, not only a higher version.
			if(!"".equals(newest_version) && !VERSION.equals(newest_version) && !new File("cc3000_version_override.txt").exists() && VERSION.indexOf("-inhouse") == -1) {
				try {
					System.out.println("Running version " + VERSION + " but " + newest_version + " is the latest.");
					String jar = preferences.get(preference_version_id + ".jar", "");
					if(!"".equals(jar)) {
						if(new File(jar).exists()) {
							Process p = null;
							// javaw starts the jar on Windows without a console window; other
							// systems use java.
							if(System.getProperty("os.name").startsWith("Windows")) {
								p = Runtime.getRuntime().exec(new String[]{"javaw", "-jar", jar});
							}
							else {
								p = Runtime.getRuntime().exec(new String[]{"java", "-jar", jar});
							}

							// Exits only after a process has been launched. If exec throws, the
							// catch below lets this copy keep running.
							if(p != null) {
								System.exit(0);
							}
						}
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
					// Oh well.  If there's an error, then whatever.  Just run the version we've already got.
				}
			}
		}
		
		// Set before any Swing component exists, because the anti-aliasing settings are read when
		// text rendering is set up.
		System.setProperty("awt.useSystemAAFontSettings", "on");
	    System.setProperty("swing.aatext", "true");
		
		try {
			// If the Nimbus look and feel cannot be loaded, the trace is printed and the default
			// look and feel stays in effect.
			UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		
		if(COMMAND_CENTER) {
			// Use our local truststore for SSL
			System.setProperty("javax.net.ssl.trustStore", "solarnet_public_keys.jks");
		}
		

		if(COMMAND_CENTER) {
			APP_NAME  = "Command Center";
			CMS_NAME = "CMS";
		}
		else if(SolartechVsAgile.solartech) {
			APP_NAME  = "Control Center 3000";
			CMS_NAME = "CMS";
		}
		else {
			APP_NAME = "Agility 3000";
			CMS_NAME = "EMC";
		}
		
		SequenceRendererThreadPool.setCapacity(-1);
		
		// An empty or missing language file keeps the default language. Translations are loaded
		// before the language is selected.
		String language = FileUtils.slurpAnyway(new File("interface_language.cfg"));
		TR.loadTranslations();
		if(!"".equals(language)) {
			TR.setLanguage(language);
		}
		
		// This preference defaults to true, although the static field itself starts as false.
		requireSelectionToAct = preferences.getBoolean("Command Center Require Selection To Act", true);
		
		// The frame, the login dialogs and the constructor all run on the event thread through
		// this call.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				createAndShowGUI();
			}
		});
	}
	
	/**
	 * Runs after createAndShowGUI has created frame. It reads preferences and config files and
	 * falls back to defaults when they are missing. It then either loops on login until the server
	 * accepts one, exiting if the user cancels, or unlocks the local unit store. An IOException
	 * that escapes, such as one whose message createAndShowGUI compares with "Incorrect
	 * password!", ends startup.
	 */
	public ControlCenter() throws IOException
	{
		connectionTimeout = preferences.getInt("Connection Timeout", 120);
		
		messageComponents = new Vector<>();
		openCmsUnits      = new Vector<>();
		
		controlCenterGraphicsDirectory = "C:\\SolarTech\\ControlCenter2000\\Graphics\\";
		
		connectionManager = new ConnectionManager("localhost", 0, null, false);
		
		// The preference is checked first. Only when it is empty is cms_local_font_set.txt read,
		// and its first line is copied into the preference so the file is not needed again. An
		// empty file stores "".
		String fs = preferences.get("Cms Local Font Set", "");
		if("".equals(fs)) {
			try {
				fs = readFirstLine("cms_local_font_set.txt");
				if(fs == null) fs = "";
				preferences.put("Cms Local Font Set", fs);
			}
			catch(IOException ex) {
				System.out.println("Unable to read font set configuration: " + ex);
			}
		}
		
		localFontManager = new DisplayFontManager(null, "allFonts.txt");
		
		// An unrecognized or empty font-set name falls through to the default DisplayFontManager
		// constructor.
		if("International Road Safety".equals(fs) || "International".equals(fs)) {
			displayFontManager = new DisplayFontManager(null, "international_fontList.txt");
		}
		else if("Agility Nimble".equals(fs)) {
			displayFontManager = new DisplayFontManager(null, "agile_fontList.txt");
		}
		else if("French Canadian MTO".equals(fs)) {
			displayFontManager = new DisplayFontManager(null, "frenchcanadian_fontList.txt");
		}
		else if ("3 Line US Road Safety".equals(fs)) {
			displayFontManager = new DisplayFontManager(null, "threeline_fontList.txt");
		} 
		else {
			displayFontManager = new DisplayFontManager();
		}
		
		try {
			// The file has four lines: module type, size string, modules per row and rows. A file
			// with fewer than four lines is ignored. For example, "V3HD/V4HD", "2x6", "6", "2"
			// gives 6×8=48 wide and 2×10=20 high after adjustLocalDimensions.
			String[] lines = readLines("local_board.cfg");
			if(lines.length >= 4) {
				try {
					localModuleType = lines[0].trim();
					localSizeString = lines[1].trim();
					localBoardWidth  = Integer.parseInt(lines[2].trim());
					localBoardHeight = Integer.parseInt(lines[3].trim());
					adjustLocalDimensions();
				}
				catch(NumberFormatException | ArrayIndexOutOfBoundsException ex) {
					// Oh well, just move on and use the defaults
				}
			}
		}
		catch(IOException ex) {
			// Oh well, we'll use the default. Most likely just that the config file doesn't exist yet
		}
		
		try {
			// readFirstLine returns null for an empty file, and a missing file throws. Both cases
			// fall back to com1, and the same pattern gives 9600 for the speed.
			commPort = readFirstLine("comm_port.cfg");
			if(commPort == null || commPort.equals("")) {
				commPort = "com1";
			}
		}
		catch(IOException ex) {
			commPort = "com1";
		}
		
		try {
			commSpeed = readFirstLine("comm_speed.cfg");
			if(commSpeed == null || commSpeed.equals("")) {
				commSpeed = "9600";
			}
		}
		catch(IOException ex) {
			commSpeed = "9600";
		}
		
		// Local message libraries live in the working directory
		localLibraries = new LocalLibrarianProtocol(".");
		// Started before it is handed to SequenceChooser and, later, to the Messages tab.
		localLibraries.start();
		
		SequenceChooser.setLocalLibrarian(localLibraries);
		
		// These static SequenceChooser settings must be in place before any pane that uses the
		// chooser is created in createComponents.
		SequenceChooser.setLocalDimensions(localBoardWidth, localBoardHeight);
		SequenceChooser.setOperatingEnvironment(this);
		SequenceChooser.setFontManager(displayFontManager);
		
		if(COMMAND_CENTER) {
			// Starts empty. The unitList handler fills it once the server answers the unit list
			// request sent below.
			unitsData = new CmsUnitsData();
			

			// At this point let's authenticate with SolarNet
			boolean havent_connected_yet = true;
			boolean auto_login_failed = false;
			// Each pass tries one login. A refused login sets auto_login_failed and continues, so
			// the next pass always shows the dialog even when automatic login is remembered.
			while(havent_connected_yet) {
				boolean rememberLogin = false;
				
				
				// If we've already logged in and remembered it, then we're good.
				boolean auto_connect = preferences.getBoolean("Remember SolarNet Login", false);
				
				String organization = preferences.get("SolarNet Organization", "");
				String username     = preferences.get("SolarNet Username", "");
				String password     = "";
				// The stored password is used only when automatic login was remembered,
				// --no-auto-login was not given, and no attempt has failed yet in this loop.
				if(auto_connect && !noAutomaticLogin && !auto_login_failed) {
					password     = preferences.get("SolarNet Password", "");
					System.out.println("username: " + username);
				}
				else {
					// Cancelling the login dialog ends the whole application.
					SolarNetLoginDialog d = new SolarNetLoginDialog();
					d.getLogin(organization, username);
					if(d.canceled) {
						System.exit(0);
					}
					organization = d.getOrganization();
					username	 = d.getUsername();
					password     = d.getPassword();
					rememberLogin = d.getRememberLogin();
					
					// Saves organization and username only when credentials may be remembered (not
					// with --temporary-login), and only when automatic login is allowed or the
					// user ticked remember. They are saved before the attempt, so a mistyped
					// password still pre-fills the name fields next time.
					if(rememberLoginCredentials && (!noAutomaticLogin || rememberLogin)) {
						// Save organization/username in case we try to connect and it fails with a bad authentication
						preferences.put("SolarNet Organization", organization);
						preferences.put("SolarNet Username", username);
					}
				}
				
				String host = System.getProperty("solarnet.server", SOLARNET_SERVERS[0]);

				ConnectionManager cm = new ConnectionManager(host, 5, null, false);
				cm.connect(null);
				ConnectionManagerConnection c = cm.getConnection(2006);

				solarnetCarrierProtocol = new CarrierProtocol();
				// Authenticates over the raw connection streams first. Only after a successful
				// response is the carrier protocol bound to the connection and started, so a
				// refused login just loops without any protocol running.
				MsgLoginResponse loginResponse = solarnetCarrierProtocol.authenticate(organization, username, password, VERSION, c.getInputStream(), c.getOutputStream());
				if(!loginResponse.success) {
					alert(TR.get("Unable to log in:") + " " + loginResponse.explanation);
					auto_login_failed = true;
					continue;
				}
				// The account's permission flags later decide whether createComponents adds the
				// Accounts and Organizations tabs, and whether the title shows the organization.
				solarnetAccount = loginResponse.account;
				solarnetCarrierProtocol.connect(c);

				solarnetCarrierProtocol.start();

				// The control protocol runs on top of the carrier protocol, and the packet handler
				// is attached before it starts so no packet arrives unhandled.
				carrierControlProtocol = new CarrierControlProtocol(solarnetCarrierProtocol, false);
				carrierControlProtocol.addListener(new MyCarrierControlPacketHandler());
				carrierControlProtocol.start();
				
				mainSolarnetConnection = new SecureProtocol(cm, false, false);
				
				// Create a Solarnet control protocol and bind it to the channel
				solarnetControlProtocol = new SolarNetControlProtocol(mainSolarnetConnection, 4);
				solarnetControlProtocol.addListener(new MySolarnetControlPacketHandler());
				mainSolarnetConnection.setSolarNetControlProtocol(solarnetControlProtocol);

				// Hook a solarnet librarian protocol to tunnel across our secure protocol
				solarnetLibrarianProtocol = new EmbededLibrarianProtocol(mainSolarnetConnection, 5);
				mainSolarnetConnection.setSolarNetLibrarianProtocol(solarnetLibrarianProtocol);

				// Both channel protocols are attached to the secure connection before the channel
				// is registered and before its loop starts on the thread below.
				carrierControlProtocol.registerChannel(mainSolarnetConnection, null);

				// run() on the secure connection does not return while the connection is in use,
				// so it gets its own thread. Otherwise the constructor, and the event thread with
				// it, would block here.
				new Thread() {
					public void run() {
						mainSolarnetConnection.run();
					}
				}.start();

				// Stored before the unit list is requested, because the unitList and createUnit
				// handlers copy these credentials into every UnitData they build.
				serverCredential = new ServerCredential();

				serverCredential.organization = organization;
				serverCredential.username = username;
				serverCredential.password = password;

				// The reply to this request is the first unit list, which finishes
				// unitsLoadedLock. createAndShowGUI waits on that lock before starting the units
				// page.
				MsgGetUnitList getList = new MsgGetUnitList();
				solarnetControlProtocol.sendMessage(getList);
				
				// If the user has checked the box to remember that they want to login to SolarNet
				// automatically, then save the current credentials.
				if(rememberLoginCredentials && rememberLogin) {
					// The password is written to preferences only when the user ticked remember
					// and --temporary-login was not given.
					preferences.putBoolean("Remember SolarNet Login", true);
					preferences.put("SolarNet Password", password);
				}
				
				if(solarnetAccount.canCreateOrganizations) {
					// This works because createAndShowGUI has already created frame. Accounts that
					// cannot create organizations keep the plain application title.
					frame.setTitle("Command Center [" + organization + "]");
				}
				
				havent_connected_yet = false;
			}
		}
		else {
			String password="";
			
			// The unlock dialog appears only when the local unit store needs a password. A null
			// result means the user cancelled, and the application exits.
			if(CmsUnitsData.needPassword(".")) {
				ControlCenterEnterPasswordDialog passwordDialog = new ControlCenterEnterPasswordDialog(null);
				password = passwordDialog.getPassword();
				if(password == null) {
					System.exit(0);
				}
			}
			
			unitsData = new CmsUnitsData(".", password);
		}
	}
	
	/**
	 * Holds the login that succeeded. Every server unit built by the handler copies these three
	 * values.
	 */
	public static class ServerCredential {
		public String organization;
		public String username;
		public String password;
	}
	
	/**
	 * Receives replies from the server control protocol. Each callback updates unitsData or the
	 * pages created by createComponents.
	 */
	private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler {
		public void logs(MsgLogs msg) {
			// Relies on the Logs menu having created solarnetLogDialog before any log reply
			// arrives.
			solarnetLogDialog.setLogs(msg);
		}

		public void setNotifications(MsgSetNotifications msg) {
			// For every group, each listed unit's entry takes that group's notification setting.
			// Ids not shown on the units page are logged as warnings and skipped.
			for(MsgSetNotifications.NotificationGroup group: msg.notifications) {
				for(String unit_id: group.unitIDs) {
					PowerUnitListEntry entry = powerManagementPane.getUnitById(unit_id);
					if(entry != null) {
						entry.notifications = group.addNotifications;
					}
					else {
						Log.warn(LOG_ID, "Received notification for non-existent Unit Entry %s", unit_id);
					}
				}
			}
		}
		
		// Received in response to a MsgCreateAccount
		public void createAccount(MsgCreateAccount msg) {
			
		}
		
		public void createOrganization(MsgCreateOrganization msg) {
			
		}
		
		public void handlePacket(MsgResponse msg) {
			// Only prints the success flag and reason.
			System.out.println("Got response from server: " + msg.success + ", \"" + msg.reason + "\"");
		}
		
		// Received in response to a MsgCreateUnit
		public void createUnit(MsgCreateUnit msg) {
			// Outside COMMAND_CENTER the message is ignored. Units are matched by server id: an
			// existing entry is updated in place and both views repainted, otherwise a new
			// UnitData carrying the current login is added and shown on the units page.
			if(COMMAND_CENTER) {
				UnitData old = unitsData.getCmsUnitBySolarnetID(msg.id);
				if(old != null) {
					old.id = msg.name;
					old.description = msg.description;
					old.connectionAddress = msg.connectionAddress;
					old.connectionType = msg.connectionType;
					old.password = msg.password;
					
					powerManagementPane.repaint();
					mapPage.repaint();
				}
				else {
					// A null description becomes "", so later code never meets a null description.
					UnitData ud = new UnitData(msg.name, msg.connectionType, msg.connectionAddress, msg.password, msg.description != null ? msg.description : "");
					ud.solarnetID = msg.id;
					ud.solarnetOrganization = serverCredential.organization;
					ud.solarnetUsername = serverCredential.username;
					ud.solarnetPassword = serverCredential.password;
					unitsData.addCmsUnit(ud);

					powerManagementPane.addNewUnitToInterface(ud);
				}
			}
		}
		
		public void deleteUnit(MsgDeleteUnit msg) {
			
		}
		
		public void unitList(MsgUnitList msg) {
			// Replaces every unit with the server's list and marks each one as a system unit. The
			// first list after login only finishes unitsLoadedLock, which releases
			// createAndShowGUI; the units page is started after that wait, so it is not reloaded
			// here. Later lists, such as the one switchOrganization requests, reload the page
			// instead.
			unitsData.clear();
			for(MsgUnitList.Unit u: msg.units) {
				UnitData d = new UnitData(u.name, u.connectionType, u.connectionAddress, u.password, u.description != null ? u.description : "");
				d.solarnetID = u.id;
				d.solarnetOrganization = serverCredential.organization;
				d.solarnetUsername 	  = serverCredential.username;
				d.solarnetPassword 	  = serverCredential.password;
				d.systemUnit = true;
				unitsData.addCmsUnit(d);
			}
			
			if(unitsLoadedLock.isFinished()) {
				powerManagementPane.loadUnits();
			}
			else {
				unitsLoadedLock.finish();
			}
		}
		
		public void setCurrentUnit(MsgSetCurrentUnit msg) {
			
		}
		
		public void setCurrentOrganization(MsgSetCurrentOrganization msg) {
			
		}
		
		public void userList(MsgUserList msg) {
			// accountsPage exists only for accounts allowed to create accounts, so for other
			// accounts the list is dropped.
			if(accountsPage != null)
				accountsPage.userList(msg);
		}
                
		public void deleteUser(MsgDeleteUserAccount msg) {
			
		}

                @Override
                public void organizationList(MsgOrganizationList msg) {
                    // organizationsPage exists only for accounts allowed to create organizations.
                    // Otherwise the reply is dropped.
                    if(organizationsPage != null)
                        organizationsPage.organizationsList(msg);
                }	
	}
	
	/**
	 * Returns the saved image path, or the brand's default logo when the "Background Image"
	 * preference is unset, which happens after "Use Application Default".
	 */
	public static final String getBackgroundImage() {
		return preferences.get("Background Image", SolartechVsAgile.solartech ? "images/solartech_logo_full.jpg" : "images/agile_displays_logo_full.jpg");
	}
	
	/**
	 * Multiplies the module counts held in localBoardWidth and localBoardHeight by fixed factors
	 * for each module type. For example, "V6 38mm (landscape)" with 4 per row and 2 rows gives 64
	 * by 24. An unknown type leaves the counts unscaled and prints a message. Each call scales
	 * again, so it must run exactly once after fresh counts are loaded.
	 */
	public void adjustLocalDimensions() {
		if("V3/V4/V5".equals(localModuleType))
		{
			localBoardWidth *= 6;
			localBoardHeight *= 9;
		}
		else if("V3HD/V4HD".equals(localModuleType))
		{
			localBoardWidth *= 8;
			localBoardHeight *= 10;
		}
		else if("V6 38mm (portrait)".equals(localModuleType)) {
			localBoardWidth *= 12;
			localBoardHeight *= 16;
		}
		else if("V6 38mm (landscape)".equals(localModuleType)) {
			localBoardWidth *= 16;
			localBoardHeight *= 12;
		}
		else if("V6 19mm (portrait)".equals(localModuleType)) {
			localBoardWidth *= 24;
			localBoardHeight *= 32;
		}
		else if("V6 19mm (landscape)".equals(localModuleType)) {
			localBoardWidth *= 32;
			localBoardHeight *= 24;
		}
		else {
			System.out.println("Unable to recognize module type string \"" + localModuleType + "\"");
		}
	}
	
	/**
	 * The order matters. The frame exists before the constructor, which may set its title. The
	 * menu bar is built before the components, because adding the first tab fires stateChanged,
	 * which uses the unit menu. The result of the constructor becomes the singleton used by alert.
	 */
	public static void createAndShowGUI()
	{
		final ControlCenter app;
		
		frame = new JFrame(APP_NAME);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Create the application
		try {
			app = new ControlCenter();
		}
		catch(IOException ex) {
			if("Incorrect password!".equals(ex.getMessage())) {
				JOptionPane.showMessageDialog(null, TR.get("Incorrect password!"), TR.get("Incorrect password!"), JOptionPane.ERROR_MESSAGE);
			}
			else {
				JOptionPane.showMessageDialog(null, TR.get("Unable to start ") + APP_NAME + ": " + ex, TR.get("Error Starting ") + APP_NAME, JOptionPane.ERROR_MESSAGE);
				ex.printStackTrace();
			}
			// Exits on any construction failure. The return is still needed so the compiler treats
			// the final variable app as assigned on every path that continues.
			System.exit(1);
			return;
		}
		
		controlCenter = app;

		frame.setJMenuBar(app.createMenuBar());
		
		Component contents = app.createComponents();
		frame                                 .getContentPane().add(contents, BorderLayout.CENTER);
		
		if(COMMAND_CENTER) {
			app.powerManagementPane.setOperatingEnvironment(app);
			app.powerManagementPane.setLocalDimensions(app.localBoardWidth, app.localBoardHeight);
			app.powerManagementPane.setFontManager(app.displayFontManager);
			app.powerManagementPane.setLocalLibrary(app.solarnetLibrarianProtocol);
			// Blocks until the first unit list has arrived and been stored in unitsData. The wait
			// happens on the event thread, so the window is not shown until then.
			app.unitsLoadedLock.waitUntilFinished();
			app.powerManagementPane.start();
		}
		else {
			// Outside COMMAND_CENTER the Messages tab gets the local library and the same
			// dimensions, environment and fonts as SequenceChooser.
			app.libraryPane.setLocalLibrarian(app.localLibraries);
			app.libraryPane.setLocalDimensions(app.localBoardWidth, app.localBoardHeight);
			app.libraryPane.setOperatingEnvironment(app);
			app.libraryPane.setFontManager(app.displayFontManager);
		}
		
		// Passing true makes the size depend only on the screen, never on the frame's current
		// size.
		frame.setSize(getFrameSize(true));
		
		frame.setVisible(true);
		
		// Assigned only after the window is visible, so dialogs opened earlier through mainFrame
		// have no parent.
		app.mainFrame = frame;
		
		// The update check runs on its own thread because it makes HTTP requests. In-house builds
		// skip it.
		new Thread() {
			public void run() {
				if(VERSION.indexOf("-inhouse") == -1) {
					app.checkForCC3000Updates(false);
				}
			}
		}.start();
		
		app.unitPasswordProvider = new WiFiPasswordProvider(frame, preferences);
		
		if(!COMMAND_CENTER) {
			// Reopen the units that are marked to open automatically.
			UnitData[] units = app.unitsData.getCmsUnits();
			// Sorts with this object's compare, so units reopen in case-insensitive id order. Each
			// is opened with switchTo true, leaving the last one opened selected.
			Arrays.sort(units, app);
			for(int i = 0; i < units.length; ++i) {
				if(units[i].autoOpen) {
					app.manageCmsUnit(units[i], true);
				}
			}
		}
	}
	
	/**
	 * With proscriptive true, or when the frame's size is missing or under 100 high, the result is
	 * the screen reduced by 1 in width and 32 in height, capped at 2000 by 1100. A 1920×1080
	 * screen gives 1919×1048.
	 */
	public static Dimension getFrameSize(boolean proscriptive)
	{
		Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension d = null;
		if(proscriptive == false && frame != null) d = frame.getSize();
		if(proscriptive == true || d == null || d.height < 100) d = new Dimension(Math.min(scr.width-1,2000),Math.min(scr.height-32,1100));
		return d;
	}
	
	@Override
	public int compare(UnitData o1, UnitData o2)
	{
		// Case-insensitive, so "alpha" sorts before "Bravo".
		return o1.id.compareToIgnoreCase(o2.id);
	}

	@Override
	public void stateChanged(ChangeEvent ev)
	{
		// The unit menu is enabled only while a unit pane is the selected tab. Each page type that
		// has activeTab gets it called when it becomes the selected tab.
		Component comp = mainTabs.getSelectedComponent();
		
		if(comp instanceof CmsUnitManagementPane) {
			CmsUnitManagementPane p = (CmsUnitManagementPane) comp;
			p.activeTab();
			cmsUnitMenu.setEnabled(true);
		}
		else {
			cmsUnitMenu.setEnabled(false);
		}
		
		if(comp instanceof PowerUnitManagementPage) {
			PowerUnitManagementPage p = (PowerUnitManagementPage) comp;
			p.activeTab();
		}
		
		if(comp instanceof MapPage) {
			MapPage p = (MapPage) comp;
			p.activeTab();
		}
	}
	
	public void enableCmsUnitMenu(final boolean enable) {
		// Posts the change to the event thread, so a caller on another thread does not touch Swing
		// components directly. Only the items collected in cmsMenuItems are affected.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for(JMenuItem i: cmsMenuItems) {
					i.setEnabled(enable);
				}
			}
		});
	}
	
	/**
	 * Posts the change through invokeLater, like the other enable methods, so any thread may call
	 * it.
	 */
	public void disableIntensityCurveMenuItem() {
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				intensityCurveMenuItem.setEnabled(false);
			}
		});
	}
	
	public void enableNtcipMenu(final boolean enabled) {
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				menuItemNtcip.setEnabled(enabled);
			}
		});
	}
	
	public void enableRadarMenu(final boolean enabled) {
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				menuItemRadar.setEnabled(enabled);
			}
		});
	}
	
	/**
	 * Returns null when the selected tab is a fixed page rather than a unit pane.
	 */
	public CmsUnitManagementPane getCurrentPane() {
		Component current = mainTabs.getSelectedComponent();
		if(current instanceof CmsUnitManagementPane) {
			return (CmsUnitManagementPane) current;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Builds the whole bar. It has an application menu whose items depend on the mode, a server
	 * menu in COMMAND_CENTER mode, a unit menu that starts disabled and acts on whichever unit tab
	 * is selected, and Help plus an Exit button placed at the right. Items collected in
	 * cmsMenuItems can be switched together by enableCmsUnitMenu. It must run after the
	 * constructor, because the handlers read unitsData, commPort and the protocol fields.
	 */
	public JMenuBar createMenuBar()
	{
		JMenuBar            menuBar;
		JMenu               menu;
		JMenuItem           menuItem;
		JMenu               submenu;
		JMenu               subsubmenu;
		ButtonGroup         buttonGroup;
		
		menuBar = new JMenuBar();
		
		menu = new JMenu(APP_NAME);
		menu.getAccessibleContext().setAccessibleDescription("Save and Load Messages.");
		menuBar.add(menu);
		
		if(COMMAND_CENTER) {
			JMenuItem menuItem1 = new JMenuItem(TR.get("Forget login credentials"));
			menu.add(menuItem1);
			menuItem1.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent ev) {
					// Only a Yes answer clears anything. The saved organization, username and
					// password are removed and automatic login is turned off, so the next start
					// shows the login dialog.
					int choice = JOptionPane.showConfirmDialog(frame, 
							TR.get("Are you sure that you want to forget your login credentials?"), 
							TR.get("Forget Login Credentials"), JOptionPane.YES_NO_OPTION); 
					if (choice != JOptionPane.YES_OPTION) {
						return;
					}
					preferences.remove("SolarNet Organization");
					preferences.remove("SolarNet Username");
					preferences.remove("SolarNet Password");
					preferences.putBoolean("Remember SolarNet Login", false);
				}
			});
		}
		else {
			menuItem = new JMenuItem(TR.get("Set Password for ") + APP_NAME);
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener() {
			
				public void actionPerformed(ActionEvent ev) {
					ControlCenterPasswordDialog d = new ControlCenterPasswordDialog(mainFrame);
					String password = d.getPassword();
					// A null result from the dialog means cancel, and the current password is
					// kept.
					if(password == null) {
						// User canceled, just don't do anything
					}
					else {
						unitsData.setPassword(password);
					}
				}
			});

			menuItem = new JMenuItem(TR.get("Set Serial Modem Port..."));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener() {
			
				public void actionPerformed(ActionEvent ev) {
					CommPortDialog d = new CommPortDialog(mainFrame, commPort, commSpeed);
					// Whatever the dialog returns is kept in memory and written to both config
					// files. A write failure is reported, but the new values stay in use for units
					// opened later.
					commPort = d.getCommPort();
					commSpeed = d.getCommSpeed();
					try {
						writeFile("comm_port.cfg", commPort);
						writeFile("comm_speed.cfg", commSpeed);
					}
					catch(IOException ex) {
						alert("Unable to save configuration: " + ex);
					}
				}
			});
			
			menu.add(new JSeparator());
			
			menuItem = new JMenuItem(TR.get("Configure simulated sign for local messages"));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener() {
			
				public void actionPerformed(ActionEvent ev) {
					LocalBoardConfigurationDialog d = new LocalBoardConfigurationDialog(mainFrame, localModuleType, localSizeString);
					boolean ok = d.show();
					if(ok) {
						try {
							PrintWriter out = new PrintWriter(new FileWriter("local_board.cfg"));
							// The file stores the raw counts, as the constructor expects. The
							// assignments inside println also update the fields, so the new values
							// take effect even if writing fails.
							out.println((localModuleType = d.getModuleType()));
							out.println((localSizeString = d.getSizeString()));
							out.println(Integer.toString((localBoardWidth  = d.getModulesPerRow())));
							out.println(Integer.toString((localBoardHeight = d.getRows())));
							out.close();
							if(out.checkError())
								throw new IOException("Error writing local_board.cfg");
						}
						catch(IOException ex) {
							alert(TR.get("Unable to save simulated sign configuration: ") + ex);
						}
						// Scales the counts just saved, then passes the dimensions to both
						// SequenceChooser and the Messages tab.
						adjustLocalDimensions();
						SequenceChooser.setLocalDimensions(localBoardWidth, localBoardHeight);
						libraryPane.setLocalDimensions(localBoardWidth, localBoardHeight);
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Choose Local Font-Set"));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					FontSetDialog d = new FontSetDialog(mainFrame);
					// A null result means the user kept the current set. A new set is stored in
					// both the preference and the file, but the fonts in use change only after a
					// restart, because displayFontManager is final.
					String fs = d.getFontSet(preferences.get("Cms Local Font Set", ""));
					if(fs != null) {
						// User changed the font-set
						try {
							preferences.put("Cms Local Font Set", fs);
							writeFile("cms_local_font_set.txt", fs);
							JOptionPane.showMessageDialog(mainFrame, TR.get("You must now restart") + " " + APP_NAME + " " + TR.get("for this change to take effect."));
						}
						catch(FileNotFoundException ex) {
							JOptionPane.showMessageDialog(mainFrame, TR.get("Unable to save font set preference:") + " " + ex);
						}
						catch(IOException ex) {
							JOptionPane.showMessageDialog(mainFrame, TR.get("Unable to save font set preference:") + " " + ex);
						}
					}
				}
				
			});
			
			menuItem = new JMenuItem(TR.get("Set Connection Timeout..."));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					// The dialog offers fixed choices and defaults to 120. The chosen value
					// updates the static field at once and the preference for the next start.
					Object choice = JOptionPane.showInputDialog(mainFrame, TR.get("Choose a connection timeout (in seconds):"), TR.get("Connection Timeout"), JOptionPane.QUESTION_MESSAGE, null, new String[] {"30", "60", "90", "120", "180", "300", "600", "900", "1800", "3600"}, "120");
					if(choice != null) {
						try {
							connectionTimeout = Integer.parseInt(choice.toString());
							preferences.putInt("Connection Timeout", connectionTimeout);
						}
						catch(Exception ex) {
							alert(TR.get("Unable to set connection timeout:") + " " + ex);
						}
					}
				}
			});
		}
		
		menu.add(new JSeparator());
		
		// Each language item only writes interface_language.cfg for main to read on the next
		// start. Nothing in the current window is translated again.
		menuItemInterfaceLanguage = submenu = new JMenu(TR.get("Set Language"));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get("Set the language used in the application interface."));
		menu.add(submenu);
		
		buttonGroup = new ButtonGroup();
		menuItem = menuItemLanguageEnglish = new JRadioButtonMenuItem(TR.get("English", "english"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				setInterfaceLanguage("english");
			}
		});
		menuItem = menuItemLanguageSpanish = new JRadioButtonMenuItem(TR.get("Spanish", "spanish"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				setInterfaceLanguage("spanish");
			}
		});
		menuItem = menuItemLanguageFrench = new JRadioButtonMenuItem(TR.get("French", "french"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				setInterfaceLanguage("french");
			}
		});
		menuItem = menuItemLanguagePortuguese = new JRadioButtonMenuItem(TR.get("Portuguese", "portuguese"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				setInterfaceLanguage("portuguese");
			}
		});
		menuItem = menuItemLanguageDutch = new JRadioButtonMenuItem(TR.get("Dutch", "dutch"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				setInterfaceLanguage("dutch");
			}
		});
		menuItem = menuItemLanguageGerman = new JRadioButtonMenuItem(TR.get("German", "german"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				setInterfaceLanguage("german");
			}
		});
		
		menu.add(new JSeparator());
		
		{
			// Background images are handled only outside COMMAND_CENTER, because managementPane
			// exists only in that mode.
			if(!COMMAND_CENTER) {
				menuItem = menuItemUseBackgroundImages = new JCheckBoxMenuItem(TR.get("Use Background Images"), preferences.getBoolean("Use Background Images", true));
				menu.add(menuItem);
				menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						boolean use = menuItemUseBackgroundImages.getState();
						preferences.putBoolean("Use Background Images", use);
						managementPane.useBackgroundImage(use);
					}
				});

				menu.add(submenu = new JMenu(TR.get("Background Image")));
				submenu.add(menuItem = menuItemChooseBackgroundImage = new JMenuItem(TR.get("Choose Background Image...")));
				menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						JFileChooser chooser = new JFileChooser();
						chooser.setFileFilter(new ExtensionFilter(TR.get("Images"), new String[] {"png","jpg", "jpeg", "bmp"}));
						int ret = chooser.showOpenDialog(frame);
						if(ret == JFileChooser.APPROVE_OPTION) {
							File f = chooser.getSelectedFile();
							try {
								preferences.putBoolean("Use Background Images", true);
								// The canonical path is stored, so the image is found again
								// whatever the working directory is later.
								preferences.put("Background Image", f.getCanonicalPath());
								managementPane.setImage(f.getCanonicalPath());
								
							}
							catch(IOException ex) {
								Log.warn(LOG_ID, ex);
								alert(TR.get("Error opening file:") + " " + ex);
							}
						}
					}
				});
				submenu.add(menuItem = new JMenuItem(TR.get("Use Application Default")));
				menuItem.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						// Removing the preference makes getBackgroundImage return the brand
						// default again.
						preferences.remove("Background Image");
						preferences.putBoolean("Use Background Images", true);
						try {
							managementPane.setImage(SolartechVsAgile.solartech ? "images/solartech_logo_full.jpg" : "images/agile_displays_logo_full.jpg");
						}
						catch(IOException ex) {
							Log.warn(LOG_ID, ex);
							alert(TR.get("Error opening image:") + " " + ex);
						}
					}
				});
				menu.add(new JSeparator());
			}
		}
		
		menuItem = new JMenuItem(TR.get("Check for updates"));
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// Runs the check off the event thread so its HTTP requests do not freeze the
				// window. Passing true reports "up to date" too, and overrides any earlier "don't
				// ask again" choice for a version.
				new Thread() {
					public void run() {
						checkForCC3000Updates(true);
					}
				}.start();
			}
		});
		
		if(COMMAND_CENTER) {
			menu = solarnetMenu = new JMenu(" " + TR.get("SolarNet"));
			menu.getAccessibleContext().setAccessibleDescription(TR.get("Manage settings on the SolarNet server."));
			menuBar.add(menu);
			
			menuItem = new JMenuItem(TR.get("My Account..."));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
				}
			});
			
			menuItem = new JMenuItem(TR.get("Logs..."));
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					try {
						// The dialog is created on first use and kept, so the logs callback has a
						// target. Any exception is logged rather than shown.
						if(solarnetLogDialog == null) {
							solarnetLogDialog = new SolarNetLogDialog(mainFrame);
						}

						solarnetLogDialog.getSomething(controlCenter);
					}
					catch(Exception ex) {
						Log.error(LOG_ID, ex);
					}
				}
			});
		}
		
		// Starts disabled. stateChanged and manageCmsUnit enable it when a unit pane is selected,
		// which keeps the casts to CmsUnitManagementPane in the handlers below valid.
		menu = cmsUnitMenu = new JMenu(" " + CMS_NAME + " "+ TR.get("Unit"));
		cmsUnitMenu.setEnabled(false);
		menu.getAccessibleContext().setAccessibleDescription(TR.get("Save and Load Messages."));
		menuBar.add(menu);
		
		menuItem = new JMenuItem(TR.get("Manage Quick Picks..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// The dialog is given the selected unit pane through showDialog.
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				QuickPicksDialog d = new QuickPicksDialog(frame);
				d.showDialog(cmsPane);
			}
		});
		
		menuItem = new JMenuItem(TR.get("Set Date/Time..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				DateTimeDialog d = new DateTimeDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
				d.show();
			}
		});
		
		menuItem = menuItemPhotocell = new JMenuItem(TR.get("Set Photocell Limits..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				PhotocellLimitsDialog d = new PhotocellLimitsDialog(frame, (CmsUnitManagementPane)mainTabs.getSelectedComponent());
				d.show();
			}
		});
		
		menuItem = intensityCurveMenuItem = new JMenuItem(TR.get("Set Module Intensity Curve..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cms = (CmsUnitManagementPane)mainTabs.getSelectedComponent();
				IntensityCurveDialog d = new IntensityCurveDialog(frame);
				// A null curve means the dialog was cancelled. Otherwise the preset name, the
				// curve and the photocell limits from the same dialog are all sent to the unit.
				int[] curve = d.getIntensityCurve(cms.intensityCurveName, cms.intensityCurve);
				if(curve != null) {
					cms.setIntensityCurve(d.getPresetName(), curve);
					cms.setPhotocellLimits(d.getPhotocellMin(), d.getPhotocellMax());
					alert(TR.get("The new intensity curve and photocell limits have been set."));
				}
			}
		});
		
		menuItem = menuItemPhotocellOverride = new JMenuItem(TR.get("Override Photocell Intensity Control..."));
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				
				// The pane opens this dialog itself.
				cmsPane.launchPhotocellOverrideDialog();
			}
		});
		
		menuItem = new JMenuItem(TR.get("Solar Array Debris Clearing..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				DebrisClearingDialog d = new DebrisClearingDialog(frame);
				d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
			}
		});
		
		menuItem = menuItemBatteryOffset = new JMenuItem(TR.get("Battery Voltage Offset..."));
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				BatteryVoltageOffsetDialog d = new BatteryVoltageOffsetDialog(frame);
				// A null offset means cancel. Any other string is sent as the "Battery Voltage
				// Offset" configuration variable without being checked here.
				String offset = d.getOffset(cmsPane);
				if(offset != null) {
					cmsPane.sendConfigurationVariable("Battery Voltage Offset", offset);
				}
			}
		});
		
		menuItem = new JMenuItem(TR.get("Temperature Offset..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				TemperatureOffsetDialog d = new TemperatureOffsetDialog(frame);
				// Works like the battery offset: null means cancel, and any other value is sent as
				// "Temperature Offset".
				String offset = d.getOffset(cmsPane);
				if(offset != null) {
					cmsPane.sendConfigurationVariable("Temperature Offset", offset);
				}
			}
		});
		
		menuItem = menuItemModuleTest = new JMenuItem(TR.get("Test Sign Panel..."));
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				ModuleTestDialog d = new ModuleTestDialog(frame);
				d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
			}
		});
		
		menuItem = menuSignPanelManagement = new JMenuItem(TR.get("Sign Panel Management..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				ManualSignConfigurationDialog d = new ManualSignConfigurationDialog(frame);
				d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
			}
		});
		
		menuItem = menuItemPowerConservation = new JMenuItem(TR.get("Power Conservation..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				PowerConservationDialog d = new PowerConservationDialog(frame);
				d.show((CmsUnitManagementPane)mainTabs.getSelectedComponent());
			}
		});
		
		// The radio items share one group, so only one type appears selected. Each sends its type
		// string, such as "V3 HD", to the selected unit.
		menuItemModuleType = submenu = new JMenu(TR.get("LED Display Module Type"));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get(""));
		cmsMenuItems.add(submenu);
		menu.add(submenu);
		
		buttonGroup = new ButtonGroup();
		
		menuItem = menuItemV3 = new JRadioButtonMenuItem(TR.get("V3 (MB)"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.setModuleType("V3");
			}
		});
		
		menuItem = menuItemV4 = new JRadioButtonMenuItem(TR.get("V4 (MB2)"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.setModuleType("V4");
			}
		});
		
		menuItem = menuItemV5 = new JRadioButtonMenuItem(TR.get("V5 (MB3)"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.setModuleType("V5");
			}
		});
		
		menuItem = menuItemV3HD = new JRadioButtonMenuItem(TR.get("V3 HD (MB HD)"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.setModuleType("V3 HD");
			}
		});
		
		menuItem = menuItemV4HD = new JRadioButtonMenuItem(TR.get("V4 HD (MB2 HD)"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.setModuleType("V4 HD");
			}
		});
		
		menuItem = menuItemV6_19 = new JRadioButtonMenuItem(TR.get("V6 19mm"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.setModuleType("V6 19mm");
			}
		});
		
		menuItem = menuItemV6_38 = new JRadioButtonMenuItem(TR.get("V6 38mm"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.setModuleType("V6 38mm");
			}
		});
		
		// On, Automatic and Off send "on", "auto" and "off".
		menuItemFlashingBeacons = submenu = new JMenu(TR.get("Signal Lamps"));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the flashing signal lamps (optional hardware)"));
		cmsMenuItems.add(submenu);
		menu.add(submenu);
		
		buttonGroup = new ButtonGroup();
		
		menuItem = menuItemFlashingBeaconsOn = new JRadioButtonMenuItem(TR.get("On"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.setFlashingBeaconsControl("on");
			}
		});
		
		menuItem = menuItemFlashingBeaconsAuto = new JRadioButtonMenuItem(TR.get("Automatic"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.setFlashingBeaconsControl("auto");
			}
		});
		
		menuItem = menuItemFlashingBeaconsOff = new JRadioButtonMenuItem(TR.get("Off"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.setFlashingBeaconsControl("off");
			}
		});
		
		menuItemFontSet = submenu = new JMenu(TR.get("Font Set"));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get("Set the Font Set used by the unit."));
		cmsMenuItems.add(submenu);
		menu.add(submenu);
		
		buttonGroup = new ButtonGroup();
		// The brand flag decides which font items exist. Labels differ from the codes sent; for
		// example "US DOT" sends "english" and "French Canadian MTO" sends "frenchcanadian".
		if(SolartechVsAgile.agility) {
			menuItem = menuItemFontAgile = new JRadioButtonMenuItem(TR.get("Agile Displays"));
			submenu.add(menuItem);
			buttonGroup.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					cmsPane.sendFontList("agile");
				}
			});
		}
		else {
			menuItem = menuItemFontUS = new JRadioButtonMenuItem(TR.get("US DOT"));
			submenu.add(menuItem);
			buttonGroup.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					cmsPane.sendFontList("english");
				}
			});
			
			menuItem = menuItemFontUSPowerMiser = new JRadioButtonMenuItem(TR.get("US DOT Power Miser"));
			submenu.add(menuItem);
			buttonGroup.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					cmsPane.sendFontList("us_road_safety_power_miser");
				}
			});
			
			menuItem = menuItemFont3Line = new JRadioButtonMenuItem(TR.get("STD US DOT 3-Line"));
			submenu.add(menuItem);
			buttonGroup.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					cmsPane.sendFontList("threeline");
				}
			});
			
			menuItem = menuItemFontInternational = new JRadioButtonMenuItem(TR.get("International"));
			submenu.add(menuItem);
			buttonGroup.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					cmsPane.sendFontList("international");
				}
			});
			
			menuItem = menuItemFontCanadian = new JRadioButtonMenuItem(TR.get("French Canadian"));
			submenu.add(menuItem);
			buttonGroup.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					cmsPane.sendFontList("canadian");
				}
			});
			
			menuItem = menuItemFontMTO = new JRadioButtonMenuItem(TR.get("French Canadian MTO"));
			submenu.add(menuItem);
			buttonGroup.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					cmsPane.sendFontList("frenchcanadian");
				}
			});
		}
		
		
		// Central and Local sit in a nested Enabled menu, while Disabled sits directly in this
		// submenu. All three share the button group created just below.
		menuItemNtcip = submenu = new JMenu(TR.get("NTCIP Control"));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP state"));
		cmsMenuItems.add(submenu);
		menu.add(submenu);
		
		buttonGroup = new ButtonGroup();
		
		subsubmenu = new JMenu(TR.get("Enabled"));
		subsubmenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the NTCIP enabled state"));
		submenu.add(subsubmenu);
		
		buttonGroup = new ButtonGroup();
		menuItemNtcipOn = menuItem = new JRadioButtonMenuItem(TR.get("Central"));
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				// A declined confirmation calls the pane's activeTab instead of sending anything.
				// Otherwise the unit's community string is requested and waited for. If it is
				// empty, the user must supply one before the mode is switched, and cancelling that
				// password dialog leaves the mode unchanged.
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to central mode?"), TR.get("Confirm Central"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					cmsPane.activeTab();
					return;
				}
				//check for community password
				cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
				String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
				if("".equals(communityString)) {
					final NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
					String password = d.getPassword();
					if(password != null) {
						cmsPane.setNtcipCommunityString(password);
						cmsPane.setNtcipControl("on");
					}
				}
				else {
					cmsPane.setNtcipControl("on");
				}
				
			}
		});
		subsubmenu.add(menuItem);
		
		menuItemNtcipOff = menuItem = new JRadioButtonMenuItem(TR.get("Local"));
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				final CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				// Same steps as Central, but "off" is sent.
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set NTCIP to local mode?"), TR.get("Confirm Local"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					cmsPane.activeTab();
					return;
				}
				//check for community password
				cmsPane.requestConfigurationVariable("NTCIP Administrator Community String");
				String communityString = cmsPane.waitForConfigVariable("NTCIP Administrator Community String");
				if("".equals(communityString)) {
					final NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
					String password = d.getPassword();
					if(password != null) {
						cmsPane.setNtcipCommunityString(password);
						cmsPane.setNtcipControl("off");
					}
				}
				else {
					cmsPane.setNtcipControl("off");
				}
			}
		});
		subsubmenu.add(menuItem);
		
		
		menuItemNtcipDisabled = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				// Disabling needs no community string, only the confirmation.
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to disable NTCIP?"), TR.get("Confirm Disabled"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					cmsPane.activeTab();
					return;
				}
				cmsPane.setNtcipControl("disabled");
			}
		});
		submenu.add(menuItem);
		
		// The values sent to "Power Saving Mode" do not follow the labels one to one: On sends
		// "on", Automatic sends "true", and Disabled sends "off".
		menuItemAdaptiveBlanking = submenu = new JMenu(TR.get("Blanking Between Pages"));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Adaptive Blanking"));
		cmsMenuItems.add(submenu);
		menu.add(submenu);
		buttonGroup = new ButtonGroup();
		
		menuItemAdaptiveBlankingForce = menuItem = new JRadioButtonMenuItem(TR.get("On"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.sendConfigurationVariable("Power Saving Mode", "on");			
			}
		});
		
		menuItemAdaptiveBlankingOn = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.sendConfigurationVariable("Power Saving Mode", "true");
			}
		});
		
		menuItemAdaptiveBlankingOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.sendConfigurationVariable("Power Saving Mode", "off");
			}
		});
		
		// On, Automatic and Off send "always", "optimal" and "off" as the detection mode.
		menuItemIncrementalPixelFailureDetection = submenu = new JMenu(TR.get("Dynamic Pixel Failure Detection"));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control Dynamic Pixel Failure Detection mode"));
		menu.add(submenu);
		
		buttonGroup = new ButtonGroup();
		
		menuItemIPFDAlways = menuItem = new JRadioButtonMenuItem(TR.get("On"));
		menuItem.setToolTipText(TR.get("Continuously perform Dynamic Pixel Failure Detection, regardless of the ambient conditions (if available)."));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "always");			
			}
		});
		
		menuItemIPFDOptimal = menuItem = new JRadioButtonMenuItem(TR.get("Automatic"));
		menuItem.setToolTipText(TR.get("Perform Dynamic Pixel Failure Detection when the ambient conditions ensure it is 100% undetectable (if available)."));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "optimal");
			}
		});
		
		menuItemIPFDOff = menuItem = new JRadioButtonMenuItem(TR.get("Off"));
		menuItem.setToolTipText(TR.get("Turn Dynamic Pixel Failure Detection off."));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.sendConfigurationVariable("Incremental Pixel Failure Detection Mode", "off");
			}
		});
		
		menuItemScrollingEnabled = submenu = new JMenu(TR.get("Scrolling Messages"));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get("Enable/Disabled Scrolling Messages"));
		menu.add(submenu);
		
		buttonGroup = new ButtonGroup();
		
		menuItemScrollingEnabledOn = menuItem = new JRadioButtonMenuItem(TR.get("Enabled"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				// Under the brand flag a liability warning must be accepted first. Declining
				// selects the Disabled radio item again without sending anything, so the menu does
				// not show scrolling as enabled.
				if(SolartechVsAgile.solartech) {
					LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Confirm Scrolling"), 
							TR.get("WARNING:  The use of scrolling text for the management and/or control of traffic is typically prohibited, not recommended, and may create extremely dangerous and/or hazardous conditions for motorists.  The owner(s) and/or operator(s) of this sign assume all responsibility and liability for any and all accidents, injuries and/or deaths caused by this sign when displaying scrolling text.  Solar Technology, Inc. assumes no liability whatsoever for any and all accidents, injuries and/or deaths caused by this sign when used to display scrolling text. Enable scrolling anyway?"), 
							TR.get("Enable Scrolling"), TR.get("Leave Scrolling Disabled"), false, false);
					if(d.queryUser()) {
						cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
					}
					else {
						menuItemScrollingEnabledOff.setSelected(true);
					}
				}
				else {
					cmsPane.sendConfigurationVariable("Scrolling Enabled", "true");
				}
			}
		});
		
		menuItemScrollingEnabledOff = menuItem = new JRadioButtonMenuItem(TR.get("Disabled"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				cmsPane.sendConfigurationVariable("Scrolling Enabled", "false");
			}
		});
		
		menuItemRadar = submenu = new JMenu(TR.get("Set Radar Units"));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get("Control the units used by the Radar Gun (MPH/KPH)"));
		cmsMenuItems.add(submenu);
		menu.add(submenu);
		
		buttonGroup = new ButtonGroup();
		
		menuItemRadarMph = menuItem = new JRadioButtonMenuItem(TR.get("MPH"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				// Each radar unit change needs confirmation. A declined answer calls activeTab and
				// sends nothing.
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to MPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					cmsPane.activeTab();
					return;
				}
				cmsPane.setRadarUnits("MPH");
			}
		});
		
		menuItemRadarKph = menuItem = new JRadioButtonMenuItem(TR.get("KPH"));
		submenu.add(menuItem);
		buttonGroup.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to set the radar gun to KPH?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					cmsPane.activeTab();
					return;
				}
				cmsPane.setRadarUnits("KPH");
			}
		});
		
		// Each reset below asks for confirmation and does nothing unless the answer is Yes.
		submenu = new JMenu(TR.get("System Reset"));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get("Reset controller to factory settings."));
		cmsMenuItems.add(submenu);
		menu.add(submenu);
		
		menuItem = new JMenuItem(TR.get("Run-Time Counter"));
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the sign's run-timer counter?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					return;
				}
				cmsPane.resetRuntimeCounter();
			}
		});
		submenu.add(menuItem);
		
		menuItem = new JMenuItem(TR.get("Sign Type"));
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear the sign type stored on the controller?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					return;
				}
				cmsPane.resetSignType();
			}
		});
		submenu.add(menuItem);
		
		menuItem = new JMenuItem(TR.get("Message Library"));
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset the message library?\n (please note: this will also reset the shedules as well.)"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					return;
				}
				cmsPane.resetMessageLibrary();
			}
		});
		submenu.add(menuItem);
		
		menuItem = new JMenuItem(TR.get("Schedules"));
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to clear all schedules and events?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					return;
				}
				cmsPane.resetSchedulesAndEvents();
			}
		});
		submenu.add(menuItem);
		
		menuItem = new JMenuItem(TR.get("Restore Factory Settings"));
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to restore the factory settings?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					return;
				}
				cmsPane.restoreFactorySettings();
			}
		});
		submenu.add(menuItem);
		
		menuItem = new JMenuItem(TR.get("Master Reset"));
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reset everything?"), TR.get("Confirm Reset"), JOptionPane.YES_NO_OPTION);
				if(ret != JOptionPane.YES_OPTION) {
					return;
				}
				cmsPane.masterReset();
			}
		});
		submenu.add(menuItem);
		
		menu.addSeparator();

		submenu = new JMenu(TR.get("Retrieve Radar Statistics..."));
		submenu.getAccessibleContext().setAccessibleDescription(TR.get("Retrieve radar statistics stored on the unit."));
		cmsMenuItems.add(submenu);
		menu.add(submenu);
		
		menuItem = new JMenuItem(TR.get("Radar Reading Statistics"));
		submenu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[] {"csv"}));
				Calendar c = Calendar.getInstance();
				// Calendar.MONTH counts from zero, hence the +1. The %2d fields pad with spaces,
				// not zeros, so month 3 and day 5 appear as " 3" and " 5" in the suggested file
				// name.
				chooser.setSelectedFile(new File(String.format("%s Radar Statistics %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));
				int ret = chooser.showSaveDialog(frame);
				if(ret == JFileChooser.APPROVE_OPTION) {
					cmsPane.retrieveRadarStatistics(chooser.getSelectedFile(), true);
				}
			}
		});
		
		menuItem = new JMenuItem(TR.get("Vehicle Histogram"));
		submenu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[] {"csv"}));
				Calendar c = Calendar.getInstance();
				chooser.setSelectedFile(new File(String.format("%s Vehicle Histogram %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));
				int ret = chooser.showSaveDialog(frame);
				if(ret == JFileChooser.APPROVE_OPTION) {
					cmsPane.retrieveRadarHistogram(chooser.getSelectedFile(), true);
				}
			}
		});
		
		menuItem = new JMenuItem(TR.get("Houston Radar Analyzer Data"));
		submenu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[] {"csv"}));
				Calendar c = Calendar.getInstance();
				chooser.setSelectedFile(new File(String.format("%s HR Analyzer Data %4d-%2d-%2d.csv", cmsPane.unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));
				int ret = chooser.showSaveDialog(frame);
				if(ret == JFileChooser.APPROVE_OPTION) {
					cmsPane.retrieveRadarHRAnalyzer(chooser.getSelectedFile(), true);
				}
			}
		});
		
		menuItem = new JMenuItem(TR.get("All"));
		submenu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cmsPane = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				JFileChooser chooser = new JFileChooser();
				// Lets the user pick a directory instead of a file, and passes that directory to
				// retrieveRadarAll.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if(chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
					cmsPane.retrieveRadarAll(chooser.getSelectedFile());
				}
			}
		});
		
		menu.addSeparator();
		
		menuItem = new JMenuItem(TR.get("Set the Unit's Communications Passphrase..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
		
			public void actionPerformed(ActionEvent ev)
			{
				UnitPasswordDialog d = new UnitPasswordDialog(mainFrame);
				String password = d.getPassword();
				if(password == null) {
					// User canceled, just don't do anything
				}
				else {
					try {
						// The passphrase is sent to the unit as its UTF-8 bytes.
						byte[] secret = password.getBytes("UTF-8");
						
						CmsUnitManagementPane p = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
						p.setCommSecret(secret);
					}
					catch(UnsupportedEncodingException ex) {
						alert(TR.get("Unable to translate the password into UTF-8 characters. Please limit the password to ascii characters and numbers."));
					}
				}
			}
		});
		
		menuItem = new JMenuItem(TR.get("Set the Unit's Web Interface Password..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
		
			public void actionPerformed(ActionEvent ev)
			{
				UnitWebPasswordDialog d = new UnitWebPasswordDialog(mainFrame);
				String username = d.getUsername();
				String password = d.getPassword();
				// Cancel is detected from a null username only. The password is passed along with
				// the username.
				if(username == null) {
					// User canceled, just don't do anything
				}
				else {
					CmsUnitManagementPane p = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					p.setWebPassword(username, password);
				}
			}
		});
		
		menuItem = new JMenuItem(TR.get("Set the Unit's NTCIP/UTMC Password..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
		
			public void actionPerformed(ActionEvent ev)
			{
				NtcipPasswordDialog d = new NtcipPasswordDialog(mainFrame);
				String password = d.getPassword();
				if(password == null) {
					// User canceled, just don't do anything
				}
				else {
					CmsUnitManagementPane p = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					p.setNtcipCommunityString(password);
				}
			}
		});
		
		menuItem = menuItemDialASign = new JMenuItem(TR.get("Manage Touch-Tone Control..."));
		menu.add(menuItem);
		cmsMenuItems.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane p = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				// The board number is requested before the dialog opens.
				p.requestConfigurationVariable("Message Board Number");
				new DialASignDialog(frame).manage(p);
			}
		});
		
		// These development items exist only when App.hasThePower is set.
		if(App.hasThePower) {
			menu.addSeparator();
			
			submenu = new JMenu(TR.get("I have the power!!!"));
			submenu.getAccessibleContext().setAccessibleDescription(TR.get("Development options"));
			cmsMenuItems.add(submenu);
			menu.add(submenu);
			
			menuItem = new JMenuItem(TR.get("Get a Configuration Variable..."), KeyEvent.VK_C);
			submenu.add(menuItem);
			menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.ALT_MASK));
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the name of the configuration variable."), preferences.get("Last Manual Config Variable User Requested", ""));
						if(setting != null) {
							preferences.put("Last Manual Config Variable User Requested", setting);

							// The print callback is queued under the variable's name before the
							// request goes out, so it is already waiting when the value comes
							// back.
							cms.configurationVariableQueue.queueAction(setting, new AugmentedRunnable() {
								public void run(Object arg) {
									System.out.println(setting + ": " + arg);
								}
							});

							cms.requestConfigurationVariable(setting);
						}
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Set a Configuration Variable..."));
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						String setting = JOptionPane.showInputDialog(frame, TR.get("Please input the config/value pair in the form NAME::VALUE (spaces are fine)"));
						if(setting != null) {
							// Splits on "::", so "Name::Value" sends name "Name" with value
							// "Value".
							String[] nv = setting.split("::");
							cms.sendConfigurationVariable(nv[0], nv[1]);
						}
					}
					else {
						JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Send a Command..."));
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						String command = JOptionPane.showInputDialog(frame, TR.get("Please input the command/parameter pair in the form NAME:::::VALUE (spaces are fine)"), preferences.get("Last Manual Command User Sent", ""));
						if(command != null) {
							preferences.put("Last Manual Command User Sent", command);
							try {
								// Without ":::::" the whole text is the command and the parameter
								// is empty. "cmd:::::arg" sends "cmd" with "arg".
								if(command.indexOf(":::::") == -1) {
									cms.sendCommand(command, "");
								}
								else {
									String[] nv = command.split(":::::");
									cms.sendCommand(nv[0], nv[1]);
								}
							}
							catch(IOException ex) {ex.printStackTrace();}
						}
					}
					else {
						JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch the tcpmux debug file."));
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Fetch a File..."));
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						String filename = JOptionPane.showInputDialog(
								frame, 
								TR.get("Please input a full filename to retrieve"), 
								preferences.get("Default File Download File", ""));
						
						if(filename != null) {
							// The name is remembered in preferences and offered again as the
							// default next time.
							preferences.put("Default File Download File", filename);
							cms.fetchFile(filename);
						}
					}
					else {
						JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Upload a File..."));
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						// The chooser is created once and reused, so it opens in the directory
						// used last time.
						if(uploadFileChooser == null) {
							uploadFileChooser = new JFileChooser();
							uploadFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
							uploadFileChooser.setMultiSelectionEnabled(false);
						}
						int ret = uploadFileChooser.showOpenDialog(frame);
						if(ret == JFileChooser.APPROVE_OPTION) {
							File f = uploadFileChooser.getSelectedFile();
							String filename = JOptionPane.showInputDialog(
									frame, 
									TR.get("Please input a full filename to upload"), 
									"/"+f.getName());
							
							if(filename != null) {
								cms.putFile(filename, f);
							}
						}
					}
					else {
						JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to upload a file."));
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Set a file executable..."));
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						String filename = JOptionPane.showInputDialog(
								frame, 
								TR.get("Please input a full filename to retrieve"));
						
						if(filename != null) {
							cms.setFileExecutable(filename);
						}
					}
					else {
						JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to fetch a file."));
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Delete a File..."));
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						String filename = JOptionPane.showInputDialog(
								frame, 
								TR.get("Please input a full filename to retrieve"));
						
						if(filename != null) {
							cms.deleteFile(filename);
						}
					}
					else {
						JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to delete file."));
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Get a file MD5..."));
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						String filename = JOptionPane.showInputDialog(
								frame, 
								TR.get("Please input a fully qualified filename to md5:"));
						
						if(filename != null) {
							cms.getFileMD5(filename);
						}
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Get a directory listing..."));
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						String filename = JOptionPane.showInputDialog(
								frame, 
								TR.get("Please input a fully qualified directory to list:"));
						
						if(filename != null) {
							cms.getDirectoryList(filename);
						}
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Apply Upgrade..."));
			cmsMenuItems.add(menuItem);
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						JFileChooser chooser = new JFileChooser();
						chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Upgrades"), new String[] {"stu"}));
						chooser.setCurrentDirectory(new File(preferences.get("Upgrade Directory", ".")));
						int ret = chooser.showOpenDialog(frame);
						if(ret == JFileChooser.APPROVE_OPTION) {
							// The directory is remembered so the next upgrade chooser opens there.
							preferences.put("Upgrade Directory", chooser.getCurrentDirectory().getAbsolutePath());
							
							cms.upgrade(chooser.getSelectedFile());
						}
					}
				}
			});

			menuItem = new JMenuItem(TR.get("Fetch Debug Log"));
			cmsMenuItems.add(menuItem);
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						
						String setting = JOptionPane.showInputDialog(frame, TR.get("Which log tags do you want to filter:"), lastLogTagUserRequested);
						
						// Whatever was entered is kept, whether or not the user cancelled, and
						// offered next time. The filter is split on commas, so "a,b" requests two
						// tags.
						lastLogTagUserRequested = setting;

						if(setting != null) {
							
							cms.fetchDebugLog(0L, setting.split(","), Log.ANY);
						}
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Fetch Forensic Log"));
			cmsMenuItems.add(menuItem);
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						String limit = JOptionPane.showInputDialog(frame, TR.get("Enter a limit on the number of logs to retrieve:"), lastForensicLogLimitUserRequested);
						
						lastForensicLogLimitUserRequested = limit;

						if(limit != null) {
							// An empty limit sends 0, as does the stored default "0". Other text
							// is parsed as an integer.
							if(limit.length() > 0) {
								cms.fetchForensicLog(Integer.parseInt(limit));
							}
							else {
								cms.fetchForensicLog(0);
							}
						}
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Fetch PFD Report"));
			cmsMenuItems.add(menuItem);
			submenu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						try {
							// The callback receives the fetched file packet. The visualizer gets
							// board and module dimensions; for example a board 96 wide with 4
							// modules per row gives modules 24 wide.
							cms.fetchFile("/var/log/pfd_history.dat", new AugmentedRunnable() {
								public void run(Object arg) {
									InfoFileManagementPacket p = (InfoFileManagementPacket) arg;
									byte[] data = p.getData();
									final PixelFailureVisualizer v = new PixelFailureVisualizer(frame, cms.boardWidth, cms.boardHeight, cms.boardWidth / cms.modulesPerRow, cms.boardHeight / cms.rowCount, data);
									v.show(cms);
								}
							});
						}
						catch(Exception ex) {
							Log.warn(LOG_ID, ex);
						}
					}
				}
			});
		}
		
		menu.addSeparator();
		
		menuItem = new JMenuItem(TR.get("Check for Updates"));
		cmsMenuItems.add(menuItem);
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
				if(cms != null) {
					// Passing true asks the unit pane to report its result even when there is
					// nothing to upgrade.
					cms.checkForUpgrade(true);
				}
			}
		});
		
		// Provisioning and add-on keyboard items exist only under the brand flag.
		if(SolartechVsAgile.solartech) {
			menu.addSeparator();
			menuItem = new JMenuItem(TR.get("Provision Unit..."));
			cmsMenuItems.add(menuItem);
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						cms.launchProvisionDialog();
					}
				}
			});
			
			menuItem = new JMenuItem(TR.get("Install Add-On Keyboard..."));
			cmsMenuItems.add(menuItem);
			menu.add(menuItem);
			menuItem.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent ev)
				{
					final CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						JFileChooser chooser = new JFileChooser();
						chooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Add-On Keyboard"), new String[] {"kbd"}));
						chooser.setCurrentDirectory(new File(preferences.get("Keyboard Add-On Directory", ".")));
						int ret = chooser.showOpenDialog(frame);
						if(ret == JFileChooser.APPROVE_OPTION) {
							preferences.put("Keyboard Add-On Directory", chooser.getCurrentDirectory().getAbsolutePath());
							
							cms.installKeyboard(chooser.getSelectedFile());
						}
					}
				}
			});
		}
		
		menu.addSeparator();
		
		menuItem = new JMenuItem(TR.get("Disconnect"));
		cmsMenuItems.add(menuItem);
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				((CmsUnitManagementPane) mainTabs.getSelectedComponent()).disconnect();
			}
		});
		
		menuItem = new JMenuItem(TR.get("Close"));
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				// Close disconnects, then removes the tab through removeUnit. Disconnect above
				// leaves the tab open.
				removeUnit((CmsUnitManagementPane) mainTabs.getSelectedComponent());
			}
		});
		
		menu.addSeparator();
		
		menuItem = new JMenuItem(TR.get("Reboot Unit"));
		menu.add(menuItem);
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				int ret = JOptionPane.showConfirmDialog(frame, TR.get("Are you sure that you want to reboot the unit?"), TR.get("Confirm Reboot"), JOptionPane.YES_NO_OPTION);
				// OK_OPTION has the same value as YES_OPTION, so this checks for a Yes answer.
				if(ret == JOptionPane.OK_OPTION) {
					CmsUnitManagementPane cms = (CmsUnitManagementPane) mainTabs.getSelectedComponent();
					if(cms != null) {
						cms.rebootUnit();
					}
					else {
						JOptionPane.showMessageDialog(frame, TR.get("A unit must be active in order to reboot it."));
					}
				}
			}
		});
		
		// The glue pushes Help and the Exit button to the right end of the bar.
		menuBar.add(Box.createHorizontalGlue());
		
		menu = new JMenu(TR.get("Help"));
		menu.getAccessibleContext().setAccessibleDescription(TR.get("Get Help."));
		menuBar.add(menu);
		
		menuItem = new JMenuItem(TR.get("About..."));
        menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				JOptionPane.showMessageDialog(mainFrame, "<html>" + APP_NAME + TR.get(" version") + VERSION + "<br>(Java version " + System.getProperty("java.version") + ")</html>", 
						TR.get("About ") + APP_NAME, JOptionPane.INFORMATION_MESSAGE);
			}
		});
		menu.add(menuItem);

		JButton exitBtn = new JButton(TR.get("Exit"));
		menuBar.add(exitBtn);
		exitBtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Exits at once, without disconnecting open units.
				System.exit(0);
			}
			
		});

		if(COMMAND_CENTER)
		{
			setSolarNetMenuBasedOnAccount();
		}
		
		return menuBar;
	}

	private void setSolarNetMenuBasedOnAccount() {
	}
	
	public void setInterfaceLanguage(String language) {
		try {
			// Only writes the language file that main reads on the next start. The message is
			// requested in the chosen language, and a write failure is reported.
			FileUtils.writeFile("interface_language.cfg", language);
			alert(TR.get("You must restart the application in order for this change to take effect", language));
		}
		catch(Exception ex) {
			alert(TR.get("Unable to set the application language:", language) + " " + ex);
		}
	}
	
	public JComponent createComponents()
	{
		// Must run after createMenuBar, because adding the first tab selects it and fires
		// stateChanged, which uses cmsUnitMenu.
		mainPane                              = mainTabs = new JTabbedPane();
		
		mainPane.setPreferredSize(new Dimension(790, 580));
		
		// Add a listener that listens to tab selection changes.
		mainTabs.addChangeListener(this);
		
		// Add keystrokes for selecting tabs
		for(int i = 0; i < 10; ++i) {
			mainTabs.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("alt " + i), "Tab " + i);
			// Alt+1 through Alt+9 select tabs 0 through 8, and Alt+0 selects tab 9.
			// TabChangeAction ignores indexes past the last tab.
			mainTabs.getActionMap().put("Tab " + i, new TabChangeAction(i > 0 ? i-1 : 9));
		}
		
		if(COMMAND_CENTER) {
			mainTabs.add(TR.get("Units"), powerManagementPane = new PowerUnitManagementPage(this, solarnetLibrarianProtocol, displayFontManager));		
			mapPage = new MapPage(this, solarnetLibrarianProtocol, displayFontManager);
			mainTabs.add(TR.get("Map"), mapPage);
			// The Accounts and Organizations tabs, and the handlers that feed them, exist only for
			// accounts with the matching permission.
			if(solarnetAccount.canCreateAccounts) {
				accountsPage = new AccountManagementPage(this);
				mainTabs.add(TR.get("Accounts"), accountsPage);
			}
			if(solarnetAccount.canCreateOrganizations) {
				organizationsPage = new OrganizationManagementPage(this);
				mainTabs.add(TR.get("Organizations"), organizationsPage);
			}
		}
		else {
			// If the unit management page fails to load, the error is logged and shown,
			// managementPane stays null, and the Messages tab is still added.
			try {
				mainTabs.add(CMS_NAME + " " + TR.get("Units"),    managementPane = new SignPanelManagementPage(this));
			}
			catch(Exception ex) {
				Log.error(LOG_ID, ex);
				alert(TR.get("Unable to load unit management pane:") + " " + ex);
			}
			mainTabs.add(TR.get("Messages"), libraryPane              = new MessageManagementPage(this));
			libraryPane.setOperatingEnvironment(this);
		}
		
		return mainPane;
	}
	
	/**
	 * Selects a fixed tab index, and does nothing when that many tabs do not exist.
	 */
	private class TabChangeAction extends AbstractAction
	{
		private static final long serialVersionUID = 1L;
		
		final int target;
		
		public TabChangeAction(int t) {
			target = t;
		}
		
		public void actionPerformed(ActionEvent ev)
		{
			if(target < mainTabs.getTabCount()) {
				mainTabs.setSelectedIndex(target);
			}
		}
	}
	
	/**
	 * synchronized so the lookup in openCmsUnits and the later add happen together for each
	 * caller. An already open unit is only selected, never given a second tab.
	 */
	@Override
	public synchronized void manageCmsUnit(UnitData cmsData, boolean switchTo) {
		int index = openCmsUnits.indexOf(cmsData);
		if(index == -1) {
			// Units on private or loopback addresses stay connected; all others may be disconnected
			String addr = cmsData.connectionAddress;
			boolean disconnect = true;
			if(addr.regionMatches(0, "10.", 0, 3)        ||
			   addr.regionMatches(0, "127.", 0, 4)       ||
			   addr.regionMatches(0, "192.168.", 0, 8)   ||
			   addr.regionMatches(0, "172.29.", 0, 7)) {
				disconnect = false;
			}
			
			String id = cmsData.id;
			CmsUnitManagementPane p;
			mainTabs.addTab(id, p = new CmsUnitManagementPane(this, cmsData, commPort, commSpeed, disconnect));
			
			try {
				// Looked up through reflection so a missing setTabComponentAt does not stop the
				// tab from opening. The tab is found by its title, the unit id.
				Method setTabComponentAt = mainTabs.getClass().getMethod("setTabComponentAt", int.class, Component.class);
				setTabComponentAt.invoke(mainTabs, new Integer(mainTabs.indexOfTab(id)), new CloseableTabLabel(mainTabs, p));
			}
			catch(Exception e) {
				// setTabComponentAt may be unavailable; keep the plain tab title
			}
			
			// Added after the tab is created, so list order follows tab order, which the index
			// arithmetic below depends on.
			openCmsUnits.add(cmsData);
			
			if(switchTo) {
				cmsUnitMenu.setEnabled(true);
				mainTabs.setSelectedIndex(mainTabs.getTabCount() - 1);
				p.activeTab();
			}
		}
		else {
			if(switchTo) {
				// Unit tabs follow the fixed tabs, in the order the units were opened
				mainTabs.setSelectedIndex(mainTabs.getTabCount() - openCmsUnits.size() + index);
			}
		}
	}
	
	public void removeUnit(CmsUnitManagementPane p) {
		// Disconnects and finishes the pane before its tab and list entry are removed. The first
		// tab is then selected, and the unit's librarian, media fetcher and library entries are
		// dropped by unit name.
		p.disconnect();
		p.finish();
		mainTabs.remove(p);
		openCmsUnits.remove(p.unitData);
		mainTabs.setSelectedIndex(0);
		SequenceChooser.unsetLibrarian(p.unitName);
		SequenceChooser.unsetMediaFetcher(p.unitName);
		if(libraryPane != null) {
			libraryPane.removeUnit(p.unitName);
		}
	}
	
	/**
	 * The outer index is the major version minus one. Each inner array holds mirror URLs tried in
	 * order. If building them fails, both stay empty arrays.
	 */
	private static final URL[][] TRAFIX_UPDATE_URLS;
	private static final URL[][] AGILITY_UPDATE_URLS;
	static {
		URL[][] trafixUrls = new URL[0][];
		URL[][] agilityUrls = new URL[0][];
		try {
			trafixUrls = new URL[][] {{
					new URL("http://update.vendor.example/auto_update/trafix-map-1.2.txt"),
					new URL("http://www.vendor.example/auto_update/trafix-map-1.2.txt")
				},{
					new URL("http://update.vendor.example/auto_update/trafix-map-2.2.txt"),
					new URL("http://www.vendor.example/auto_update/trafix-map-2.2.txt")
				}};
			agilityUrls = new URL[][] {{
					new URL("http://update.vendor.example/auto_update/agility-map-1.2.txt"),
					new URL("http://www.vendor.example/auto_update/agility-map-1.2.txt")
				},{
					new URL("http://update.vendor.example/auto_update/agility-map-2.2.txt"),
					new URL("http://www.vendor.example/auto_update/agility-map-2.2.txt")
				}};
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		TRAFIX_UPDATE_URLS = trafixUrls;
		AGILITY_UPDATE_URLS = agilityUrls;
	}
	

	private static final URL[] CC_3000_UPDATE_URLS;
	private static final URL[] AGILITY_3000_UPDATE_URLS;
	static {
		URL[] cc3000Urls = new URL[0];
		URL[] agility3000Urls = new URL[0];
		try {
			cc3000Urls    = new URL[] {                     
					new URL("http://update.vendor.example/auto_update/cc3000.txt"),                     
					new URL("http://www.vendor.example/auto_update/cc3000.txt")
				};
			agility3000Urls = new URL[] {                     
					new URL("http://update.vendor.example/auto_update/agility3000.txt"),                     
					new URL("http://www.vendor.example/auto_update/agility3000.txt")
				};
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		CC_3000_UPDATE_URLS = cc3000Urls;
		AGILITY_3000_UPDATE_URLS = agility3000Urls;
	}
	
	/**
	 * Holds the last map and fetch time for each major version. The cached content is returned
	 * when the server answers Not Modified or every mirror fails, and it is an empty array until
	 * the first successful fetch.
	 */
	private String[][] upgrade_map_content = {{}, {}};
	private long[] upgrade_map_fetch_date  = new long[2];
	/**
	 * majorVersion must be 1 or 2. Mirrors are tried in turn: sending If-Modified-Since after a
	 * previous fetch lets the server answer Not Modified, which keeps the cache; a 200 response
	 * replaces it and stops the loop. Unknown hosts and other I/O errors move on to the next
	 * mirror.
	 */
	public final String[] fetchUpgradeMap(int majorVersion)
	{
		URL[] urls = SolartechVsAgile.solartech ? TRAFIX_UPDATE_URLS[majorVersion-1] : AGILITY_UPDATE_URLS[majorVersion-1];
		for(URL url: urls) {
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if(upgrade_map_fetch_date[majorVersion-1] > 0)
					conn.setIfModifiedSince(upgrade_map_fetch_date[majorVersion-1]);
				conn.connect();
				int response = conn.getResponseCode();
				if(response == HttpURLConnection.HTTP_OK) {
					Object content = conn.getContent();
					if(content instanceof InputStream) {
						upgrade_map_content[majorVersion-1] = FileUtils.slurp((InputStream)content).split("\n");
						upgrade_map_fetch_date[majorVersion-1] = System.currentTimeMillis();
						break;
					}
				}
				else if(response == HttpURLConnection.HTTP_NOT_MODIFIED) {
					break;
				}
				// Reached only when the response was neither a usable 200 nor Not Modified, before
				// the next mirror is tried.
				conn.disconnect();
			}
			catch(UnknownHostException ex) {
				// Try the next server
			}
			catch(FileNotFoundException ex) {
				ex.printStackTrace();
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		return upgrade_map_content[majorVersion-1];
	}

	private long cc3000_update_info_fetch_date = 0;
	private String latestCC3000Version         = "";
	private String latestCC3000UpdateURL       = "";
	/**
	 * Expects a version and a download URL separated by a tab. It uses the same mirror and
	 * If-Modified-Since logic as fetchUpgradeMap, and returns the last known pair, which is two
	 * empty strings if nothing was ever fetched.
	 */
	public final String[] fetchCC3000UpgradeMap()
	{
		URL[] urls = SolartechVsAgile.solartech ? CC_3000_UPDATE_URLS : AGILITY_3000_UPDATE_URLS;
		for(URL url: urls) {
			try {
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				if(cc3000_update_info_fetch_date > 0)
					conn.setIfModifiedSince(cc3000_update_info_fetch_date);
				conn.connect();
				int response = conn.getResponseCode();
				if(response == HttpURLConnection.HTTP_OK) {
					Object content = conn.getContent();
					if(content instanceof InputStream) {
						String[] parts = FileUtils.slurp((InputStream)content).split("\t");
						latestCC3000Version = parts[0].trim();
						latestCC3000UpdateURL = parts[1].trim();
						cc3000_update_info_fetch_date = System.currentTimeMillis();
						break;
					}
				}
				else if(response == HttpURLConnection.HTTP_NOT_MODIFIED) {
					break;
				}
				conn.disconnect();
			}
			catch(UnknownHostException ex) {
				// Try the next server
			}
			catch(FileNotFoundException ex) {
				ex.printStackTrace();
			}
			catch(IOException ex) {
				ex.printStackTrace();
			}
		}
		return new String[] {latestCC3000Version, latestCC3000UpdateURL};
	}
	/**
	 * Returns early when the user has turned off update prompts. The first check that cannot reach
	 * the server offers that opt-out. Otherwise the server version is compared with VERSION, the
	 * user is asked, and the jar is downloaded next to the running code. The new jar is recorded
	 * in preferences for main to launch at the next start.
	 */
	private void checkForCC3000Updates(boolean notifyIfNone) {
		try {
			// If the user asked never to be prompted about updates, don't ask.
			if(preferences.getBoolean("neverask.cc3000::::cc3000", false)) {
				return;
			}
			
			String[] vinfo = fetchCC3000UpgradeMap();
			String newVersion = vinfo[0];
			String update_url = vinfo[1];
			if(newVersion == null || "".equals(newVersion)) {
				// We couldn't get updates
				String[] options = {TR.get("OK"), TR.get("Don't try to auto-update again")};
				int choice = JOptionPane.showOptionDialog(frame, 
						TR.get("Unable to fetch update information. Either the server is down, or this machine's network connection is not working properly."), 
						TR.get("Unable to Fetch Update Information"), 
						JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
				// With two options, choice 0 ("OK") equals OK_OPTION and choice 1 equals
				// NO_OPTION, which stores the global opt-out. Closing the dialog returns -1,
				// CLOSED_OPTION.
				if(choice == JOptionPane.OK_OPTION || choice == JOptionPane.CLOSED_OPTION) return;
				if(choice == JOptionPane.NO_OPTION) {
					preferences.putBoolean("neverask.cc3000::::cc3000", true);
					return;
				}
			}
			
			if(VERSION.equals(newVersion)) {
				if(notifyIfNone) {
					info(APP_NAME + " " + TR.get("is up to date."));
				}
				return;
			}
			
			// If the user has already seen this version and decided to ignore it, go ahead and reuse the decision.  Unless the user manually checked for the latest update.
			if(!notifyIfNone && preferences.getBoolean("neverask.cc3000::::" + newVersion, false)) {
				return;
			}
			
			// Get the user's permission to apply the update (also provide the choice to never be asked about this version again)
			String[] options = {TR.get("Upgrade"), TR.get("Don't upgrade"), TR.get("Don't ask again")};
			int choice = JOptionPane.showOptionDialog(frame, 
					(SolartechVsAgile.solartech ? TR.get("Update to Control Center 3000 version") : TR.get("Update to Agility 3000 version")) + " " + newVersion + " " + TR.get("was found."), 
					TR.get("Apply Update"), 
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			
			// If the user declined, stop; remember "don't ask again" for automatic checks.
			if(choice == JOptionPane.NO_OPTION || choice == JOptionPane.CLOSED_OPTION) return;
			if(choice == JOptionPane.CANCEL_OPTION) {
				preferences.putBoolean("neverask.cc3000::::" + newVersion, true);
				return;
			}
			
			URL url = new URL(update_url);

			// Create a file for the downloaded jar.
			File temp_file = SolartechVsAgile.solartech ? new File(applicationCodeLocation + File.separator + "ControlCenter3000-" + newVersion + ".jar") : new File(applicationCodeLocation + File.separator + "Agility3000-" + newVersion + ".jar");  

			// Establish a connection to the given url.
			URLConnection connection = url.openConnection();
			connection.connect();

			// -1 when the server does not send a length. The loop below then reads until end of
			// stream instead of counting bytes.
			int length = connection.getContentLength();

			// Create a stream to write to the file
			OutputStream out = new FileOutputStream(temp_file);

			// Create a stream to read from the web
			ProgressMonitorInputStream in = new ProgressMonitorInputStream(frame, "Downloading update", (InputStream)connection.getContent());

			// Create a progress meter.
			ProgressMonitor monitor = in.getProgressMonitor();
			// The monitor's range is the expected byte count, and it appears only if the download
			// takes longer than 200 ms.
			monitor.setMinimum(1);
			monitor.setMaximum(length);
			monitor.setMillisToDecideToPopup(200);

			byte[] buffer = new byte[16384];

			int count = 0;

			// Read in the file
			while(length < 0 || count < length) {
				int bytes_read = in.read(buffer);

				if(bytes_read < 0) {
					if(length < 0) break;
					throw new IOException(TR.get("the connection closed before the download was complete."));
				}
				else {
					out.write(buffer, 0, bytes_read);
					count+= bytes_read;
				}
			}

			in.close();
			out.flush();
			out.close();

			
			// Remember the newer version and location in our Java Preferences
			String preference_version_id = SolartechVsAgile.solartech ? "Newest CC3000 " : "Newest A3000 ";
			// These keys use the same prefix main uses to find the jar. The stored path is
			// canonical, so the hand-off works from any working directory.
			preferences.put(preference_version_id+"Version", newVersion);
			preferences.put(preference_version_id+".jar", temp_file.getCanonicalPath());
			
			info(TR.get("Saved the new version of") + " " + APP_NAME + "\n" + TR.get("Please restart") + " " + APP_NAME);
		}
		catch(InterruptedIOException ex) {
			// User canceled, just quit.
		}
		catch(Exception ex) {
			alert(TR.get("Unable to retrieve upgrade:") + " " + ex);
		}
	}
	
	/**
	 * Replaces the file's contents and encodes the data in the platform's default charset.
	 */
	private void writeFile(String filename, String data)
		throws FileNotFoundException, IOException
	{
		FileOutputStream s;
		
		s = new FileOutputStream(filename);
		s.write(data.getBytes());
		s.close();
	}
	
	/**
	 * Returns null for an empty file and throws for a missing one. Callers treat both as "use the
	 * default".
	 */
	private String readFirstLine(String filename)
		throws IOException
	{
		BufferedReader r = new BufferedReader(new FileReader(filename));
		String         s = r.readLine();
		r.close();
		return s;
	}
	
	/**
	 * Returns every line without line terminators; an empty file gives an empty array.
	 */
	private String[] readLines(String filename)
		throws IOException
	{
		ArrayList<String> l = new ArrayList<>();
		BufferedReader    r = new BufferedReader(new FileReader(filename));
		String            s;
		
		while((s = r.readLine()) != null) {
			l.add(s);
		}
		
		r.close();
		
		return l.toArray(new String[l.size()]);
	}
	
	/**
	 * Each row becomes one stage in order. The seconds text is converted to milliseconds and
	 * rounded, so "1.5" gives 1500; unparsable text prints a trace and falls back to 2000 ms. The
	 * row's special effects combo supplies the transition code.
	 */
	public SequenceBuffer createSequenceBuffer()
	{
		SequenceBuffer seq = new SequenceBuffer();
		
		for(InputComponents cmp: messageComponents) {
			int displayTime = 2000;
			try {
				displayTime = (int) Math.round(1000.0 * Double.parseDouble(cmp.messageGroup.secondsInput.getText()));
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			String text = cmp.messageGroup.textInput.getText();
			seq.addStage(new Message(new StaticString(text), text, displayTime), displayTime, ((ComboBoxDataString)cmp.specialEffectsInput.getSelectedItem()).choice);
		}
		
		return seq;
	}
	
	public void enableSpecialEffects() {
		specialEffects = true;
	}
	
	public void disableSpecialEffects() {
		specialEffects = false;
	}
	
	/**
	 * The OperatingEnvironment methods below return fixed answers: no local server or source
	 * daemon, "localhost" as the remote host, line effects and shared connections allowed, and
	 * listener and data-source calls ignored.
	 */
	@Override
	public boolean useLocalServer() {
		return false;
	}
	
	@Override
	public SourceDaemon2 getLocalSourceDaemon() {
		return null;
	}
	
	@Override
	public String getRemoteHostName() {
		return "localhost";
	}

	/**
	 * Created in the constructor for localhost, before the OperatingEnvironment is given to any
	 * pane.
	 */
	private ConnectionManager connectionManager;
	@Override
	public ConnectionManager getConnectionManager() {
		return connectionManager;
	}

	@Override
	public boolean canDoLineEffects() {
		return true;
	}

	@Override
	public boolean useSharedConnection() {
		return true;
	}
	
	@Override
	public void addListener(EventsPacketHandler h) {
		// Nothing for us to do here
	}

	@Override
	public void removeListener(EventsPacketHandler h) {
		// Nothing for us to do here
	}
	
	@Override
	public void subscribeToDataSource(String sourceID[], String argument[])
	{
		// Nothing for us to do here
	}
	
	@Override
	public void unsubscribeToDataSource(String sourceID, String argument)
	{
		// Nothing for us to do here
	}
	
	HashMap<String, String> defaultConfigForMessageRendering;
	public SecureProtocol mainSolarnetConnection;
	public SolarNetControlProtocol solarnetControlProtocol;
	public MsgUserAccount solarnetAccount;
	@Override
	public String getConfiguration(String id) {
		// The default map is built on the first call and reused afterwards. An id it does not
		// contain yields "", never null.
		if(defaultConfigForMessageRendering == null) {
			defaultConfigForMessageRendering = new HashMap<String, String>();
			InformationDaemon.insertDefaultConfigurationValues(defaultConfigForMessageRendering);
		}
		
		String val = defaultConfigForMessageRendering.get(id);
		return val != null ? val : "";
	}

	final JComboBox createSpecialEffectsComboBox()
	{
		// Defaults to index 0, "No transition".
		return createSpecialEffectsComboBox(0);
	}
	
	final JComboBox createSpecialEffectsComboBox(int selectedIndex)
	{
			// Each item's choice number equals its position in the list, so the selected index and
			// the transition code sent by createSequenceBuffer agree.
			ComboBoxDataString[] strings = {
					new ComboBoxDataString(TR.get("No transition"),                    0),
					new ComboBoxDataString(TR.get("Short blank transition"),           1),
					new ComboBoxDataString(TR.get("Pixelated (morphing) transition"),  2),
					
					new ComboBoxDataString(TR.get("Right-moving shudder transition"),  3),
					new ComboBoxDataString(TR.get("Left-moving shudder transition"),   4),
					new ComboBoxDataString(TR.get("Top-to-bottom wipe transition"),    5),
					
					new ComboBoxDataString(TR.get("Bottom-to-top wipe transition"),    6),
					new ComboBoxDataString(TR.get("Inside-to-outside rectangular wipe transition"), 7),
					new ComboBoxDataString(TR.get("Outside-to-inside rectangular wipe transition"), 8),
					
					new ComboBoxDataString(TR.get("Left -> Right wipe transition"), 9),
					new ComboBoxDataString(TR.get("Right -> Left wipe transition"), 10),
					new ComboBoxDataString(TR.get("Top -> Bottom slide transition"), 11),
					
					new ComboBoxDataString(TR.get("Bottom -> Top slide transition"), 12),
					new ComboBoxDataString(TR.get("Left -> Right slide transition"), 13),
					new ComboBoxDataString(TR.get("Right -> Left slide transition"), 14)
			};
			JComboBox comboBox = new JComboBox(strings);
			comboBox.setSelectedIndex(selectedIndex);
			return comboBox;
	}
	
	/**
	 * Static so it can be called before the application object exists. It uses mainFrame as parent
	 * when available and otherwise shows a dialog with no parent.
	 */
	public static void alert(String text)
	{
		if(controlCenter != null) {
			JOptionPane.showMessageDialog(controlCenter.mainFrame, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
		else {
			JOptionPane.showMessageDialog(null, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
		}
	}
	
	public void info(String text)
	{
		// Unlike alert, this needs an instance and uses the information icon with a "Notification"
		// title.
		JOptionPane.showMessageDialog(mainFrame, text, TR.get("Notification"), JOptionPane.INFORMATION_MESSAGE);
	}

	public void requestSolarnetAccounts() {
		try {
			MsgGetUserList msg = new MsgGetUserList();
			// The reply arrives through the handler's userList callback, which forwards it to the
			// Accounts tab. Send failures are only printed.
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
        
	public void updateUsers(HashSet<MsgUserAccount> changed){
		try{
			// Sends one create-account message per changed account, then asks for the user list
			// again so the Accounts tab shows the server's result.
			for (MsgUserAccount msgUserAccount : changed) {
				System.out.println("updating user " + msgUserAccount.username );
				MsgCreateAccount msg = new MsgCreateAccount(msgUserAccount);
				solarnetControlProtocol.sendMessage(msg);
			}
			
			//get new list of users
			MsgGetUserList getUsers = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(getUsers);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
        
	public void requestSolarnetOrganizations() {
		try {
			MsgGetOrganizationList msg = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void updateOrganizations(HashSet<MsgOrganizationList.Organization> changed){
		try{
			MsgCreateOrganization msg = new MsgCreateOrganization();
			// Refills the same message object for each changed organization and sends it, then
			// asks for the organization list again so the Organizations tab updates.
			for (MsgOrganizationList.Organization o : changed) {
				msg.id = o.id;
				msg.name = o.name;
				msg.comment = o.comment;
				msg.enabled = o.enabled;
				
				solarnetControlProtocol.sendMessage(msg);
			}
			
			//get new list of organizations
			MsgGetOrganizationList getOrgs = new MsgGetOrganizationList();
			solarnetControlProtocol.sendMessage(getOrgs);
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
        
        /**
         * Set by switchOrganization and used by updateUnit; null until the first switch.
         */
        private String currentSolarNetOrganizationID;
	/**
	 * Switches the server's current organization, then asks for its units, users and library
	 * items. The unit reply reloads the units page through unitList, because unitsLoadedLock has
	 * already finished. The id is recorded on the singleton for later unit updates.
	 */
	public void switchOrganization(String id, String name) {
		try {
			MsgSetCurrentOrganization msg = new MsgSetCurrentOrganization();
			msg.organization = id;
			solarnetControlProtocol.sendMessage(msg);
			
			MsgGetUnitList getList = new MsgGetUnitList();
			solarnetControlProtocol.sendMessage(getList);

			MsgGetUserList getAccounts = new MsgGetUserList();
			solarnetControlProtocol.sendMessage(getAccounts);
			
			// Reload the message library for the new organization
			solarnetLibrarianProtocol.requestItemList();

			if(solarnetAccount.canCreateOrganizations) {
				frame.setTitle("Command Center [" + name + "]");
			}
                        controlCenter.currentSolarNetOrganizationID = id;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	public void updateUnit(UnitData ud) {
		try {
			// The message is built with the current organization id, which is null if no switch
			// has happened yet. The server's reply comes back through the createUnit callback.
			MsgCreateUnit msg = new MsgCreateUnit(currentSolarNetOrganizationID, ud);
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setNotifications(MsgSetNotifications msg) {
		try {
			// Forwards the message to the server as it is. Any received notification changes
			// arrive through the handler's setNotifications callback.
			solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	class MyCarrierControlPacketHandler extends CarrierControlPacketHandler {
	}
	
	/**
	 * Public names for the config files. The constructor and the menu handlers use the same
	 * strings as literals, so a rename must change both.
	 */
	public static final String COMM_PORT_CFG_FILE = "comm_port.cfg";
	public static final String COMM_SPEED_CFG_FILE = "comm_speed.cfg";
	public static final String LOCAL_BOARD_CFG_FILE = "local_board.cfg";
	
	/**
	 * The user preference node for this package. It holds login settings, update records,
	 * directories, the timeout and the UI choices used throughout this class.
	 */
	public static final Preferences preferences = Preferences.userNodeForPackage(ControlCenter.class);
	
	/**
	 * Finished by the first unit list from the server. createAndShowGUI waits on it before
	 * starting the units page, and unitList uses its state to tell the first list from later ones.
	 */
	public WaitLock unitsLoadedLock = new WaitLock();
	
	/**
	 * Set after each successful login and copied into every unit the server lists or creates.
	 */
	public ServerCredential serverCredential;
	public EmbededLibrarianProtocol solarnetLibrarianProtocol;
	public JMenu solarnetMenu;
	/**
	 * Pre-fills the forensic log prompt. The value is kept as text, and even a cancelled prompt
	 * replaces it.
	 */
	protected String lastForensicLogLimitUserRequested = "0";
	/**
	 * Static and replaced on each login attempt. The carrier protocol is started only after
	 * authentication succeeds.
	 */
	public static CarrierProtocol solarnetCarrierProtocol;
	public static CarrierControlProtocol carrierControlProtocol;
	/**
	 * Cleared by --temporary-login, which stops the login dialog and the login loop from writing
	 * the organization, username or password to preferences.
	 */
	private static boolean rememberLoginCredentials = true;
	/**
	 * Replaced in main by the saved preference, which defaults to true, before any window exists.
	 */
	public static boolean requireSelectionToAct = false;
}
