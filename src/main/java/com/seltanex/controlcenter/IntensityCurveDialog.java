package com.seltanex.controlcenter;

import com.seltanex.gui.IntensityCurve;
import com.seltanex.gui.TR;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Edits the 16-step intensity curve of the unit's LED modules, its preset name and the photocell
 * readings that the curve spans.
 */
public class IntensityCurveDialog
{
	private final JFrame parent;
	private final JTextField presetName = new JTextField(16);
	/**
	 * Kept in fields, so they keep their values from one call to the next. Both are limited to
	 * 0..1023.
	 */
	private final SpinnerNumberModel photocellMin = new SpinnerNumberModel(0, 0, 1023, 1), photocellMax = new SpinnerNumberModel(1023, 0, 1023, 1);

	public IntensityCurveDialog(JFrame parent)
	{
		this.parent = parent;
	}

	/**
	 * The edited curve, or null when canceled. Without a curve from the unit it starts as a
	 * straight line.
	 */
	public int[] getIntensityCurve(String name, int[] curve)
	{
		if(curve == null || curve.length == 0)
		{
			curve = new int[16];
			for(int i = 0; i < curve.length; i++)
				curve[i] = 2 + i * 1021 / 15;
		}
		IntensityCurve editor = new IntensityCurve(curve);
		presetName.setText(name == null ? "" : name);
		Object[] content = {editor, TR.get("Preset name:"), presetName, TR.get("Lowest photocell reading:"), new JSpinner(photocellMin), TR.get("Highest photocell reading:"), new JSpinner(photocellMax)};
		if(JOptionPane.showConfirmDialog(parent, content, TR.get("Set Module Intensity Curve..."), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return null;
		// The preset name and photocell range are read through the getters, which also hold what
		// was typed after Cancel.
		return editor.getCurve();
	}

	public String getPresetName()
	{
		return presetName.getText();
	}

	public int getPhotocellMin()
	{
		return photocellMin.getNumber().intValue();
	}

	public int getPhotocellMax()
	{
		return photocellMax.getNumber().intValue();
	}
}
