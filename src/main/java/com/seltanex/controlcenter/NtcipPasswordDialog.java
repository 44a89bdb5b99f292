package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JFrame;

/**
 * Asks for the community string, typed twice, that NTCIP/UTMC central systems use to control the
 * unit.
 */
public class NtcipPasswordDialog extends ControlCenterPasswordDialog
{
	public NtcipPasswordDialog(JFrame parent)
	{
		// Only the title and explanation differ from ControlCenterPasswordDialog.
		super(parent, TR.get("Set the Unit's NTCIP/UTMC Password"), TR.get("NTCIP/UTMC central systems give this community string to control the unit."));
	}
}
