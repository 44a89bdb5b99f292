/*
 * Browses debug logs in a two-tab dialog: a time-filtered list of log descriptions and the text of
 * one chosen log. Changing the timeframe sends a MsgGetDebugLogs request with a window length.
 * Selecting a list entry sends one with that entry's logID. Both go out through
 * carrierControlProtocol. Replies arrive in handleLogs, which fills the text and/or the list and
 * makes the dialog visible, so the window shows up in response to a reply rather than a request.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgGetDebugLogs;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SolarNetDebugLogViewer implements ActionListener, ListSelectionListener
{
    JDialog dialog;
    private JComboBox<String> timeframeDropdown;
    private JTextArea logs;
    private JButton okButton;
    /**
     * Gives the days for each dropdown entry by index; it must keep the same five entries, in the
     * same order, as the dropdown labels.
     */
    private final static int[] timeframeMultiplier={1,3,7,14,30};
    private static final String LOG_ID="DEBUG_LOG_VIEW";
    CommandCenter controlCenter;
    private JTabbedPane tabs;
    private JList<MsgDebugLog.LogDescription> list;
    private DefaultListModel<MsgDebugLog.LogDescription> listModel;
    public SolarNetDebugLogViewer(CommandCenter cc) {
        controlCenter = cc;
        createGUI();
    }
    private void createGUI()
    {
        dialog = new JDialog((Dialog)null, "Debug Log Viewer");
        Box contentPane = Box.createVerticalBox();
        dialog.setContentPane(contentPane);
        tabs = new JTabbedPane();
        contentPane.add(tabs);

        JScrollPane sp;
        AbstractButton button;

        Box main_pane = Box.createVerticalBox();
        tabs.add(main_pane, "Log List");

        Container line = Box.createHorizontalBox();
        main_pane.add(line);
        line.add(Box.createHorizontalGlue());
        // Changing the selected entry fires actionPerformed, which asks for logs over the matching
        // window.
        timeframeDropdown = new JComboBox<>(new String[] { "Last 24 Hours", "Last 3 Days", "Last 7 Days", "Last 14 Days", "Last 30 Days" });
        timeframeDropdown.addActionListener(this);
        line.add(timeframeDropdown);

        listModel = new DefaultListModel<>();
        list = new JList<>(listModel);
        // Single selection means each request names exactly one log.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(this);
        sp = new JScrollPane(list);
        // The oversized preferred sizes make both scroll panes take all the space the dialog gives
        // them.
        sp.setPreferredSize(new Dimension(10000,10000));
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        main_pane.add(sp);

        logs = new JTextArea();
        logs.setEditable(false);
        logs.setLineWrap(true);
        logs.setWrapStyleWord(true);
        // The line border frames the text and the empty border keeps it off the frame, 4 pixels
        // above and below and 8 at the sides.
        logs.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        logs.setMargin(new Insets(4, 8, 4, 8));

        sp = new JScrollPane(logs);
        sp.setPreferredSize(new Dimension(10000,10000));
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tabs.add(sp, "Log Contents");

        Container p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS)); contentPane.add(p);
        p.add(Box.createHorizontalGlue());
        button = okButton = new JButton(TR.get("Done")); button.addActionListener(this); p.add(button);
        dialog.setSize(1000, 800);
    }

    public void handleLogs(MsgDebugLog msg) {
        // The text is replaced only when the reply carries a log, and the list only when it
        // carries a non-empty list, so a reply with just one of them leaves the other as it was.
        if ( msg.log != null ) {
            logs.setText(msg.log);
        }
        if (msg.list!=null&&!msg.list.isEmpty()) {
            // reset listModel and populate it with the elements of msg.list in reverse order
            listModel.clear();
            for ( int i = msg.list.size()-1 ; i >= 0 ; --i )
                listModel.addElement(msg.list.get(i));
        }

        // Every reply makes the dialog visible, including after Done has hidden it.
        dialog.setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        if ( source == timeframeDropdown )
        {
            int index = timeframeDropdown.getSelectedIndex();
            // The index picks the day count from the table; a long multiplier makes the product
            // long.
            long multiplier = timeframeMultiplier[index];
            MsgGetDebugLogs msg = new MsgGetDebugLogs();
            // For example, "Last 7 Days" is index 2, so the window is 86400000 * 7 = 604800000
            // milliseconds.
            msg.window=1000*60*60*24*multiplier;
            try {
                Log.info(LOG_ID, "Requesting logs with window "+msg.window);
                // A failed send is logged as a warning and the current list stays as it was.
                CommandCenter.carrierControlProtocol.send(msg);
            } catch(Exception ex) {
                Log.warn(LOG_ID, ex);
            }
        }
        if (source==okButton) dialog.setVisible(false);
    }

    public void valueChanged(ListSelectionEvent ev) {
        // Events that fire while the selection is still being adjusted are skipped, so one request
        // goes out per settled choice.
        if (!ev.getValueIsAdjusting()) {
            try {
                MsgDebugLog.LogDescription desc=list.getSelectedValue();
                // The selection is null when it is cleared, as happens when handleLogs empties the
                // list.
                if (desc!=null) {
                    MsgGetDebugLogs msg = new MsgGetDebugLogs();
                    msg.logID=desc.id;
                    // The reply lands in the Log Contents tab through handleLogs; the visible tab
                    // does not change by itself.
                    CommandCenter.carrierControlProtocol.send(msg);
                    Log.info(LOG_ID, "Requesting log "+msg.logID);
                }
            } catch(Exception ex) {
                Log.error(LOG_ID,ex);
            }


        }
    }
}
