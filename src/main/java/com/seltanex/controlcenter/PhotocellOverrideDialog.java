/*
 * Presets the dialog from the cached override variable: a number there ticks the box and fills the
 * spinner, otherwise the box stays clear and the spinner shows 255. OK writes the number or an
 * empty string, then asks for the variable again so the cache is updated.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Fixes the unit's LED intensity (0 to 255) instead of letting the photocell choose it, or hands
 * the control back to the photocell.
 */
public class PhotocellOverrideDialog
{
	private static final String VARIABLE = "Display Intensity Override";

	private final JFrame parent;

	public PhotocellOverrideDialog(JFrame parent)
	{
		this.parent = parent;
	}

	public void show(CmsUnitManagementPane pane)
	{
		String current = pane.configurationVariables.get(VARIABLE);
		JCheckBox override = new JCheckBox(TR.get("Override the photocell with a fixed intensity"));
		SpinnerNumberModel intensity = new SpinnerNumberModel(255, 0, 255, 1);
		try
		{
			// A variable that was never cached gives a NullPointerException; an empty or
			// non-numeric value gives a NumberFormatException, which the multi-catch takes as an
			// IllegalArgumentException.
			intensity.setValue(Integer.valueOf(current.trim()));
			override.setSelected(true);
		}
		catch(NullPointerException | IllegalArgumentException ex)
		{
			// No override set
		}
		if(JOptionPane.showConfirmDialog(parent, new Object[] {override, TR.get("Intensity:"), new JSpinner(intensity)}, TR.get("Override Photocell Intensity Control..."), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			// An empty string clears the override and gives control back to the photocell.
			pane.sendConfigurationVariable(VARIABLE, override.isSelected() ? intensity.getNumber().toString() : "");
			pane.requestConfigurationVariable(VARIABLE);
		}
	}
}
