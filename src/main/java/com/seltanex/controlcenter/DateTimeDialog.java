/*
 * Shows a non-modal dialog for reading and setting a remote unit's clock and time zone through a
 * CmsUnitManagementPane. Construction loads the time zone names, builds the widgets, registers the
 * dialog as the pane's time listener and requests the unit's current time; notify then fills the
 * fields from the reply. Set Time converts the entered fields into epoch seconds in the chosen
 * zone, and the second button sends this computer's current time. A successful send or Cancel
 * removes the listener and disposes the dialog.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.util.ObjectNotifiable;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;

public class DateTimeDialog implements ActionListener, ObjectNotifiable
{
    /** Main GUI dialog frame */
    private JDialog dialog;
    
    /** On-screen buttons */
    private JButton cancelButton, setTimeButton, fromLocalButton;
    
    /** Timezone and date GUI widgets */
    private JComboBox timezoneDropdown, ampmDropdown;
    /**
     * The date spinner carries only the calendar day; hour and minute live in their own models.
     */
    private SpinnerDateModel dateModel;
    private SpinnerNumberModel hourModel, minuteModel;
    private JSpinner dateSpinner, hourSpinner, minuteSpinner;
    
    /** Management pane of the unit whose time is being set. */
    private CmsUnitManagementPane cmsPane;
    
    /** List of timezone strings */
    private Vector timezones = new Vector(512);
    
    public DateTimeDialog(JFrame parent, CmsUnitManagementPane cms)
    {
        // cmsPane must be set before getTimeZones, which uses it to alert on failure.
        cmsPane = cms;
        
        getTimeZones();
        // The GUI is built and the unit's time requested only when at least one zone name was
        // loaded.
        if (timezones.size() > 0)
        {
            createGui(parent);
            
            cmsPane.addTimeListener(this);
            cmsPane.requestTime();
        }
    }
    
    public void createGui(JFrame parent)
    {
        // The false argument makes the dialog non-modal, so the caller is not blocked while it is
        // shown.
        dialog = new JDialog(parent, TR.get("Set the Date & Time on ")+cmsPane.unitName, false);
        
        Container pane = dialog.getContentPane();
        
        // Set up the main panel
        pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
        
        // Timezone dropdown
        timezoneDropdown = new JComboBox(timezones);
        pane.add(timezoneDropdown);
        timezoneDropdown.setEditable(false);
        pane.add(Box.createVerticalStrut(8));
        pane.add(new JSeparator());
        pane.add(Box.createVerticalStrut(8));
        
        // Date spinner
        JPanel line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        pane.add(line);
        
        dateModel = new SpinnerDateModel();
        dateSpinner = new JSpinner(dateModel);
        dateSpinner.setEditor(new JSpinner.DateEditor(dateSpinner, "dd/MM/yyyy"));
        line.add(new JLabel(TR.get("Date: "))); line.add(dateSpinner);
        
        // Time spinners
        line = new JPanel();
        line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
        pane.add(line);
        
        line.add(new JLabel(TR.get("Hour: ")));
        // Hours run 0 to 23, so the same spinner serves both 12-hour and 24-hour entry.
        hourModel = new SpinnerNumberModel(0, 0, 23, 1);
        line.add(hourSpinner = new JSpinner(hourModel));
        line.add(Box.createHorizontalStrut(16));
        minuteModel = new SpinnerNumberModel(0, 0, 59, 1);
        line.add(minuteSpinner = new JSpinner(minuteModel));
        line.add(Box.createHorizontalStrut(16));
        // These labels are matched against TR.get("AM") and TR.get("PM") in actionPerformed and
        // notify, so both places must translate them the same way.
        line.add(ampmDropdown = new JComboBox(new String[] { TR.get("AM"), TR.get("PM"), TR.get("24 Hour") }));
        ampmDropdown.setEditable(false);
        
        // Button to set the displayed settings on remote unit
        pane.add(Box.createVerticalStrut(16));
        pane.add(setTimeButton = new JButton(TR.get("Set Time")));
        setTimeButton.addActionListener(this);
        setTimeButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
        
        // Buttons to set things up from local settings onscreen
        pane.add(Box.createVerticalStrut(8));
        pane.add(new JSeparator());
        pane.add(Box.createVerticalStrut(8));
        
        pane.add(fromLocalButton = new JButton(TR.get("Set Time From This Computer's Clock")));
        fromLocalButton.addActionListener(this);
        fromLocalButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
        
        pane.add(Box.createVerticalStrut(8));
        pane.add(new JSeparator());
        pane.add(Box.createVerticalStrut(8));
        
        pane.add(cancelButton = new JButton(TR.get("Cancel")));
        cancelButton.addActionListener(this);
        cancelButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
        
        dialog.pack();
    }

    public void show()
    {
        dialog.show();
    }
    
    /**
     * Implementation of the ActionListener interface. This is used for all the
     * UI events.
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        // Set time button sends the entered date and time in the selected timezone
        if (source == setTimeButton)
        {
            try
            {
                String tz = timezoneDropdown.getSelectedItem().toString();
                Calendar c = Calendar.getInstance();
                c.setTime(dateModel.getDate());
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DATE);
                int hour = hourModel.getNumber().intValue();
                int minute = minuteModel.getNumber().intValue();
                // At most one of pm and am is true; with 24 Hour selected both are false and the
                // hour is used as entered.
                boolean pm = TR.get("PM").equals(ampmDropdown.getSelectedItem());
                boolean am = TR.get("AM").equals(ampmDropdown.getSelectedItem());
                
                // Maps 12-hour entry to 0 to 23: 3 PM becomes 15, 12 PM stays 12 (noon) and 12 AM
                // becomes 0. A PM hour above 12 is left unchanged.
                if (pm && hour < 12)
                    hour += 12;
                if (am && hour == 12)
                    hour = 0;
                
                // Year, month and day were read in the default zone from the spinner and are now
                // rebuilt in the selected zone. clear() zeroes seconds and milliseconds, so the
                // result is a whole minute, and dividing by 1000 gives epoch seconds.
                c = Calendar.getInstance(TimeZone.getTimeZone(tz));
                
                c.clear();
                c.set(year, month, day, hour, minute);
                cmsPane.setTime(c.getTimeInMillis() / 1000L, tz);
                
                // The listener is removed only after setTime returns normally; on IOException the
                // dialog stays open and the user is alerted.
                cmsPane.removeTimeListener(this);
                dialog.dispose();
            }
            catch (IOException ex) { cmsPane.alert(TR.get("Unable to set time: ")+ex); }
        }
        
        // Sets the unit's time from this computer's clock
        if (source == fromLocalButton)
        {
            try
            {
                System.out.println("DateTimeDialog: setting time from local.");
                // Sends the current epoch seconds with the selected zone name; the date and time
                // fields are ignored for this button.
                cmsPane.setTime(System.currentTimeMillis() / 1000, timezoneDropdown.getSelectedItem().toString());
                cmsPane.removeTimeListener(this);
                dialog.dispose();
                System.out.println("DateTimeDialog: Finished.");
            }
            catch (IOException ex) { cmsPane.alert(TR.get("Unable to set time: ")+ex); }
        }
        
        // Dismiss the dialog
        if (source == cancelButton) { cmsPane.removeTimeListener(this); dialog.dispose(); }
    }

    public void notify(Object o)
    {
    	// Expects an InfoSetTimePacket; any other object fails this cast.
    	InfoSetTimePacket p = (InfoSetTimePacket)o;
    	
        String zone =  p.getTimeZone();
        // The dropdown is not editable, so a zone name absent from the loaded list leaves the
        // selection unchanged.
        timezoneDropdown.setSelectedItem(zone);
        
        // The unit's epoch seconds are read in the unit's zone. Its year, month and day are then
        // copied into a default-zone calendar at midnight, so the date spinner shows the unit's
        // calendar date.
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone(zone));
        c.setTimeInMillis(p.getTime() * 1000L);
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        dateModel.setValue(local.getTime());
        minuteModel.setValue(new Integer(c.get(Calendar.MINUTE)));
        // Calendar.HOUR runs 0 to 11 and 0 is shown as 12: 00:45 in the unit's zone appears as
        // 12:45 AM, which Set Time turns back into hour 0.
        int h = c.get(Calendar.HOUR);
        hourModel.setValue(new Integer((h > 0) ? h : 12));
        // The labels "AM" and "PM" are passed through TR so that they match the dropdown items.
        if (c.get(Calendar.AM_PM) == Calendar.AM)
            ampmDropdown.setSelectedItem(TR.get("AM"));
        else
            ampmDropdown.setSelectedItem(TR.get("PM"));
    }
    
    /**
     * Loads the database of timezones.
     */
    private void getTimeZones()
    {
        // A timezones.txt in the working directory takes precedence over the copy packaged on the
        // classpath; each line becomes one dropdown entry, in file order.
        try
        {
            // This version grabs the timezone list from local file
            File f = new File("timezones.txt");
            if (f.exists())
            {
                BufferedReader in = new BufferedReader(new FileReader(f));
                String line;
                
                while ((line = in.readLine()) != null)
                    timezones.add(line);
                
                in.close();
            }
            else
            {
                // This version grabs the timezone list from program's internal resources
                InputStream tzs = DateTimeDialog.class.getResourceAsStream("/timezones.txt");
                if (tzs != null)
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(tzs));
                    String line;
                    
                    while ((line = in.readLine()) != null)
                        timezones.add(line);
                    
                    in.close();
                }
                else
                {
                    // Neither source was found, so timezones stays empty and the constructor skips
                    // the GUI.
                    cmsPane.removeTimeListener(this);
                    cmsPane.alert(TR.get("Unable to load available timezones. The database was not found."));
                }
            }
        }
        catch (IOException ex) {
            // A read error keeps any lines already added, so the dropdown may show a partial list.
            ex.printStackTrace(); cmsPane.removeTimeListener(this); cmsPane.alert(TR.get("Unable to load available timezones: ")+ex); }
    }

}
