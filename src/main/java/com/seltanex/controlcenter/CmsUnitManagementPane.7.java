package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.net.ConnectionManager;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CmsUnitManagementPane
	extends JLayeredPane
	implements ActionListener, EventsPacketHandler, MediaFetcher,
		OperatingEnvironment, MouseListener, MouseMotionListener,
		NetworkConnectClient {

	private DisplayDriverProtocol displayDriver;
	private SecureProtocol secureProtocol;
	public LibrarianProtocol librarian = null;
	private SchedulerProtocol scheduler;
	private InfoProtocol infoDaemon;
	private DisplayFontManager fontManager;

	private SequenceRenderer sequenceRenderer = null;
	private SequenceRenderer previewRenderer = null;

	/// The time-based schedules.
	private Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();

	/// The data-based (Sometimes known as "Custom") schedules. The first entry
	/// is the set of dynamic schedules.
	private Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();

	private JLabel softwareVersionLabel;
	private JLabel refreshedLabel;
	private JLabel connectionStatusLabel;

	private Timer displayRefreshTimer;

	private volatile boolean allowMouseClicks = false;

	private volatile int progressValue = -1;

	private Runner runner = new Runner();

	private Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();

	/// The unit information blob.
	public final UnitData unitData;

	/// The object that manages all the networking logic.
	private ConnectionManager connectionManager;

	private Object inactivityLock = new Object();

	private int secondsToWaitBeforeReconnect = 0;

	/// True when the connection is currently open.
	private volatile boolean currentlyConnected = false;

	private volatile long linkQualitySequenceRequestTime = 0;

	public String softwareVersion = "";
	public String provisionName = "";

	private int photocellMin = -1;
	private int photocellMax = -1;

	public String radarUnits = "";
	public HashMap<String,String> configurationVariables = new HashMap<String,String>();

	HistoricalEmsDataCache historicalEmsDataCache;
	public volatile boolean emsDataAvailable = false;

	/// The MD5 of the font cache we are installing or have installed.
	private byte[] fontCacheDigest = null;

	public  ControlCenter controlCenter;

	// When set, the connection is dropped after a period without mouse activity.
	private final boolean useDisconnectTimer;

	// Time of the last mouse action, and how long (ms) without one before disconnecting.
	private long lastMouseAction = 0L;
	private volatile boolean noRecentMouseActivity = false;
	private long inactivityTime = 900000L;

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

	private int dataFetchSkipCount = -1;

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

			if(ret!=0) return;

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

	boolean settingRadarConfig = false;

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


}
