/*
 * Shows the logged-in menu as ten buttons in a five-row, two-column grid. Each button's action
 * sends ControlConsole.go a destination number, with Log Out sending 0. Showing the pane only
 * installs it as the centre, and a language switch leaves the labels as built.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.gui.TextListIcon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class UserMenuPane extends JPanel implements ControlPane, ActionListener {
	private MediaFetcher mediaFetcher;

	private JButton messages, schedule, quickpicks, status, check, test, help, menu, logout, orientation,
			blank;

	public UserMenuPane(MediaFetcher mediaFetcher) {
		this.mediaFetcher = mediaFetcher;

		setOpaque(true);
		// The grid fills two cells per row in add order, so the order of add calls sets each
		// button's position.
		setLayout(new GridLayout(5, 2));
		JButton b;

		b = (messages = new JButton(new TextListIcon(TR.get("Manage Messages"), new String[] { TR.get("Set Default Message"),
				TR.get("Create/Delete Messages"), TR.get("Edit Messages") }, 150, 46)));
		add(b);
		b.addActionListener(this);

		b = (schedule = new JButton(TR.get("Schedule Messages")));
		add(b);
		b.addActionListener(this);

		b = (quickpicks = new JButton(TR.get("Set Quick Picks")));
		add(b);
		b.addActionListener(this);

		b = (status = new JButton(TR.get("View System Status")));
		add(b);
		b.addActionListener(this);

		b = (blank = new JButton(TR.get("Blank the Sign Panel")));
		add(b);
		b.addActionListener(this);

		b = (test = new JButton(TR.get("Test Display Modules")));
		add(b);
		b.addActionListener(this);

		b = (help = new JButton(TR.get("Help")));
		add(b);
		b.addActionListener(this);

		b = (orientation = new JButton(
				new TextListIcon(TR.get("Solar Panel Orientation"), new String[] { "(if equipped)" }, 150, 40)));
		add(b);
		b.addActionListener(this);

		b = (menu = new JButton(TR.get("Main Menu")));
		add(b);
		b.addActionListener(this);

		b = (logout = new JButton(TR.get("Log Out")));
		add(b);
		b.addActionListener(this);
	}

	/**
	 * Separate ifs, not else-if, but a source equals at most one field, so at most one branch
	 * runs.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object src = ev.getSource();
		if (src == messages)
			ControlConsole.go(7);
		if (src == schedule)
			ControlConsole.go(14);
		if (src == quickpicks)
			ControlConsole.go(23);
		if (src == status)
			ControlConsole.go(10);
		if (src == check)
			mediaFetcher.showText(TR.get("Not Yet Implemented"));
		if (src == blank)
			ControlConsole.go(51);
		if (src == test)
			ControlConsole.go(12);
		if (src == help)
			ControlConsole.go(33);
		if (src == orientation)
			ControlConsole.go(47);
		if (src == menu)
			ControlConsole.go(2);
		if (src == logout)
			ControlConsole.go(0);
	}

	public void showPane(boolean first) {
		// No state to reset, so showing only installs the pane.
		ControlConsole.setCenter(this, null);
	}

	public void hidePane() {
	}

	public JComponent getJComponent() {
		return this;
	}

	public boolean switchTextLanguage() {
		// Returns false without relabelling, so the labels stay in the language used at
		// construction.
		return false;
	}

	public void dispose() {
	}
}
