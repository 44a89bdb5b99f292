package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Touch-tone control: the number that identifies the unit when it is dialed.
 */
public class DialASignDialog
{
	private final JFrame parent;

	public DialASignDialog(JFrame parent)
	{
		this.parent = parent;
	}

	/**
	 * Shows the unit's number once it has been reported and sends the number typed on OK.
	 */
	public void manage(CmsUnitManagementPane pane)
	{
		JTextField number = new JTextField(TR.get("fetching..."), 12);
		// Disabled until the unit reports its number, so OK cannot send "fetching...".
		number.setEnabled(false);
		Timer poll = new Timer(500, ev -> {
			String n = pane.configurationVariables.get("Message Board Number");
			// Filled only once; later polls never overwrite what was typed.
			if(n != null && !number.isEnabled())
			{
				number.setText(n);
				number.setEnabled(true);
			}
		});
		poll.setInitialDelay(0);
		poll.start();
		int ret = JOptionPane.showConfirmDialog(parent, new Object[] {TR.get("Touch-tone number of the unit:"), number}, TR.get("Manage Touch-Tone Control..."), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		poll.stop();
		// Nothing is sent when the number never arrived.
		if(ret == JOptionPane.OK_OPTION && number.isEnabled())
			pane.sendConfigurationVariable("Message Board Number", number.getText().trim());
	}
}
