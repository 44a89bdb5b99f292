/*
 * The console's main menu: four large buttons in a two-by-two grid, each drawn by a TextListIcon
 * with a title and the list of that menu's entries, and a full-width Log Out button below.
 * Pressing a menu button checks the matching permission on ControlConsole.credential. If it is
 * granted, the console moves with ControlConsole.go to the pane number for that menu; if not, a
 * refusal is shown through the MediaFetcher. Log Out calls ControlConsole.logOut without any
 * check. showPane hides the on-screen keyboard and then places the pane in the console's center.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.gui.TextListIcon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class MainMenuPane extends  JPanel implements ControlPane, ActionListener
{
	private JButton quickpick;
	private JButton user;
	private JButton supervisor;
	private JButton admin;
	private JButton logOut;
	
	private final MediaFetcher mediaFetcher;
	
	public MainMenuPane(MediaFetcher fetcher)
	{
		super();
		
		mediaFetcher = fetcher;
		
		setLayout(new GridBagLayout());
		setOpaque(true);
		setBackground(Color.black);
		
		// One constraints object is reused for every button, and only gridx and gridy change
		// between the four menu buttons. With both weights at 1.0, the four share the panel's
		// space equally.
		GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;  
        c.weighty = 1.0;  
        
	    JButton button;

        // The Quick Picks icon lists only its own title, since that menu is a single action.
        String quickPicks[] = {TR.get("Quick Picks")};
        // Each icon is built at 150 by 120 and shows the title above its list of entries.
        quickpick = button = new JButton(new TextListIcon(TR.get("Quick Picks"), quickPicks, 150, 120));
        // Top alignment keeps the icon's title and list at the top of a button that has been
        // stretched.
        button.setVerticalAlignment(JButton.TOP);
        c.gridx = 0;
        c.gridy = 0;
        add(button, c);
        button.addActionListener(this);

        // The entries are only drawn as text in the icon; a click anywhere on the button leads to
        // the same pane.
        String users[] = {TR.get("Set Default Message"), TR.get("Manage Message Library"), 
                                                       TR.get("Schedule Messages"), 
                                                       TR.get("View System Status"), 
                                                       TR.get("Set Quick Picks"),
                                                       TR.get("Blank the Sign Panel"), 
                                                       TR.get("Test Display Modules"), 
                                                       TR.get("Help")};
        user = button = new JButton(new TextListIcon(TR.get("User"), users, 150, 120));
        button.setVerticalAlignment(JButton.TOP);
        c.gridx = 1;
        c.gridy = 0;
        add(button, c);
        button.addActionListener(this);
        
        String supervisors[] = {TR.get("Manage Quick Picks Users"), TR.get("Manage General Users"), 
                                                                 TR.get("Set Date & Time"), 
                                                                 TR.get("Set Photocell Limits"),
                                                                 TR.get("Reset Controller Settings"), 
                                                                 TR.get("Disable Automatic Log Out"), 
                                                                 TR.get("Manage NTCIP Settings"), 
                                                                 TR.get("Sign Panel Management")};
        supervisor = button = new JButton(new TextListIcon(TR.get("Supervisor"), supervisors, 150, 120));
        button.setVerticalAlignment(JButton.TOP);
        c.gridx = 0;
        c.gridy = 1;
        add(button, c);
        button.addActionListener(this);
        
        String administrators[] = {TR.get("Manage Supervisors"), TR.get("Manage Administrators"), 
                                                              TR.get("View Controller Information"), 
                                                              TR.get("Change Font Set"), 
                                                              TR.get("Configure IP Address"), 
                                                              TR.get("Configure Serial Modem"), 
                                                              TR.get("Set Radar Gun MPH/KPH"),
                                                              TR.get("Set Battery Voltage Offset")};
        admin = button = new JButton(new TextListIcon(TR.get("Administrator"), administrators, 150, 120));
        button.setVerticalAlignment(JButton.TOP);
        c.gridx = 1;
        c.gridy = 1;
        add(button, c);
        button.addActionListener(this);
        
        // Fixed at 60 by 40 with HORIZONTAL fill, so it spans both columns but does not grow
        // taller. weighty is still 1.0 from the earlier buttons, so its row shares the extra
        // height.
        logOut = button = new JButton(TR.get("Log Out"));
        button.setMinimumSize(new Dimension(60, 40));
        button.setPreferredSize(new Dimension(60, 40));
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        add(button, c);
        button.addActionListener(this);        
	}

	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		// The ifs are independent, but a click has one source, so exactly one branch runs. Each
		// menu branch goes to a pane only when its credential check passes.
		if(source == quickpick)
		{
		    if(ControlConsole.credential.canQuickPick())
		        ControlConsole.go(3);
		    else
		        mediaFetcher.showText(TR.get("You do not have permission to choose quick picks."));
	    }
		if(source == user)
		{
		    if(ControlConsole.credential.canUserMenu())
		        ControlConsole.go(4);
		    else
		        mediaFetcher.showText(TR.get("You do not have permission to go to the user menu.")); 
		}
		if(source == supervisor)
		{
		    if(ControlConsole.credential.canSupervisorMenu())
		        ControlConsole.go(5);
		    else
		        mediaFetcher.showText(TR.get("You do not have permission to go to the supervisor menu."));
		 }
		if(source == admin)
		{
		    if(ControlConsole.credential.canAdministratorMenu())
		        ControlConsole.go(6);
		    else
		        mediaFetcher.showText(TR.get("You do not have permission to go to the administrator menu."));
		}
		if(source == logOut)
		{
		    ControlConsole.logOut();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.seltanex.util.ControlPane#showPane(boolean)
	 */
	public void showPane(boolean forward)
	{
	    // The keyboard is hidden first, so that one left open by an earlier pane does not cover
	    // the menu.
	    ScreenKeyboard.getKeyboard().hideKeyboard();
	    ControlConsole.setCenter(this, null);
	}
	
	public void hidePane() {
	    // noop
	}
	
	/* (non-Javadoc)
	 * @see com.seltanex.util.ControlPane#getJComponent()
	 */
	public JComponent getJComponent()
	{
	    return this;
	}
	
	/* (non-Javadoc)
	 * @see com.seltanex.util.ControlPane#switchTextLanguage()
	 */
	public boolean switchTextLanguage()
	{
	    // Returns false because the labels and icons are built once with TR in the constructor and
	    // are not rebuilt here.
	    return false;
	}
	
	/* (non-Javadoc)
	 * @see com.seltanex.util.ControlPane#dispose()
	 */
	public void dispose()
	{
	    
	}
	
}
