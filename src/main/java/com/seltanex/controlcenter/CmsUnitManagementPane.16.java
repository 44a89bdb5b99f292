package com.seltanex.controlcenter;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManager;
import com.seltanex.net.ConnectionManagerConnection;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoDebugLogPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUnitConnected;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.AnnotationRequester;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.FileUtils;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.LineEffectsRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ScheduleRequester;
import com.seltanex.util.ScrollingTextRequester;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.TextRequester;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends JLayeredPane implements  ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient
{
    public LibrarianProtocol librarian;
    private SchedulerProtocol scheduler;
    private DisplayFontManager fontManager;

    private Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
    private Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();
    
    private DataSourcesListModel dataSourcesListModel;

    private JProgressBar progressBar;

    private HistoricalPowerGraphDialog historicalPowerGraphDialog;
    
    private volatile String progressLabel = null;
    private volatile int progressMax = -1;
    private volatile int progressValue = -1;
    
    public final UnitData unitData;

    private ConnectionManager connectionManager;
    private String connectionAddress;
    private Object disconnectLock = new Object();
    
    private int secondsToWaitBeforeReconnect = 0;

    public final String unitName;

    public int boardWidth;
    public int boardHeight;
    private int hardwareFrameDelay;

    private volatile InfoEmsCurrentDataPacket currentEmsData = null;

    HistoricalEmsDataCache historicalEmsDataCache;
    
    private boolean resetInProgress = false;
    private int resetProgress = 0;

    public ControlCenter controlCenter;
    private final String commPort;
    private final String commSpeed;

    private class MyInfoPacketHandler extends InfoPacketHandler
    {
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

    private class ControlHandler extends ControlPacketHandler
    {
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
    
    private class MySolarnetControlPacketHandler extends SolarNetControlPacketHandler
    {
        @Override
        public void connectedToUnit(MsgUnitConnected msg)
        {
        }
    }

    private final class Runner extends Thread
    {
        private LinkedList<Runnable> queue = new LinkedList<Runnable>();
        private boolean running;

        public void run()
        {
            while (running)
            {
                synchronized (this)
                {
                    while (running && queue.size() == 0)
                    {
                        try
                        {
                            wait();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                if (running)
                {
                    queue.removeFirst().run();
                }
            }
        }

        public void enqueue(Runnable r)
        {
            synchronized (this)
            {
                queue.add(r);
                notify();
            }
        }

        public void stopRunning()
        {
            synchronized (this)
            {
                running = false;
                notifyAll();
            }
        }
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
    
    private final static byte[] NULL_BYTE_ARRAY = new byte[0];
}
