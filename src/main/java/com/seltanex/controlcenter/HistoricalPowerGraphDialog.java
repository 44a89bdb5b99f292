/*
 * Builds one dialog with four labelled graphs stacked in a single column, one for each series.
 * setData puts the unit's name in the title and gives each graph a copy of its series. show
 * centres the dialog on the main frame and makes it visible.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.SimpleGraph;
import com.seltanex.gui.TR;

import java.awt.GridLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Graphs of the unit's energy management log over the last week: battery and solar volts and
 * watts, one point per hour.
 */
public class HistoricalPowerGraphDialog
{
	private static final String[] NAMES = {"Battery Volts", "Battery Watts", "Solar Volts", "Solar Watts"};

	private final JDialog dialog;
	private final SimpleGraph[] graphs = new SimpleGraph[NAMES.length];

	public HistoricalPowerGraphDialog(JFrame parent)
	{
		dialog = new JDialog(parent, TR.get("Power Log"));
		dialog.getContentPane().setLayout(new GridLayout(0, 1));
		for(int i = 0; i < NAMES.length; i++)
		{
			dialog.getContentPane().add(new JLabel(TR.get(NAMES[i])));
			dialog.getContentPane().add(graphs[i] = new SimpleGraph(TR.get("Hours"), TR.get(NAMES[i])));
		}
		dialog.setSize(700, 500);
	}

	void setData(String unit, double[][] series)
	{
		SwingUtilities.invokeLater(() -> dialog.setTitle(TR.get("Power Log") + ": " + unit));
		// series must hold at least four arrays in battery volts, battery watts, solar volts,
		// solar watts order; the clones keep later changes to the caller's arrays out of the
		// graphs.
		for(int i = 0; i < graphs.length; i++)
			graphs[i].setData(series[i].clone());
	}

	public void show(CmsUnitManagementPane pane)
	{
		dialog.setLocationRelativeTo(ControlCenter.frame);
		dialog.setVisible(true);
	}
}
