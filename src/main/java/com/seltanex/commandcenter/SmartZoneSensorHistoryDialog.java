/*
 * Shows one sensor's history as a single-series chart in a non-modal window. createGUI builds the
 * window once. Each setData call replaces the chart's timestamp labels and values, then opens the
 * window if the visible flag is clear. The window listener methods clear that flag when the window
 * is closed, closing or deactivated, so the next setData call shows the window again.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.JChart;
import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SmartZoneSensorHistoryDialog implements WindowListener, ActionListener
{
    JDialog dialog;
    /**
     * Set by setData when it opens the window and cleared by the window events below; it is what
     * decides whether setData calls setVisible.
     */
    public boolean visible = false;
    private JButton okButton;
    private Object cancelButton;
    private JLabel titleLabel;
    private JChart chart;
    

    public SmartZoneSensorHistoryDialog(String units)
    {
        createGUI(units);
    }
    
    public void createGUI(String units)
    {
        Dimension scr;
        {
        // The dialog has no owner and is not modal, so the main window stays usable while the
        // history is shown.
        dialog = new JDialog((JFrame)null, TR.get("Unit Sensor Logs"), false);
        // Closing the window disposes it, which then fires windowClosed below.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);
        
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

        Box line = Box.createHorizontalBox();
        contentPane.add(line);
        line.add(Box.createHorizontalGlue());
        line.add(titleLabel = new JLabel("Data"));
        line.add(Box.createHorizontalGlue());
        String title = "";
        // The chart has one series, named by the units and drawn in black; its own title is empty
        // because the label above heads the chart.
        chart = new JChart(title, units, null, new String[] {units}, new Color[] { Color.BLACK } );
        contentPane.add(chart);
                        
        JPanel p = new JPanel(); p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS)); contentPane.add(p);
        
        p.add(Box.createHorizontalGlue());

        
        AbstractButton button;
        button = okButton = new JButton(TR.get("Done")); button.addActionListener(this); p.add(button);
        
        // Size the dialog according to the screen width
        scr = Toolkit.getDefaultToolkit().getScreenSize();
        // Picks the first size whose threshold the screen width exceeds: a 1920-wide screen gets
        // 1800x720, and a 1366-wide screen fails the first test and gets 1300x680.
        if (scr.width>1366) {
            dialog.setSize(1800, 720);
        } else
        if (scr.width>1300) {
            dialog.setSize(1300, 680);
        } else
        if (scr.width>1020) {
            dialog.setSize(1020, 680);
        } else {
            dialog.setSize(790, 480);
        }
        
        
        }
    }
    
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        // Done disposes the window the same way a close does.
        if (source == okButton) { dialog.dispose(); return; }
        if (source == cancelButton) { dialog.dispose(); return; }
    }
    
    public void setData(long[] dates, double[] data) {
        // The dates are epoch milliseconds, and %tc turns each one into a full date-time label;
        // the values array is expected to run in step with dates, index for index.
        String[] x_values = new String[dates.length];
        for (int i = 0; i < x_values.length; i++) {
            x_values[i] = String.format("%tc", dates[i]);
        }
        
        chart.setXValues(x_values);
        chart.setDataSet(0, data);
        chart.repaint();
        
        // The window is made visible only when the flag is clear, so repeated calls while it is up
        // just refresh the chart.
        if (!visible) {
            visible = true;
            dialog.setVisible(true);
        }
    }

    public void windowActivated(WindowEvent ev) {}
    public void windowClosed(WindowEvent ev) {
        dialog.dispose();
        visible = false;
    }
    public void windowClosing(WindowEvent ev) { visible = false; }
    public void windowDeactivated(WindowEvent ev) { visible = false; }
    public void windowDeiconified(WindowEvent ev) {}
    public void windowIconified(WindowEvent ev) {}
    public void windowOpened(WindowEvent ev) {}
}
