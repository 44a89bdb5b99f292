package com.seltanex.controlcenter;
import com.seltanex.formats.STUPackage;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ProgressListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.Timer;

@SuppressWarnings("serial")
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient {

	
	//-----------------------------------------------------------------------------------------------------------------
	// Communication
	//-----------------------------------------------------------------------------------------------------------------		
	/** The object used to communicate with a secure server in order to authorize use of the client. */
	private SecureProtocol secureProtocol;
	/** The object used to communicate with the unit's librarian module. */
	public LibrarianProtocol librarian;
	/** The object used to communicate with the unit's info daemon. */
	private InfoProtocol infoDaemon;
	
	
	
	//-----------------------------------------------------------------------------------------------------------------
	// Data Models
	//-----------------------------------------------------------------------------------------------------------------	
	/** The active library entries. Used to determine resource counts when reseting the Message Library. */
	private DefaultListModel activeLibraryListModel;
	/** This is a list of quick picks. Used to determine resource counts when reseting the Message Library and Schedules. */
	private ArrayList<String> quickPicks = new ArrayList<String>();
	/** This is a list of time schedules. Used to determine resource counts when reseting the Message Library and Schedules. */
	private Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
	/** This is a list of data schedules. Used to determine resource counts when reseting the Message Library and Schedules. */
	private Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();
	/** Graphs the historical power/runtime info. */
	private HistoricalPowerGraphDialog historicalPowerGraphDialog;
	public MappedActionQueue configurationVariableQueue = new MappedActionQueue();
	public MappedActionQueue perpetualConfigurationVariableQueue = new MappedActionQueue(false);
	public MappedActionQueue downloadedFiles = new MappedActionQueue();
	public MappedActionQueue commandResultsQueue = new MappedActionQueue();
	public MappedActionQueue expectingFileSize = new MappedActionQueue();
	public String softwareVersion = "";
	public HashMap<String, String> configurationVariables = new HashMap<String, String>();
	private String unitSerialNumber = "";
	private String unitSecret = "";
	
	
	
	//-----------------------------------------------------------------------------------------------------------------
	// State of the operations in progress.
	//-----------------------------------------------------------------------------------------------------------------		
	HistoricalEmsDataCache historicalEmsDataCache;
	private boolean resetInProgress = false;
	private int resetProgress = 0;
	private volatile boolean resetSchedules = false;
	private volatile boolean resetMessageLibrary = false;
	private volatile boolean resetQuickPicks = false;
	private volatile int upgradeInfoProgress = 0;
	
	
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
		
		// The copy loop depends on a known length; a server that sends no length gives -1, so the
		// loop never runs and the file is left empty.
		int length = connection.getContentLength();
		OutputStream out = new FileOutputStream(temp_file);
		InputStream in = (InputStream) connection.getContent();
		
		byte[] buffer = new byte[16384];
		int count = 0;
		
		while (count < length) {
			int bytes_read = in.read(buffer);
			if (bytes_read < 0) {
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

					// Both values are cleared before the listeners go on and before the file is
					// named, so an old result cannot end the new run.
					infoDaemon.sendConfiguration("Provisioning Status", "");
					infoDaemon.sendConfiguration("Provisioning Result", "");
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
	
}
