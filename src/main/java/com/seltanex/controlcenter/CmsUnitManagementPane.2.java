package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManager;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient {
    
    private TransparentLabel glassPane;

    private DisplayDriverProtocol displayDriver;
    private SecureProtocol secureProtocol;
    public LibrarianProtocol librarian;
    private SchedulerProtocol scheduler;
    private SourceProtocol sourceDaemon;
    private SourceProtocol oldSourceDaemon;
    private InfoProtocol infoDaemon;

    private DisplayFontManager fontManager;

    private String currentSequence = "";

    private BufferJPanel boardDisplayPanel = null;

    private BufferJPanel previewPanel = null;

    private SequenceRenderer sequenceRenderer = null;
    private SequenceRenderer previewRenderer = null;
    
    private Map<String,Sequence> activeLibrarySequences;
    
    private DataSourcesListModel dataSourcesListModel;

    private JLabel softwareVersionLabel;
    private JLabel uptimeLabel;
    private JLabel currentRuntimeLabel;
    private JLabel lifetimeRuntimeLabel;
    private JLabel defaultSequenceLabel;
    private JLabel runtimeLabel;
    private TransparentLabel reconnectLabel;
    private JLabel connectionStatusLabel;

    private Timer displayRefreshTimer;

    private volatile boolean allowMouseClicks = false;

    private String PROGRESS_INITIATING = TR.get("Receiving initial information...");

    final public UnitData unitData;
    private ConnectionManager connectionManager;
    private Object disconnectLock = new Object();

    private volatile boolean currentlyConnected = false;

    private volatile long linkQualitySequenceRequestTime = 0;

    final public String unitName;
    public int boardWidth;
    public int boardHeight;

    public  ControlCenter  controlCenter;

    private long lastMouseAction = 0;
    private volatile boolean noRecentMouseActivity = false;

    private volatile boolean userWantsToAbort = false;
    private volatile boolean userInputReceived = false;

    /**
     * Used to track skipped stats updates.
     */
    private int dataFetchSkipCount = -1;
    
    boolean settingRadarConfig = false;
    
    /**
     * Connection thread for one unit: each pass of the loop connects, requests the initial state,
     * then blocks until the link drops and tears down the display before trying again. Only
     * stopping running ends the loop.
     */
    private class ConnectionClass extends Thread 
    {
        private volatile boolean running = true;
        private ConnectionTimer connectionTimer;
        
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
                        else if(unitData.systemUnit)
                        {
                            // System units never try alternative connection types.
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

                    // Only a failure on the first attempt asks the user. Later failures just log
                    // and retry after the disconnect wait.
                    if(firstTime)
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
                    // Cleared so that the next session does not take the old sequence name as
                    // already shown.
                    currentSequence = "";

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

                    // The unit menu is disabled only when this pane is the one being shown.
                    if(controlCenter.getCurrentPane() == CmsUnitManagementPane.this)
                        controlCenter.enableCmsUnitMenu(false);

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
    }
    
/* END inner class ConnectionClass */

}
