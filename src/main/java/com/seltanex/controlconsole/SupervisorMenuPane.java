package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Supervisor menu: a 3 by 2 grid of buttons, each mapped to a console destination code in
 * actionPerformed.
 */
public class SupervisorMenuPane extends JPanel implements ControlPane, ActionListener {
	/**
	 * actionPerformed tells the buttons apart by identity with these fields.
	 */
	private JButton time, logoutSetting, beacons, provision, menu, logout;

	public SupervisorMenuPane() {
		setOpaque(true);
		// Six buttons fill the 3 by 2 grid in the order added, two per row from the left.
		setLayout(new GridLayout(3, 2));
		JButton b;

		b = (time = new JButton(TR.get("Set Date & Time")));
		add(b);
		b.addActionListener(this);

		b = (logoutSetting = new JButton(TR.get("Disable Automatic Log Out")));
		add(b);
		b.addActionListener(this);

		b = (beacons = new JButton(TR.get("Flashing Beacons")));
		add(b);
		b.addActionListener(this);

		b = (provision = new JButton(TR.get("Provision from USB Drive")));
		add(b);
		b.addActionListener(this);

		b = (menu = new JButton(TR.get("Main Menu")));
		add(b);
		b.addActionListener(this);

		b = (logout = new JButton(TR.get("Log Out")));
		add(b);
		b.addActionListener(this);
	}

	/** The numbers passed to go() are the pane ids registered in ControlConsole.build. */
	public void actionPerformed(ActionEvent ev) {
		Object src = ev.getSource();
		// Each event comes from one button, so only one of these branches runs.
		if (src == time)
			ControlConsole.go(101);
		if (src == logoutSetting)
			ControlConsole.go(102);
		if (src == beacons)
			ControlConsole.go(103);
		if (src == provision)
			ControlConsole.go(104);
		if (src == menu)
			ControlConsole.go(2);
		// Logs out directly, with the same effect as go(0).
		if (src == logout)
			ControlConsole.logOut();
	}

	public void showPane(boolean first) {
		// A null focus hides the on-screen keyboard.
		ControlConsole.setCenter(this, null);
	}

	/**
	 * Nothing to release; the pane stays registered under id 5.
	 */
	public void hidePane() {
	}

	public JComponent getJComponent() {
		return this;
	}

	public boolean switchTextLanguage() {
		// Labels are fixed at construction and are not retranslated here.
		return false;
	}

	public void dispose() {
	}
}
