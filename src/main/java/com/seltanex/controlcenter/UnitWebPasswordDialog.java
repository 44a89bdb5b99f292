/*
 * Shows a modal window that collects a username and a new password typed twice, and hands them
 * back to the caller. A caller invokes getUsername, which resets the stored results, opens the
 * dialog and blocks until it is disposed. actionPerformed stores username and password and clears
 * canceled only when both password entries match and, for a blank password, the user confirms.
 * getPassword is meant to be read afterwards and returns null unless the last showing ended
 * through OK.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class UnitWebPasswordDialog implements ActionListener
{


	String username;
	String password;
	/**
	 * Starts true for each showing, so closing the window from its frame counts as a cancel.
	 */
	boolean canceled;
	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	JButton okButton, cancelButton;

	
	
	public UnitWebPasswordDialog(JFrame parent)
	{
		createGui(parent);
	}
	
	private void createGui(JFrame parent)
	{
		// The dialog is modal, which is what makes setVisible in getUsername block until dispose
		// is called.
		dialog = new JDialog(parent,TR.get("Set Unit's Web Server Username/Password"),true);
		Container contentPane = dialog.getContentPane();
		
		
		contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.PAGE_AXIS));
		
		JPanel panel = new JPanel(new SpringLayout());
		contentPane.add(panel);
		JLabel label;
	   	
		label = new JLabel(TR.get("Username:"),JLabel.TRAILING);
		usernameInput = new JTextField(12);
		// Pressing Enter here fires an action event that moves focus on to the password field.
		usernameInput.addActionListener(this);
	   	label.setLabelFor(usernameInput);
	   	panel.add(label);
	   	panel.add(usernameInput);

	   	
	   	
		label = new JLabel(TR.get("New Password:"),JLabel.TRAILING);
		passwordInput = new JPasswordField(12);
		passwordInput.addActionListener(this);
	   	label.setLabelFor(passwordInput);
	   	panel.add(label);
	   	panel.add(passwordInput);
	   	
		label = new JLabel(TR.get("Confirm Password:"),JLabel.TRAILING);
		repeatInput = new JPasswordField(12);
		repeatInput.addActionListener(this);
	   	label.setLabelFor(repeatInput);
	   	panel.add(label);
	   	panel.add(repeatInput);
	   	
		//	Lay out the panel.
	   	SpringUtilities.makeCompactGrid(panel,
	   			3, 2, //rows, cols
	   			6, 6, //initX, initY
	   			6, 6); //xpad, ypad
	   	

	   	panel = new JPanel();
	   	panel.setLayout(new BoxLayout(panel,BoxLayout.LINE_AXIS));
		contentPane.add(panel);

		panel.add(Box.createHorizontalGlue());
		

		cancelButton = new JButton(TR.get("Cancel"));
		cancelButton.addActionListener(this);
		panel.add(cancelButton);
		
		panel.add(Box.createHorizontalStrut(10));
		
		okButton = new JButton(TR.get("Ok"));
		okButton.addActionListener(this);
		panel.add(okButton);
	   	
		
		dialog.pack();
	}
	
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		
		// Enter in the confirm field is handled exactly like pressing OK.
		if(source == okButton || source == repeatInput)
		{
			String pass = passwordInput.getText();
			String pass2 = repeatInput.getText();
			
			if(pass.equals(pass2))
			{
				// A blank password needs an explicit Yes; any other answer returns with the dialog
				// still open and nothing stored.
				if("".equals(pass))
				{
					int result = JOptionPane.showConfirmDialog(dialog,
							TR.get("Setting the password blank will disable the web server. Is this OK?"),
							TR.get("Disable Password"),JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE);
					
					if(result != JOptionPane.YES_OPTION)
					{
						return;
					}
				}
				
				// The username is taken as typed and may be empty.
				username = usernameInput.getText();
				password = pass;
				canceled = false;
				dialog.dispose();
				
			}
			else
			{
				
				JOptionPane.showMessageDialog(dialog, 
						TR.get("Passwords do not match!"),
						TR.get("Passwords no not match!"),
						JOptionPane.ERROR_MESSAGE);
				// On a mismatch both password fields are cleared and the dialog stays open for
				// another try.
				passwordInput.setText("");
				repeatInput.setText("");
			}
			
		}
		
		
		if(source == usernameInput)
		{
			passwordInput.requestFocusInWindow();
		}
		
		if(source == passwordInput)
		{
			repeatInput.requestFocusInWindow();
		}
		
		

		if(source == cancelButton)
		{
			canceled = true;
			dialog.dispose();
		}
		
	}
	
	public String getUsername()
	{
		// Clearing the results first means a cancel yields null from both this method and
		// getPassword, never values from an earlier showing.
		username = null;
		password = null;
		canceled = true;
		
		dialog.setVisible(true);
		
		if(canceled)
		{
			return null;
		}
		
		return username;
	}
	

	public String getPassword()
	{
		return password;
	}

}
