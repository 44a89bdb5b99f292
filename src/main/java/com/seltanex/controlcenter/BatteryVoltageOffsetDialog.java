/*
 * Shows a modal OK/Cancel dialog with an offset spinner while a Swing timer polls the unit every
 * two seconds for its battery reading and its stored offset. The poll and the spinner listener
 * share the current and known arrays and both refresh the adjusted reading through the show
 * runnable. The timer is stopped once the dialog returns, and a tick does nothing while the unit
 * is disconnected.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;

/**
 * Chooses the offset that compensates for a bias in the unit's battery voltage measurement,
 * previewing the reading it would give.
 */
public class BatteryVoltageOffsetDialog
{
	private final JFrame parent;

	public BatteryVoltageOffsetDialog(JFrame parent)
	{
		this.parent = parent;
	}

	/**
	 * The offset chosen, as its string, or null when canceled.
	 */
	public String getOffset(CmsUnitManagementPane pane)
	{
		SpinnerNumberModel offset = new SpinnerNumberModel(0.0, -5.0, 5.0, 0.1);
		JLabel reading = new JLabel(TR.get("fetching...")), adjusted = new JLabel(TR.get("fetching..."));
		// Index 0 holds the battery voltage and index 1 the offset the unit holds; known marks
		// which of them has parsed.
		double[] current = new double[2];
		boolean[] known = new boolean[2];
		Runnable show = () -> {
			// Adjusted is the reading minus the unit's offset plus the chosen one, e.g. 12.40 read
			// with 0.20 stored and 0.50 chosen gives 12.70 V.
			if(known[0])
				adjusted.setText(String.format("%.2f V", current[0] - current[1] + offset.getNumber().doubleValue()));
		};
		Timer poll = new Timer(2000, ev -> {
			if(!pane.connected())
				return;
			String[] names = {"Battery Voltage", "Battery Voltage Offset"};
			for(int i = 0; i < 2; i++)
			{
				pane.requestConfigurationVariable(names[i]);
				try
				{
					// A variable not reported yet gives null, which makes parseDouble throw
					// NullPointerException, or text that does not parse; both are caught and
					// retried on the next tick.
					current[i] = Double.parseDouble(pane.configurationVariables.get(names[i]));
					// Only the first successful read of the unit's offset sets the spinner, so
					// later polls do not overwrite the user's choice.
					if(i == 1 && !known[1])
						offset.setValue(current[1]);
					known[i] = true;
				}
				catch(NullPointerException | NumberFormatException ex)
				{
					// Not reported yet
				}
			}
			if(known[0])
				reading.setText(String.format("%.2f V", current[0]));
			show.run();
		});
		poll.setInitialDelay(0);
		poll.start();
		offset.addChangeListener(ev -> show.run());
		int ret = JOptionPane.showConfirmDialog(parent, new Object[] {TR.get("The battery voltage offset compensates for any bias in the unit's battery voltage measurement."),
				TR.get("Current reading:"), reading, TR.get("Battery Voltage Offset:"), new JSpinner(offset), TR.get("Adjusted reading:"), adjusted},
				TR.get("Battery Voltage Offset..."), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		poll.stop();
		// Rounds to two decimals, e.g. 0.30000000000000004 becomes 0.3.
		return ret == JOptionPane.OK_OPTION ? Double.toString(Math.round(offset.getNumber().doubleValue() * 100) / 100.0) : null;
	}
}
