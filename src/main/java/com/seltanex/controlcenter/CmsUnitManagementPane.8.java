package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.events.RadarSource;
import com.seltanex.gui.TR;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.Utilities;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient {
    private DisplayDriverProtocol displayDriver;
    private InfoProtocol          infoDaemon;

    private JLabel                voltageLabel;

    private volatile int          progressValue = -1;

    public MappedActionQueue      configurationVariableQueue = new MappedActionQueue();

    public MappedActionQueue      downloadedFiles = new MappedActionQueue();

    public ArrayList<Runnable>    fetchRadarQueue = new ArrayList<Runnable>();
    
    public final String           unitName;
    public String                 softwareVersion    = "";
    public String                 ntcipControl       = "";
    public String                 radarUnits = "";
    public String                 moduleType;

    public int                    rowCount           = 3;
    public int                    modulesPerRow      = 8;

    public HashMap<String, String> configurationVariables = new HashMap<String, String>();

    private int                   photocellReading       = -1;
    
    private volatile InfoEmsCurrentDataPacket currentEmsData = null;

    private volatile boolean          sendingFontListToUnit = false;

    private boolean                   resetInProgress          = false;
    private int                       resetProgress            = 0;

    private static final Color        AMBER            = new Color(0xbf, 0xa9, 0x00);
    private static final Color        GREEN            = new Color(0, 0xa0, 0);
    private static final Color        RED              = new Color(0xa0, 0, 0);

    private byte[][]                  radarFileData    = new byte[4][];
    private File                      radarSaveFile    = null;
    private String[]                  fetchedRadarFiles = null;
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
            double ba = currentEmsData.batteryAmps;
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
}
