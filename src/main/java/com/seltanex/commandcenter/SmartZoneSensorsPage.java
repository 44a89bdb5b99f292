/*
 * Shows the tab that lists sensor sources, one row per source, each with a name and icon, a small
 * graph of the last seven days and a button that opens the full history. sources() receives the
 * source list, sorts it by name and rebuilds the rows on the event thread, indexing them by id.
 * activeTab asks every row to requestData, which sends a history query. The replies come back
 * through sensorHistory, which routes each one by sensorID to its row's data method; that method
 * fills the graph and keeps the message for the history dialog. The toolbar button opens a single
 * shared configuration dialog, fed with the latest sources.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.SimpleGraph;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class SmartZoneSensorsPage extends JPanel implements ControlCenterTab {
    private static final long serialVersionUID = 1L;

    public static final String LOG_ID = "SmartZoneSensorsPage";

    JPanel toolbar;
    JPanel mainPane;

    SmartzoneSensorConfigurationDialog confDialog;
    JPanel listPanel;
    JScrollPane scrollPane;

    /**
     * Holds the last sources message. While it is null, activeTab sends no requests, and sources()
     * uses it to decide whether the rows need rebuilding.
     */
    private MsgItsDataSources itsSources = null;

    public SmartZoneSensorsPage() {
        createGUI();
    }

    private void createGUI() {
        setLayout(new BorderLayout());
        toolbar = new JPanel();
        add(toolbar, BorderLayout.NORTH);
        createToolbar(toolbar);

        mainPane = new JPanel();
        mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.PAGE_AXIS));
        add(mainPane, BorderLayout.CENTER);

        listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.PAGE_AXIS));

        scrollPane = new JScrollPane(listPanel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        // The oversized preferred size makes the scroll pane claim the page's space instead of
        // sizing itself to the list.
        scrollPane.setPreferredSize(new Dimension(50000, 50000));
        mainPane.add(scrollPane);
        mainPane.add(Box.createVerticalGlue());
    }

    private void createToolbar(JPanel c) {
        c.setLayout(new BoxLayout(c, BoxLayout.LINE_AXIS));

        JButton button;

        button = new JButton(TR.get("Configure Sensors"));
        c.add(button);
        button.addActionListener(this::configureSensors);
    }

    public void configureSensors(ActionEvent ev) {
        // The configuration dialog is built on first use and reused afterwards; sources() also
        // keeps it updated once it exists.
        if (confDialog == null) {
            confDialog = new SmartzoneSensorConfigurationDialog();
        }

        confDialog.setSources(itsSources);
        confDialog.show();
    }

    @Override
    public void activeTab() {
        // No queries go out until a sources message has arrived, since the rows only exist after
        // sources() builds them.
        if (itsSources != null) {
            for (SensorComponent s : sensorComponents) {
                s.requestData();
            }
        }
    }

    @Override
    public void inactiveTab() {}

    public void sources(MsgItsDataSources msg) {
        if (msg.sources != null) {
            // Sorts the caller's array in place, ignoring case, so the rows appear alphabetically
            // and the element-wise comparison below sees both arrays in the same order.
            Arrays.sort(msg.sources, (MsgItsDataSources.ItsSource a, MsgItsDataSources.ItsSource b) -> a.name.compareToIgnoreCase(b.name));
        }

        if (confDialog != null) {
            confDialog.setSources(msg);
        }

        // Rebuilds only on the first message or when the sorted arrays differ element by element;
        // Arrays.equals also counts two null arrays as equal.
        if (itsSources == null || !Arrays.equals(itsSources.sources, msg.sources)) {
            // All Swing changes run on the event thread, which may differ from the thread that
            // delivered the message.
            SwingUtilities.invokeLater(() -> {
                listPanel.removeAll();

                // A null source array builds no rows.
                for (MsgItsDataSources.ItsSource s : msg.sources != null ? msg.sources : new MsgItsDataSources.ItsSource[0]) {
                    SensorComponent sensorComponent = new SensorComponent(s);
                    sensorComponents.add(sensorComponent);
                    // A later row with the same id replaces the earlier map entry, so history
                    // replies go to the newest row.
                    sensorComponentsById.put(s.id, sensorComponent);
                    listPanel.add(sensorComponent);
                }

                listPanel.revalidate();
                listPanel.repaint();
            });
        }

        // The message is stored even when nothing changed, so later comparisons and activeTab use
        // the latest one.
        itsSources = msg;
    }

    /**
     * activeTab walks this list to send queries, and sensorHistory uses the map to route each
     * reply to its row.
     */
    private final ArrayList<SensorComponent> sensorComponents = new ArrayList<>();
    private final HashMap<String, SensorComponent> sensorComponentsById = new HashMap<>();

    /**
     * One row of the list. A reply handled by data turns on the history button, and the button
     * opens a per-row dialog that uses the stored reply.
     */
    public class SensorComponent extends JComponent implements ComponentListener {
        private static final long serialVersionUID = 1L;
        MsgItsDataSources.ItsSource source;
        private JLabel sensorName;
        private SimpleGraph historicalChart;
        private JButton historyButton;
        private SmartZoneSensorHistoryDialog historyDialog;
        /**
         * The last history reply. launchHistoryDialog reads it, and the button that calls that
         * method is only made visible after a reply with values has been stored here.
         */
        private MsgSensorHistory sensorHistoryMessage;

        public SensorComponent(MsgItsDataSources.ItsSource s) {
            source = s;

            Log.info(LOG_ID, "Creating component for %s", s);
            // The null layout is replaced by a BoxLayout in createComponents, but doLayout is
            // overridden, so children are placed by layoutComponents.
            setLayout(null);
            createComponents();
            
            // All three sizes share a height of 64, so listPanel's BoxLayout stacks the rows at a
            // fixed height while stretching their width up to 10000.
            setMinimumSize(new Dimension(600, 64));
            setPreferredSize(new Dimension(800, 64));
            setMaximumSize(new Dimension(10000, 64));
        }

        public void requestData() {
            Log.info(LOG_ID, "%s requesting data", source.name);
            MsgSensorHistory msg = new MsgSensorHistory();
            msg.query = true;
            msg.sensorID = source.id;
            msg.endDate = System.currentTimeMillis();
            // The query window ends now and starts seven days earlier.
            msg.startDate = msg.endDate - 604800000L; // 7 days in milliseconds
            try {
                // A failed send is only logged; the row keeps whatever it showed before.
                CommandCenter.sendControlMessage(msg);
            }
            catch (Exception | Error ex) {
                Log.error(LOG_ID, ex);
            }
        }

        private void createComponents() {
            setBorder(BorderFactory.createLineBorder(Color.WHITE));
            setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

            sensorName = new JLabel(source.name, SmartZoneIcons.getSourceIcon(source.type), JLabel.LEADING);
            add(sensorName);

            historicalChart = new SimpleGraph("date", source.getUnits());
            add(historicalChart);
            historicalChart.setForeground(Color.BLACK);

            historyButton = new JButton(TR.get("Sensor Data"));
            add(historyButton);
            // The button stays hidden until data receives a non-empty history.
            historyButton.setVisible(false);
            historyButton.addActionListener(this::launchHistoryDialog);
        }

        @Override
        public void componentResized(ComponentEvent arg0) {
            layoutComponents();

        }

        @Override
        public void doLayout() {
            // Overriding doLayout replaces the layout manager's positioning with the manual
            // placement below on every layout pass.
            layoutComponents();
        }

        public void launchHistoryDialog(ActionEvent ev) {
            if (historyDialog == null) {
                // Each row builds its own history dialog, with the row's units, on the first click
                // and reuses it afterwards.
                historyDialog = new SmartZoneSensorHistoryDialog(source.getUnits());
            }

            historyDialog.setData(sensorHistoryMessage.dates, sensorHistoryMessage.values);
        }

        /**
         * Places the name, graph and button left to right at a fixed top padding. For example,
         * with width 800, a 1-pixel border and a 150-wide label: the name goes at x 11 and the
         * graph at 193, with width min(300, 800-193-20-1) = 300 and height 64-1-32-1 = 30; the
         * button then goes at 509.
         */
        private void layoutComponents() {
            int width = getWidth();
            int height = getHeight();
            Insets i = getInsets();

            int h_padding = 10;
            int v_padding = 16;
            int second_line = 46;
            int x_pos = i.left + h_padding;
            boolean needAdjustment = (width < 1200);
            double widthAdjustment = width / 1200.0;
            Dimension d = sensorName.getPreferredSize();
            sensorName.setBounds(x_pos, i.top + v_padding, d.width, d.height);
            x_pos += d.width + 32;

            d = historicalChart.getPreferredSize();
            // The graph is capped at 300 pixels and shrinks on narrow rows so that 20 pixels plus
            // the right inset remain free.
            d.width = Math.min(300, width - x_pos - 20 - i.right);
            d.height = height - i.top - ((int) (2 * v_padding)) - i.bottom;
            historicalChart.setBounds(x_pos, i.top + v_padding, d.width, d.height);
            x_pos += d.width + 16;

            d = historyButton.getPreferredSize();
            historyButton.setBounds(x_pos, i.top + v_padding, d.width, d.height);
        }

        @Override
        public void componentHidden(ComponentEvent arg0) {}

        @Override
        public void componentMoved(ComponentEvent arg0) {}

        @Override
        public void componentShown(ComponentEvent arg0) {}

        public void data(MsgSensorHistory msg) {
            Log.info(LOG_ID, "%s got dataset %s", source.name, Arrays.toString(msg.values));
            // With an empty reply the button is hidden and the graph keeps its earlier data.
            if (msg.values.length > 0) {
                
                String[] x_values = new String[msg.dates.length];
                for (int i = 0; i < x_values.length; i++) {
                    // Same epoch-millisecond %tc labels as the history dialog uses.
                    x_values[i] = String.format("%tc", msg.dates[i]);
                }
                historicalChart.setXValues(x_values);
                
                historicalChart.setData(msg.values);

                // Only the button's visibility is changed on the event thread; the graph updates
                // happen on the calling thread.
                SwingUtilities.invokeLater(() -> historyButton.setVisible(true));
            }
            else {
                SwingUtilities.invokeLater(() -> historyButton.setVisible(false));
            }
            // The reply is stored even when empty.
            sensorHistoryMessage = msg;
        }
    }

    public void sensorHistory(MsgSensorHistory msg) {
        // Replies for ids with no row, such as before the first rebuild finishes, are logged with
        // the known ids and dropped.
        SensorComponent sensor = sensorComponentsById.get(msg.sensorID);
        if (sensor == null) {
            Log.error(LOG_ID, "Got sensor history for unknown sensr: %s (%s)", msg.sensorID, sensorComponentsById.keySet());
            return;
        }
        sensor.data(msg);
    }
}
