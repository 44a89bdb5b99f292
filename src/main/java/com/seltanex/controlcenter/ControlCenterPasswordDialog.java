/*
 * Asks for a password typed twice in a modal OK/Cancel dialog, showing an error and asking again
 * until both fields match or the user cancels. The package-private constructor lets other dialogs
 * reuse it with their own title and help text; the public one uses the units-store wording.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks for a new password, typed twice, for the program's units store; blank stores the units
 * without one.
 */
public class ControlCenterPasswordDialog
{
	private final JFrame parent;
	private final String title, help;

	public ControlCenterPasswordDialog(JFrame parent)
	{
		this(parent, TR.get("Set Password for ") + ControlCenter.APP_NAME, TR.get("The password asked for when the program starts. Leave it blank to ask for none."));
	}

	ControlCenterPasswordDialog(JFrame parent, String title, String help)
	{
		this.parent = parent;
		this.title = title;
		this.help = help;
	}

	/**
	 * The new password, or null when canceled.
	 */
	public String getPassword()
	{
		JPasswordField password = new JPasswordField(16), repeat = new JPasswordField(16);
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(new JLabel(help));
		panel.add(new JLabel(TR.get("New Password:")));
		panel.add(password);
		panel.add(new JLabel(TR.get("Confirm Password:")));
		panel.add(repeat);
		// The same panel and fields are shown each round, so the typed text stays after a
		// mismatch; two empty fields match and return an empty string.
		while(JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			if(Arrays.equals(password.getPassword(), repeat.getPassword()))
				return new String(password.getPassword());
			JOptionPane.showMessageDialog(parent, TR.get("Passwords do not match!"), title, JOptionPane.ERROR_MESSAGE);
		}
		return null;
	}
}
