/*
 * Shows a modal dialog that asks whether a message sequence should become the sign's override
 * message or its default message. go() stores the target pane, the sequence title and a progress
 * flag, then shows the dialog. "Set as Override" calls setOverrideMessage on the pane and "Set as
 * Default" calls setDefaultMessage, each with the stored title and flag, and both dispose the
 * dialog. Cancel, or closing the window, calls clearProgress instead.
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
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class OverrideMessageDialog implements ActionListener, WindowListener
{
    
    //Instance Variables =====================================================================
    String username;
    String password;
    boolean canceled;
    JDialog dialog;
    JTextField usernameInput;
    JPasswordField passwordInput;
    JPasswordField repeatInput;
    JButton noButton;
    JButton yesButton;
    JButton cancelButton;
    CmsUnitManagementPane cmsPane;
    String sequenceTitle;
    boolean initiateProgress;
    
    String helpText = TR.get("");
    JFrame parent;

    public OverrideMessageDialog(JFrame parent, String sequenceTitle)
    {
        this.parent = parent;
        this.sequenceTitle = sequenceTitle;
        // The explanatory text is fixed here using the constructor's title. A different title
        // passed later to go() changes what the buttons send but not the text that is shown.
        createGui(parent, sequenceTitle);
    }
    
    private void createGui(JFrame parent, String sequenceTitle)
    {
        JButton button;
        
        dialog = new JDialog(parent, TR.get("Set Message"), true);
        // Disposing on close is what lets windowClosing act as Cancel without any further
        // handling.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Closing the window acts like Cancel: it disposes the dialog and ends the pane's progress.
        dialog.addWindowListener((WindowListener)this);
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
        
        JTextArea info = new JTextArea(TR.get("This system's Scheduler contains Schedules and/or Events. Would you like to put"
                + " the sign into Override Mode, so that the message") + " \""
                + sequenceTitle + "\" " + TR.get("is displayed on the sign panel continuously, overriding all Schedules"
                        + " and Events? If you select \"Set as Override\", this message will be the Override Message until"
                        + " it is changed or cleared. If you select \"Set as Default\", this message will be set as the "
                        + "Default Message, and all Schedules and/or Events will take priority. Cancel returns you to the "
                        + "previous screen.") );
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        info.setMargin(new Insets(4, 8, 4, 8));
        contentPane.add(info);
        
        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
        contentPane.add(bp);
        
        bp.add(Box.createHorizontalGlue());
        
        button = cancelButton = new JButton(TR.get("Cancel"));
        bp.add(button);
        button.addActionListener(this);
        
        bp.add(Box.createHorizontalStrut(14));
        
        // yesButton means override and noButton means default, which matters when reading
        // actionPerformed.
        button = yesButton = new JButton(TR.get("Set as Override"));
        bp.add(button);
        button.addActionListener(this);
        
        bp.add(Box.createHorizontalStrut(14));
        
        button = noButton = new JButton(TR.get("Set as Default"));
        bp.add(button);
        button.addActionListener(this);
        
        // A fixed size is used rather than pack(), so the wrapped text area fills a 600-pixel
        // width instead of sizing to one long line.
        dialog.setSize(600, 300);
    }
    
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        if(source == yesButton)
        {
            // cmsPane is set only by go(), so any button press relies on go() having run first.
            cmsPane.setOverrideMessage(sequenceTitle, initiateProgress);
            dialog.dispose();
        }
        
        if(source == noButton)
        {
            cmsPane.setDefaultMessage(sequenceTitle, initiateProgress);
            dialog.dispose();
        }
        
        if(source == cancelButton)
        {
            // Cancel sets neither message and only ends the pane's progress.
            cmsPane.clearProgress();
            dialog.dispose();
        }
    }
    
    public void go(CmsUnitManagementPane pane, String sequenceTitle, boolean initiateProgress)
    {
        cmsPane = pane;
        this.sequenceTitle = sequenceTitle;
        this.initiateProgress = initiateProgress;
        // The dialog is modal, so go() does not return until a button or the window close has
        // disposed it.
        dialog.show();
    }

    @Override
    public void windowClosed(WindowEvent ev)
    {
    }

    @Override
    public void windowActivated(WindowEvent ev)
    {
    }

    @Override
    public void windowClosing(WindowEvent ev)
    {
        // This fires only when the user asks to close the window, not when a button calls
        // dispose(), so clearProgress is not also run after Set as Override or Set as Default.
        cmsPane.clearProgress();
    }

    @Override
    public void windowDeactivated(WindowEvent ev)
    {
    }

    @Override
    public void windowDeiconified(WindowEvent ev)
    {
    }

    @Override
    public void windowIconified(WindowEvent ev)
    {
    }

    @Override
    public void windowOpened(WindowEvent ev)
    {
    }
}
