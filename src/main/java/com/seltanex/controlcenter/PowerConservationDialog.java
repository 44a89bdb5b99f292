/*
 * Shows a help text and a three-way choice in an OK/Cancel box, preselected from the pane's
 * current "Power Saving Mode" variable, and on OK sends the chosen mode back through the pane.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Explains how the unit saves battery power and sets its adaptive blanking (blanking between
 * pages).
 */
public class PowerConservationDialog
{
	/**
	 * Entry i is sent for label i, so this array and the labels in show must stay in the same
	 * order.
	 */
	private static final String[] MODES = {"true", "on", "off"};

	private final JFrame parent;

	public PowerConservationDialog(JFrame parent)
	{
		this.parent = parent;
	}

	public void show(CmsUnitManagementPane pane)
	{
		String[] labels = {TR.get("Automatic: blank between pages when the battery runs low"), TR.get("On: always blank between pages"), TR.get("Off")};
		JComboBox<String> mode = new JComboBox<>(labels);
		String current = pane.configurationVariables.get("Power Saving Mode");
		// Any stored value other than "true" or "on", a missing one included, preselects "Off":
		// for example "on" selects index 1, and null selects index 2.
		mode.setSelectedIndex("true".equals(current) ? 0 : "on".equals(current) ? 1 : 2);
		String help = TR.get("To conserve power, show fewer pages and shorter messages, keep the solar array clear, and let the unit blank the sign panel between pages.");
		// Cancel or closing the box sends nothing and leaves the unit's setting unchanged.
		if(JOptionPane.showConfirmDialog(parent, new Object[] {help, TR.get("Blanking Between Pages:"), mode}, TR.get("Power Conservation..."), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
			pane.sendConfigurationVariable("Power Saving Mode", MODES[mode.getSelectedIndex()]);
	}
}
