/*
 * Shows a borderless popup of fontset choices beside a given component. Choosing one queues a
 * SetFontSetAction for the units passed to show, while Cancel only hides the popup. Each button
 * maps a translated label to a fontset identifier, and the popup is repositioned every time it is
 * shown or hidden.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class SetFontsetDialog extends JDialog implements ActionListener, MouseListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Set by show, and the buttons use whatever array was last shown, so show must run before a
	 * choice is made.
	 */
	private PowerUnit[] units;
	private final UnitManagerUI uiManager;
	private final Component componentToPositionRelativeTo;

	public SetFontsetDialog(final UnitManagerUI manager, Component componentToPositionRelativeTo) {
		uiManager = manager;
		this.componentToPositionRelativeTo = componentToPositionRelativeTo;
		createGUI();
	}

	private void createGUI() {
		setDefaultLookAndFeelDecorated(false);
		setUndecorated(true);
		JPanel c = new JPanel();
		setContentPane(c);
		c.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()),
				BorderFactory.createLineBorder(Color.BLACK, 2)));
		// Nine rows, one per button below (eight fontsets and Cancel), so adding a button needs a
		// larger grid.
		c.setLayout(new GridLayout(9, 1));

		AbstractButton b;
		b = new JButton(TR.get("US DOT Fonts"));
		c.add(b);
		// Each lambda passes the identifier that SetFontSetAction looks up as
		// fonts/<id>_fontList.txt.
		b.addActionListener((ActionEvent ev)->setFontset("english"));

		b = new JButton(TR.get("US DOT Power Miser Fonts"));
		c.add(b);
		b.addActionListener((ActionEvent ev)->setFontset("us_road_safety_power_miser"));

		b = new JButton(TR.get("US DOT 3-Line Font"));
		c.add(b);
		b.addActionListener((ActionEvent ev)->setFontset("threeline"));

		b = new JButton(TR.get("International Fonts"));
		c.add(b);
		b.addActionListener((ActionEvent ev)->setFontset("international"));

		b = new JButton(TR.get("French Canadian Fonts"));
		c.add(b);
		b.addActionListener((ActionEvent ev)->setFontset("canadian"));

		b = new JButton(TR.get("French Canadian MTO Fonts"));
		c.add(b);
		b.addActionListener((ActionEvent ev)->setFontset("frenchcanadian"));

		b = new JButton(TR.get("French Canadian MTQ Fonts"));
		c.add(b);
		b.addActionListener((ActionEvent ev)->setFontset("mtq"));

		b = new JButton(TR.get("Quebec Road Safety Fonts"));
		c.add(b);
		b.addActionListener((ActionEvent ev)->setFontset("quebec"));

		b = new JButton(TR.get("Cancel"));
		c.add(b);
		b.addActionListener((ActionEvent ev)->setVisible(false));

		// pack sizes the popup so that getWidth is known when setVisible positions it.
		pack();
	}

	private void setFontset(String fonset) {
		// Hands the action to the manager's queue and hides the popup without waiting for the
		// action's result.
		uiManager.queueAction(new SetFontSetAction(units, fonset));
		setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		
	}

	public void show(PowerUnit[] units) {
		this.units = units;
		setVisible(true);
	}

	@Override
	public void setVisible(boolean v) {
		// Places the popup's right edge one pixel left of the component and its top one pixel
		// below the component's top. The component must be showing on screen for
		// getLocationOnScreen to work.
		Point p = componentToPositionRelativeTo.getLocationOnScreen();
		setLocation(p.x - getWidth() - 1, p.y + 1);
		super.setVisible(v);
		// Always-on-top follows visibility, so a hidden popup drops the flag.
		setAlwaysOnTop(v);
	}

	@Override public void mouseExited(MouseEvent arg0) { System.out.println("Exited!"); }
	@Override public void mouseClicked(MouseEvent arg0) {}
	@Override public void mouseEntered(MouseEvent arg0) { System.out.println("Entered!"); }
	@Override public void mousePressed(MouseEvent arg0) { }
	@Override public void mouseReleased(MouseEvent arg0) { }
}
