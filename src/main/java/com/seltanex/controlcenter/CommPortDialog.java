package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Asks, as soon as it is made, for the serial port and speed of the modem that dials modem units.
 * The getters give what was chosen, or what was there before when canceled.
 */
public class CommPortDialog
{
	private String commPort, commSpeed;

	public CommPortDialog(JFrame parent, String commPort, String commSpeed)
	{
		this.commPort = commPort;
		this.commSpeed = commSpeed;
		// Editable, so any port name can be typed; the list only suggests.
		JComboBox<String> port = new JComboBox<>(new String[] {"com1", "com2", "com3", "com4", "com5", "com6", "com7", "com8", "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyUSB0"});
		port.setEditable(true);
		port.setSelectedItem(commPort);
		// Not editable: only these rates can be picked.
		JComboBox<String> speed = new JComboBox<>(new String[] {"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"});
		speed.setSelectedItem(commSpeed);
		if(JOptionPane.showConfirmDialog(parent, new Object[] {TR.get("Serial port of the modem:"), port, TR.get("Speed (bits per second):"), speed}, TR.get("Set Serial Modem Port..."), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			// On an editable box this gives the typed text, so spaces around it are dropped.
			this.commPort = port.getSelectedItem().toString().trim();
			this.commSpeed = speed.getSelectedItem().toString();
		}
	}

	public String getCommPort()
	{
		return commPort;
	}

	public String getCommSpeed()
	{
		return commSpeed;
	}
}
