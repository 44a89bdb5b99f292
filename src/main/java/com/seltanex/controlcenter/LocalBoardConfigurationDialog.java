package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The simulated sign that local messages are made for: its LED module type and how many rows of
 * how many modules it has. The size string is "rows x modules per row", e.g. "3x8".
 */
public class LocalBoardConfigurationDialog
{
	private static final String[] MODULE_TYPES = {"V3/V4/V5", "V3HD/V4HD", "V6 38mm (portrait)", "V6 38mm (landscape)", "V6 19mm (portrait)", "V6 19mm (landscape)"};

	private final JFrame parent;
	private final JComboBox<String> moduleType = new JComboBox<>(MODULE_TYPES);
	private final SpinnerNumberModel rows = new SpinnerNumberModel(3, 1, 64, 1), modulesPerRow = new SpinnerNumberModel(8, 1, 64, 1);

	public LocalBoardConfigurationDialog(JFrame parent, String moduleType, String sizeString)
	{
		this.parent = parent;
		// The combo box is not editable, so a type that is not in MODULE_TYPES leaves the first
		// type selected.
		this.moduleType.setSelectedItem(moduleType);
		// sizeString must not be null, because the split happens outside the try.
		String[] size = sizeString.split("x");
		try
		{
			// Rows is set before modules per row is parsed. "5" or "5x" therefore gives 5 rows
			// with the default 8 modules per row, while "axb" keeps 3x8.
			rows.setValue(Integer.valueOf(size[0].trim()));
			modulesPerRow.setValue(Integer.valueOf(size[1].trim()));
		}
		catch(RuntimeException ex)
		{
			// Keep the default 3x8
		}
	}

	/**
	 * True when OK was pressed.
	 */
	public boolean show()
	{
		return JOptionPane.showConfirmDialog(parent, new Object[] {TR.get("LED module type:"), moduleType, TR.get("Rows of modules:"), new JSpinner(rows), TR.get("Modules per row:"), new JSpinner(modulesPerRow)},
				TR.get("Configure simulated sign for local messages"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	public String getModuleType()
	{
		return (String) moduleType.getSelectedItem();
	}

	public String getSizeString()
	{
		// Same "rows x modules per row" form the constructor parses: 3 rows of 8 modules gives
		// "3x8".
		return getRows() + "x" + getModulesPerRow();
	}

	public int getModulesPerRow()
	{
		return modulesPerRow.getNumber().intValue();
	}

	public int getRows()
	{
		return rows.getNumber().intValue();
	}
}
