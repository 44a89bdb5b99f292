package com.seltanex.controlcenter;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoConfigurationPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * A pane for managing one text sign, built from a number of nested panels.
 */
public class CmsUnitManagementPane
	extends JLayeredPane
	implements	ActionListener,
				EventsPacketHandler,
				MediaFetcher,
				OperatingEnvironment,
				MouseListener,
				MouseMotionListener,
				NetworkConnectClient
{
	private DisplayDriverProtocol displayDriver;
	private SourceProtocol sourceDaemon;
	private InfoProtocol infoDaemon;
	
	private BufferJPanel boardDisplayPanel = null;
	private JLabel photoLabel, photoLimitLabel, uptimeLabel, currentRuntimeLabel, lifetimeRuntimeLabel, fpsLabel, temperatureLabel, compassLabel, gpsLabel;
	private String signStatusFlashingBeaconText = "";
	private String runtimeGraphLink = null;
	private volatile String progressLabel = null;
	private volatile int progressValue = -1;
	private boolean gpsLabelCanClick = false;
	private boolean runtimeLabelCanClick = false;
	
	private boolean canUpgradeFPGA = false;
	private boolean pixelFailureDataAvailable = false;
	
	private String PROGRESS_INITIATING = TR.get("Receiving initial information...");
	
	public MappedActionQueue configurationVariableQueue = new MappedActionQueue();
	public MappedActionQueue perpetualConfigurationVariableQueue = new MappedActionQueue(false);
	
	public final UnitData unitData;
	public String softwareVersion = "";
	public String provisionName = ""; // provisioning type followed by provisioning version
	private String provisionType = null;
	private String provisionVersion = null;
	public String intensityCurveName = "Solar Powered";
	public int[] intensityCurve = new int[] {11, 15, 16, 19, 25, 38, 61, 95, 140, 194, 256, 328, 411, 515, 656, 860};
	public boolean haveNtcip = false;
	public String ntcipControl = "";
	public boolean ntcipEnabled = false; // false only when NTCIP is disabled
	public boolean ntcipOn = false; // indicates whether NTCIP is ON or OFF
	public boolean ntcipActive = false; // true while the NTCIP interface status is "active"
	public boolean radarIsConfigurable = false;
	public String radarUnits = "";
	public String moduleType;
	public int rowCount = 3;
	public int modulesPerRow = 8;
	public HashMap<String, String> configurationVariables = new HashMap<String, String>();
	
	public final SpecialEffects specialEffects = new SpecialEffects();
	
	private int photocellReading = -1;
	HistoricalEmsDataCache historicalEmsDataCache;
	public volatile boolean emsDataAvailable = false;
	
	private boolean resetInProgress = false;
	private int resetProgress = 0;
	
	private HashMap<String,Integer> dataSourceSubscriptionIDs = new HashMap<String,Integer>();

	public ControlCenter controlCenter;

	boolean settingRadarConfig = false;

	// Notified whenever a configuration value arrives
	private final Object configWaitLock = new Object();
	
	/**
	 * Receives configuration values from the info daemon and routes each one by ID to label, menu
	 * and field updates; one packet may match several branches, and every packet ends by feeding
	 * the progress counter and both action queues.
	 */
	private class MyInfoPacketHandler extends InfoPacketHandler
	{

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
		 
	}

}
