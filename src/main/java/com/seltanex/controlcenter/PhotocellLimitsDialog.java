/*
 * Asks the unit for its current limits, then opens a modal dialog preset with them while a Swing
 * timer polls the raw reading every two seconds. Only OK sends the chosen pair; the timer stops
 * however the dialog ends.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

/**
 * Sets the photocell readings between which the unit dims its LEDs, beside the reading the
 * photocell gives now.
 */
public class PhotocellLimitsDialog
{
	private final JFrame parent;
	private final CmsUnitManagementPane pane;

	public PhotocellLimitsDialog(JFrame parent, CmsUnitManagementPane pane)
	{
		this.parent = parent;
		this.pane = pane;
	}

	public void show()
	{
		try
		{
			// A failed request only alerts; the dialog still opens with whatever
			// getPhotocellLimits returns.
			pane.requestPhotocellLimits();
		}
		catch(IOException ex)
		{
			pane.alert(TR.get("Unable to get the unit's photocell limits: ") + ex);
		}
		int[] limits = pane.getPhotocellLimits();
		// The maximum starts no lower than the minimum: limits {600, 400} preset both spinners to
		// 600. Both spinners span 0 to 1023.
		SpinnerNumberModel min = new SpinnerNumberModel(limits[0], 0, 1023, 1), max = new SpinnerNumberModel(Math.max(limits[0], limits[1]), 0, 1023, 1);
		JLabel reading = new JLabel(TR.get("fetching..."));
		// Each tick requests the variable and shows the value cached so far, so the label shows
		// the answer to an earlier request.
		Timer poll = new Timer(2000, ev -> {
			pane.requestConfigurationVariable("Raw Photocell Reading");
			String r = pane.configurationVariables.get("Raw Photocell Reading");
			if(r != null)
				reading.setText(r);
		});
		// An initial delay of 0 sends the first request at once, before the dialog appears.
		poll.setInitialDelay(0);
		poll.start();
		int ret = JOptionPane.showConfirmDialog(parent, new Object[] {TR.get("Current photocell reading:"), reading, TR.get("Minimum:"), new JSpinner(min), TR.get("Maximum:"), new JSpinner(max)},
				TR.get("Set Photocell Limits..."), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Stopped on OK and Cancel alike.
		poll.stop();
		if(ret == JOptionPane.OK_OPTION)
			pane.setPhotocellLimits(min.getNumber().intValue(), max.getNumber().intValue());
	}
}
