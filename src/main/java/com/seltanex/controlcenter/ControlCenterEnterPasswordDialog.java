package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks at start-up for the password the units store was saved with.
 */
public class ControlCenterEnterPasswordDialog
{
	private final JFrame parent;

	public ControlCenterEnterPasswordDialog(JFrame parent)
	{
		this.parent = parent;
	}

	/**
	 * The password typed, or null when canceled.
	 */
	public String getPassword()
	{
		JPasswordField input = new JPasswordField(16);
		int ret = JOptionPane.showConfirmDialog(parent, new Object[] {TR.get("Password:"), input}, ControlCenter.APP_NAME, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// A blank field gives "", not null, which opens a store saved without a password; null
		// means Cancel.
		return ret == JOptionPane.OK_OPTION ? new String(input.getPassword()) : null;
	}
}
