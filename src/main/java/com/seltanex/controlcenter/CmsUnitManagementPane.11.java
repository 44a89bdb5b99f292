package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient  {

    private DisplayDriverProtocol displayDriver;
    public LibrarianProtocol librarian;
    private SchedulerProtocol scheduler;
    private InfoProtocol infoDaemon;

    private DisplayFontManager fontManager;

    private String currentSequence = "";
    private Sequence currentMessage = null;
    private BufferJPanel boardDisplayPanel = null;
    private BufferJPanel previewPanel = null;
    private SequenceRenderer sequenceRenderer = null;
    private SequenceRenderer previewRenderer = null;

    private MonthCalendar  scheduleCalendar;

    private JLabel statusLabel;
    private JLabel sizeLabel;
    private JLabel nowPlayingLabel;

    private JButton clearOverrideButton;

    private String signStatusFlashingBeaconText = "";
    private String signStatusPixelFailureText = "";

    private volatile int    signStatusCode    = 0;
    private volatile String progressLabel     = null;
    private volatile int    progressValue     = -1;
    private          String PROGRESS_INITIATING = TR.get("Receiving initial information...");

    public final String unitName;
    public int boardWidth;
    public int boardHeight;

    private int hardwareFrameDelay;

    private String overrideMessage = "";
    public boolean ntcipActive = false;

    public int rowCount = 3;
    public int modulesPerRow = 8;

    public HashMap<String,String> configurationVariables = new HashMap<String,String>();

    public final SpecialEffects specialEffects = new SpecialEffects();

    private int resetProgress = 0;
    private volatile boolean resetSchedules = false;
    private volatile boolean resetSettings = false;

    public ControlCenter controlCenter;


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


    private static final Color AMBER = new Color(0xBF, 0xA9, 0x00);
    private static final Color GREEN = new Color(0, 0xA0, 0);
    private static final Color RED   = new Color(0xA0, 0, 0);

    ActionQueue schedulerInformationPacketQueue = new ActionQueue();
}
