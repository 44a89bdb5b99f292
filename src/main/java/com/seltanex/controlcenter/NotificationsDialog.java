/*
 * Shows a modal dialog with one three-position bar per notification type and sends the chosen
 * settings for the units passed to show(). show() must run first: it stores the selected units and
 * preloads each bar to 2 when every unit has that notification, 0 when none has it, and 1 when
 * they differ. While the user moves a bar, adjustmentValueChanged snaps it to one end, so 1 can
 * only come from that preload. OK builds one MsgSetNotifications group listing every selected
 * unit, adds the types at 2, removes the types at 0, leaves types at 1 alone, and passes the
 * message to controlCenter.setNotifications.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

/**
 * The dialog that lets the user decide what notifications they want to get from
 * the currently selected power units.
 */
public class NotificationsDialog implements ActionListener, AdjustmentListener
{
// Instance Variables ==========================================================
    JFrame parent;
    private PowerUnitManagementPage powerPage;
    private JDialog dialog;
    private JButton cancelButton;
    private JButton okButton;
        
    public static final String[] NOTIFICATION_IDS = {
        "Display Error",
        "LED Failure",
        "Failed Photocell",
        "Low Battery Voltage",
        "Short Projected Runtime",
        "Message Changes",
        "Unit Moves",
        "Lost Communication with Unit"
    };
    
    /**
     * This is the same array object as NOTIFICATION_IDS, so the label shown for a bar and the ID
     * sent for it always match index for index.
     */
    public static final String[] NOTIFICATION_TYPES = NOTIFICATION_IDS;
    
    
    /**
     * One bar per notification type, same index as NOTIFICATION_IDS; lastSettings keeps the value
     * each bar had after show() loaded it or the user last changed it.
     */
    JScrollBar[] settings = new JScrollBar[NOTIFICATION_TYPES.length];
    int[] lastSettings = new int[settings.length];
    private PowerUnitListEntry[] selectedUnits;
    private ControlCenter controlCenter;
    /**
     * True only while show() sets bar values, so those programmatic changes are not snapped or
     * treated as user moves.
     */
    private boolean settingUnitValues = false;
    
    
// Constructors ================================================================
    NotificationsDialog(JFrame parent, ControlCenter controlCenter, PowerUnitManagementPage powerPage)
    {
        this.parent = parent;
        this.controlCenter = controlCenter;
        this.powerPage = powerPage;
        createGUI();
    }
    
// Instance Methods ============================================================
    private void createGUI()
    {
        dialog = new JDialog(parent, TR.get("Notifications"), true);
        
        Container c = dialog.getContentPane();
        c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
        
        JPanel p = new JPanel(new SpringLayout());
        c.add(p);
        
        p.add(new JLabel(TR.get("Notification Condition")));
        p.add(new JLabel("     " + TR.get("None   Some   All") + "      "));
        
        for(int i = 0; i < NOTIFICATION_TYPES.length; i++)
        {
            p.add(new JLabel(NOTIFICATION_TYPES[i] + ":", SwingConstants.TRAILING));
            // Value 0, extent 1, range 0 to 3 leaves the selectable values 0, 1 and 2, which line
            // up with the None, Some and All columns of the header label.
            JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 3);
            p.add(bar);
            settings[i] = bar;
            bar.addAdjustmentListener(this);
        }
        
        // Lay out the panel.
        SpringUtilities.makeCompactGrid(p,
          NOTIFICATION_TYPES.length+1, 2,   //rows, cols
          6, 6,        //initX, initY
          12, 18);       //xPad, yPad
        
        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        c.add(p);
        
        
        p.add(Box.createHorizontalGlue());
        JButton b;
        p.add(b = cancelButton = new JButton(TR.get("Cancel")));
        b.addActionListener(this);
        
        p.add(Box.createHorizontalStrut(10));
        
        p.add(b = okButton = new JButton(TR.get("Ok")));
        b.addActionListener(this);
        
        dialog.pack();
    }
    
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        if(source == cancelButton)
        {
            dialog.dispose();
            return;
        }
        if(source == okButton)
        {
            MsgSetNotifications msg = new MsgSetNotifications();
            MsgSetNotifications.NotificationGroup ng = new MsgSetNotifications.NotificationGroup();
            msg.addNotifications(ng);
            // selectedUnits is set by show(), so OK works only after show() has run.
            for (PowerUnitListEntry unit : selectedUnits) {
                ng.addUnit(unit.solarnetID);
            }            
            
            int i = 0;
            for(JScrollBar s:settings)
            {
                int val = s.getValue();
                // A value of 1 adds nothing and removes nothing, so each unit keeps its current
                // setting for that type.
                if(val == 0)
                    ng.remove(new MsgSetNotifications.NotificationGroup.Notification(NOTIFICATION_IDS[i], null, null, null));
                if(val == 2)
                    ng.add(new MsgSetNotifications.NotificationGroup.Notification(NOTIFICATION_IDS[i], null, null, null));
                i++;
            }
            
            msg.finalize();
            controlCenter.setNotifications(msg);
            dialog.dispose();
            return;
        }
    }

    public void show(PowerUnitListEntry[] selectedUnits) 
    {
        this.selectedUnits = selectedUnits;
        
        settingUnitValues = true;
        // count rises by one for each unit that has the notification and falls by one for each
        // that lacks it, so it equals total only when all have it and -total only when none do.
        // With 3 units and 2 of them having it, count is 1 and the bar is set to 1. With no units,
        // count and total are both 0, so the bar is set to 2.
        int total = selectedUnits.length;
        for (int index = 0; index < NOTIFICATION_IDS.length; index++) {
            String id = NOTIFICATION_IDS[index];
            int count = 0;
            for (PowerUnitListEntry unit : selectedUnits) {
                if(unit.notifications != null && MsgSetNotifications.NotificationGroup.Notification.findNotification(unit.notifications,id) != null)
                    count++;
                else
                    count--;
            }
            if (count == total) {
                settings[index].setValue(2);
            } else {
                if (count == -total) {
                    settings[index].setValue(0);
                } else {
                    settings[index].setValue(1);
                }
            }
            lastSettings[index] = settings[index].getValue();
        }
        settingUnitValues = false;
        
        Point p = MouseInfo.getPointerInfo().getLocation();
        // Places the dialog 400 pixels left of and 100 pixels above the mouse pointer.
        dialog.setLocation(p.x - 400, p.y - 100);
        // The dialog is modal, so this call returns only once Cancel or OK has disposed it.
        dialog.setVisible(true);
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent arg0) 
    {
        if(settingUnitValues)
            return;
        
        Object source = arg0.getSource();
        // Only the bars register this listener, so the loop always finds the source and
        // sourceIndex does not fall back to 0 by mistake.
        int sourceIndex = 0;
        int index = 0;
        
        for (index = 0; index < settings.length; index++) 
        {
            if(source == settings[index])
            {
                sourceIndex = index;
                break;
            }
        }
        
        int new_value = settings[sourceIndex].getValue();
        // Any move down snaps to 0 and any move up snaps to 2. Clicking right on a bar at 0 gives
        // 1, which becomes 2. Clicking left on a bar at 1 gives 0, which stays 0.
        if(new_value < lastSettings[sourceIndex])
        {
            settings[sourceIndex].setValue(0);
            new_value = 0;
        }
        if(new_value > lastSettings[sourceIndex])
        {
            settings[sourceIndex].setValue(2);
            new_value = 2;
        }
        
        // The stored value becomes the baseline that the next move is compared against.
        lastSettings[sourceIndex] = new_value;
    }
}
