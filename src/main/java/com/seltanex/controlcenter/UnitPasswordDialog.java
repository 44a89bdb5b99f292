package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JFrame;

/**
 * Asks for a unit's new communications passphrase, typed twice.
 */
public class UnitPasswordDialog extends ControlCenterPasswordDialog
{
	public UnitPasswordDialog(JFrame parent)
	{
		// Only the title and explanation are set here; everything else comes from
		// ControlCenterPasswordDialog.
		super(parent, TR.get("Set the Unit's Communications Passphrase"), TR.get("The unit and this program encrypt their connection with this passphrase."));
	}
}
