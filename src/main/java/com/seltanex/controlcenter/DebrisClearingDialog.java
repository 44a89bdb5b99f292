/*
 * Shows a modal dialog that explains the solar panel debris clearing feature, reports the panel's
 * current position and lets the user raise or lower it through a CmsUnitManagementPane. show binds
 * the pane, starts a Swing timer and opens the dialog. Each timer tick asks the pane for the
 * orientation variable and relabels from the value the pane holds. Closing the window stops the
 * timer.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

public class DebrisClearingDialog implements ActionListener, WindowListener
{
    String username;
    String password;

    boolean canceled;

    JDialog dialog;

    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;

    JButton okButton, normalButton, cleanButton;
    
    JLabel positionLabel;
    
    Timer refreshTimer;
    
    CmsUnitManagementPane cmsPane;
    
    /**
     * Built once per dialog from translated pieces joined by a blank line.
     */
    String helpText = TR.get("NOTE: Solar Panel Debris Clearing is an optional feature and is not available on all units.")+"\n\n"+
    TR.get("When the Main Power Switch for the Solar Array Automatic Clearing Feature (located on the back side of the Control Console Mounting Plate) is in the ON position, the Solar Array will be placed in the vertical position at night, flat during the day, and will be cycled (fully lowered and raised) at 12:00 noon and 4:00 pm for additional clearing. Ensure that Main Power Switch is placed in the ON position during periods of potential snow fall or dust accumulation and in the OFF position prior to transporting or servicing machine.\n\nTo lower the Solar Array manually for cleaning, use the Manual Control Button for lowering the Solar Array (see below).  When finished, return the Solar Array to the normal operating position (flat) by using the Manual Control Button for raising the Solar Array (see below).  Note: Solar Array Clearing Cycle, as described above, will resume automatically within 24 hours of placing the Solar Array in the lowered position.");

    public DebrisClearingDialog( JFrame parent )
    {
        createGui(parent);
    }

    private void createGui( JFrame parent )
    {
        // The timer's ticks arrive at this object's actionPerformed; its initial 1000 ms delay
        // also applies after each restart.
        refreshTimer = new Timer(1000, this);
        
        // The true argument makes the dialog modal, so show blocks until it closes.
        dialog = new JDialog(parent, TR.get("Debris Clearing"), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.addWindowListener(this);

        Container pane = dialog.getContentPane();

		pane.setLayout( new BoxLayout( pane, BoxLayout.PAGE_AXIS ));
        
        {
            JTextArea info = new JTextArea(helpText);
            info.setEditable(false);
            info.setLineWrap(true);
            info.setWrapStyleWord(true);
            info.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
            info.setMargin(new Insets(4,8,4,8));
            pane.add(info);

            pane.add(Box.createVerticalStrut( 4 ));
        }
        {
        	JPanel line = new JPanel();
        	pane.add( line );
        	line.setLayout( new BoxLayout( line, BoxLayout.LINE_AXIS ));
        	
        	line.add(new JLabel(TR.get("Current Position:")+" "));

        	positionLabel = new JLabel("");
        	line.add(positionLabel);
        	
        	line.add(Box.createHorizontalGlue());
        }
        pane.add( Box.createVerticalStrut( 16 ) );

		JPanel bp = new JPanel();
		bp.setLayout( new BoxLayout( bp, BoxLayout.LINE_AXIS ));
        
		pane.add(Box.createVerticalGlue());
        pane.add(bp);
        
		bp.add( Box.createHorizontalStrut( 8 ));
        bp.add( normalButton = new JButton( TR.get("Raise")));
        normalButton.addActionListener( this );
        
        bp.add( Box.createHorizontalStrut( 20 ));
        bp.add( cleanButton = new JButton( TR.get("Lower")));
        cleanButton.addActionListener( this );
        
        bp.add(Box.createHorizontalGlue());
        bp.add( okButton = new JButton( TR.get("Finished")));
        okButton.addActionListener( this );
        bp.add( Box.createHorizontalStrut( 8 ));

        dialog.setSize( 600, 340 );
    }

	public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        
        // Refresh the label
        if(source == refreshTimer && cmsPane.connected()) {
            // The label reflects whatever configurationVariables already holds; with no value yet
            // it is left unchanged and polling stays at 1 s.
            cmsPane.requestConfigurationVariable("Solar Panel Orientation");
        
            String status = cmsPane.configurationVariables.get("Solar Panel Orientation");
            if(status != null) {
                // 1 means lowered, 0 means raised, and any other value shows Unknown; after the
                // first known value, polling slows to every 5 s.
                if("1".equals(status)) {
                    positionLabel.setText(TR.get("Cleaning Position (Lowered)"));
                } else if ("0".equals(status)) {
                    positionLabel.setText(TR.get("Collecting Position (Raised)"));
                } else {
                    positionLabel.setText(TR.get("Unknown"));
                }
                refreshTimer.setDelay(5000);
            }
        }
        
        if(source == normalButton) {
            // The label is set at once instead of waiting for a poll; restart cancels any pending
            // tick, fires first after the initial 1 s, then repeats at the current delay.
            cmsPane.setSolarPanelPosition(0);
            refreshTimer.stop();
            positionLabel.setText(TR.get("Collecting Position (Raised)"));
            cmsPane.requestConfigurationVariable("Solar Panel Orientation");
            refreshTimer.restart();
        }
        
        if(source == cleanButton) {
            // Unlike Raise, Lower does not restart polling, so the next tick keeps the existing
            // schedule.
            cmsPane.setSolarPanelPosition(1);
            positionLabel.setText(TR.get("Cleaning Position (Lowered)"));
        }
        
        if(source == okButton) {
            dialog.dispose();
        }
	}
    
    public void show(CmsUnitManagementPane pane)
    {
        // The pane must be set and the timer started before dialog.show, because the modal show
        // does not return until the dialog closes and the timer handler reads cmsPane.
        cmsPane = pane;
        cmsPane.requestConfigurationVariable("Solar Panel Orientation");
        refreshTimer.start();
        dialog.show();
    }

	public void windowClosed(WindowEvent ev) {
        // Both Finished and the window's close box dispose the dialog, which leads here, so
        // polling stops either way.
        refreshTimer.stop();
	}

	public void windowActivated(WindowEvent ev) {
	}

	public void windowClosing(WindowEvent ev) {
	}

	public void windowDeactivated(WindowEvent ev) {
	}

	public void windowDeiconified(WindowEvent ev) {
	}

	public void windowIconified(WindowEvent ev) {
	}

	public void windowOpened(WindowEvent ev) {
	}
}
