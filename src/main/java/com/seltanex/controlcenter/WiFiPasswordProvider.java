/*
 * Supplies unit passwords from Java Preferences, keyed by unit ID, and falls back to asking the
 * user in a dialog, storing any answer for next time.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.PasswordFetcher;

import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class WiFiPasswordProvider implements PasswordFetcher
{
	JFrame parent;
	Preferences preferences;
	public WiFiPasswordProvider(JFrame parent, Preferences prefs)
	{
		this.parent = parent;
		preferences = prefs;
	}
	
	private String requestPassword(String id)
	{
		String pass = JOptionPane.showInputDialog(parent, TR.get("Please input the password for") + " "+id+":");
		// Cancelling the dialog yields null, which is returned without touching the stored value.
		if(pass != null)
			preferences.put("WiFi Unit Password for "+id, pass);
		return pass;
	}

	@Override
	public String getPassword(String uniqID)
	{
		String pass = preferences.get("WiFi Unit Password for "+uniqID, null);
		if(pass == null)
			return requestPassword(uniqID);
		return pass;
	}

	@Override
	public String recheckPassword(String uniqID, String password)
	{
		// The failed password is ignored, and the user is always prompted again.
		return requestPassword(uniqID);
	}

	@Override
	public boolean requireUniqueID()
	{
		return true;
	}

	@Override
	public void passwordWorked(String password)
	{
	}
}
