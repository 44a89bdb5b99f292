/*
 * Opens a modal dialog with spinners for the test pattern, module row and module column, and two
 * buttons that each send a test at once while the dialog stays open. Test mode is turned on just
 * before the dialog opens and off when it closes.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Puts the unit's sign panel in test mode while open and shows test patterns on one module or on
 * the whole panel.
 */
public class ModuleTestDialog
{
	private final JFrame parent;

	public ModuleTestDialog(JFrame parent)
	{
		this.parent = parent;
	}

	public void show(CmsUnitManagementPane pane)
	{
		SpinnerNumberModel pattern = new SpinnerNumberModel(0, 0, 255, 1);
		// The top row is clamped at 0, so a pane reporting no rows still gets the valid range
		// 0..0; with 3 rows the range is 0..2.
		SpinnerNumberModel row = new SpinnerNumberModel(0, 0, Math.max(0, pane.rowCount - 1), 1);
		SpinnerNumberModel column = new SpinnerNumberModel(0, 0, Math.max(0, pane.modulesPerRow - 1), 1);
		JButton module = new JButton(TR.get("Test Module")), panel = new JButton(TR.get("Test Sign Panel"));
		// The spinners are read on each press, so a change applies to the next press.
		module.addActionListener(ev -> pane.testModule(row.getNumber().intValue(), column.getNumber().intValue(), pattern.getNumber().intValue()));
		panel.addActionListener(ev -> pane.testSignPanel(pattern.getNumber().intValue()));
		JPanel buttons = new JPanel();
		buttons.add(module);
		buttons.add(panel);
		pane.setTestMode(true);
		JOptionPane.showMessageDialog(parent, new Object[] {TR.get("Test pattern:"), new JSpinner(pattern), TR.get("Module row:"), new JSpinner(row), TR.get("Module column:"), new JSpinner(column), buttons},
				TR.get("Test Sign Panel..."), JOptionPane.PLAIN_MESSAGE);
		// showMessageDialog blocks until the dialog closes, so test mode ends whichever way it was
		// closed.
		pane.setTestMode(false);
	}
}
