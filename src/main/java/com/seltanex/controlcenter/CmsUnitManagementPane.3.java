package com.seltanex.controlcenter;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgSetCurrentUnit;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.Cursor;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient
{
    private JPanel mousePane;
    
    // Control Protocol.
    private ControlProtocol controlProtocol;
    private DisplayDriverProtocol displayDriver;
    private SecureProtocol secureProtocol;
    
    public LibrarianProtocol librarian;
    private SchedulerProtocol scheduler;
    private SourceProtocol sourceDaemon;
    private SourceProtocol oldSourceDaemon;
    private InfoProtocol infoDaemon;
    private SolarNetControlProtocol solarnetControlProtocol;
    
        
    // PacketHandlers
    private ControlPacketHandler controlPacketHandler = new ControlHandler();
    
    private TransparentLabel reconnectLabel;
    private JLabel encryptedStatusLabel;
    private volatile boolean allowMouseClicks = false;
    public final UnitData unitData;
    private ConnectionManager connectionManager;
    private String connectionAddress;

    private Object disconnectLock = new Object();
    private Object inactivityLock = new Object();
    private int secondsToWaitBeforeReconnect = 0;
    private volatile boolean currentlyConnected = false;

    public String softwareVersion = "";
    
    public boolean haveNtcip = false;
    public boolean ntcipEnabled = false;
    public boolean ntcipOn = false;

    public boolean radarIsConfigurable = false;
    public String radarUnits = "";
    public String moduleType;

    public HashMap<String,String> configurationVariables = new HashMap<String,String>();

    public volatile boolean emsDataAvailable = false;
    
    public ControlCenter controlCenter;

    private final String commPort;
    private final String commSpeed;
    private volatile boolean noRecentMouseActivity = false;
    
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler
    {
        @Override
        public void connectedToUnit(MsgUnitConnected msg)
        {
            
        }
    }
    
    private class ConnectionClass extends Thread
    {
        private volatile boolean running = true;
        private ConnectionTimer connectionTimer;

        byte[] comm_secret;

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
                    ControlCenter.SOLARNET_SERVERS[0], 5, null, true );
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

                // Wait out a delay for re-connection.
                for ( int i = secondsToWaitBeforeReconnect; i > 0; i-- )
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

}
