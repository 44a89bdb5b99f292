/*
 * Shows the administrator menu as a five-by-two grid of ten buttons and turns each click into a
 * screen change. Every button except Log Out passes a fixed screen number to ControlConsole.go,
 * and Log Out calls ControlConsole.logOut. showPane installs the panel as the console's centre
 * component whenever it is navigated to.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class AdministratorMenuPane extends JPanel implements ControlPane, ActionListener{
	MediaFetcher mediaFetcher;
	JButton supervisor, admin, key, menu, language, ip, sm, logout, radar, battery;
	
	public AdministratorMenuPane (MediaFetcher mf) {
		mediaFetcher = mf;
		setOpaque(true);
		
		// Buttons fill the grid row by row in the order they are added below, so the add order
		// sets their positions; Main Menu and Log Out end up together as the last row.
		setLayout(new GridLayout(5,2));
		
		// Zero insets on every button leave the whole button area for its label text.
		Insets margin = new Insets(0, 0, 0, 0);
		
		supervisor = new JButton(TR.get("Add/Remove Supervisor"));
		supervisor.setMargin(margin);
		add(supervisor);
		supervisor.addActionListener(this);
		
		admin = new JButton(TR.get("Add/Remove Administrator"));
		admin.setMargin(margin);
		add(admin);
		admin.addActionListener(this);
		
		key = new JButton(TR.get("View Controller Information"));
		key.setMargin(margin);
		add(key);
		key.addActionListener(this);

		language = new JButton(TR.get("Change Font Set"));
		language.setMargin(margin);
		add(language);
		language.addActionListener(this);
		
		ip = new JButton(TR.get("Configure IP Address"));
		ip.setMargin(margin);
		add(ip);
		ip.addActionListener(this);
		
		sm = new JButton(TR.get("Configure Serial Modem"));
		sm.setMargin(margin);
		add(sm);
		sm.addActionListener(this);
		
		radar = new JButton(TR.get("Radar & Compass"));
		radar.setMargin(margin);
		add(radar);
		radar.addActionListener(this);

		battery = new JButton(TR.get("Set Battery Voltage Offset"));
		battery.setMargin(margin);
		add(battery);
		battery.addActionListener(this);

														
		menu = new JButton(TR.get("Main Menu"));
		menu.setMargin(margin);
		add(menu);
		menu.addActionListener(this);
		
		logout = new JButton(TR.get("Log Out"));
		logout.setMargin(margin);
		add(logout);
		logout.addActionListener(this);
		
	}

	
	@Override
	public void showPane(boolean forward) {
		ControlConsole.setCenter(this, null);
	}

	@Override
	public void hidePane() {
	}
	
	
	/**
	 * Sources are compared by reference against the button fields; an event from any other
	 * component does nothing. Each branch forwards its screen number unchanged.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if (source == supervisor) {
			ControlConsole.go(25); 
		}
		if (source == admin) {
			ControlConsole.go(26);
		}
		if (source == key) {
			ControlConsole.go(34);
		}
		if (source == language) {
			ControlConsole.go(37);
		}
		if (source == ip) {
			ControlConsole.go(38);
		}
		if (source == sm) {
			ControlConsole.go(53);
		}
		if (source == radar) {
			ControlConsole.go(54);
		}
		if (source == battery) {
			ControlConsole.go(55);
		}
		if (source == menu) {
			ControlConsole.go(2);
		}
		if (source == logout) {
			ControlConsole.logOut();
		}
	}

	@Override
	public JComponent getJComponent ()
	{
		return this;
	}

	@Override
	public boolean switchTextLanguage ()
	{
		return false;
	}

	@Override
	public void dispose ()
	{
		
	}
}
