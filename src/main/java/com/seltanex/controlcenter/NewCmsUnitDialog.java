/*
 * Builds a modal dialog that collects a unit's ID, connection type, address, password, optional
 * auto-open flag, optional font set and description. The editing constructor fills the fields from
 * an existing UnitData after createGui builds them. getNewUnit shows the dialog and blocks until
 * actionPerformed disposes it. That happens after OK passes the duplicate-ID check, or on Cancel.
 * The collected values are then packed into a string map from which a new UnitData is built.
 * Connection types appear as translated labels, and actionPerformed maps them back to key strings
 * such as "secure" or "tcp/mux".
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class NewCmsUnitDialog implements ActionListener {

	String id;
	String connType;
	String connAddr;
	String location;
	String fontSet;
	String password;
	/**
	 * Set to true before the dialog is shown, so closing the window from its frame counts as a
	 * cancel.
	 */
	boolean canceled;
	boolean autoOpen;
	JDialog dialog;
	JTextField idInput,connAddrInput,locationInput,passwordInput;
	JCheckBox autoOpenInput;
	JComboBox connTypeInput,fontSetInput;
	JButton okButton, cancelButton;
	/**
	 * Null when adding a unit; otherwise the unit whose current ID may be kept without triggering
	 * the duplicate check.
	 */
	final UnitData unitToEdit;
	final CmsUnitsData unitsData;

	private final String secureName       = TR.get("TCP/IP Network Secure, 2.1.0 and Newer");
	private final String tcpmuxName       = TR.get("TCP/IP Network Enhanced (Single Port), 1.9.0 and Newer");
	private final String inetName         = TR.get("TCP/IP Network Standard (Multiport), All Versions");
	private final String secureModemName  = TR.get("Point-to-Point Serial Dialup Secure, 2.1.0 and Newer");
	private final String modemName        = TR.get("Point-to-Point Serial Dialup, 1.9.0 and Newer");
	/**
	 * Only offered when App.hasThePower is set.
	 */
	private final String syntheticName    = TR.get("Synthetic Unit");

	public NewCmsUnitDialog(JFrame parent, CmsUnitsData units, boolean solarnet, boolean commandCenter) {
		unitToEdit = null;
		unitsData = units;
		createGui(parent,solarnet,commandCenter);
	}
	
	public NewCmsUnitDialog(JFrame parent, CmsUnitsData units, UnitData m,
								boolean solarnet, boolean commandCenter) {
		unitToEdit=m;
		unitsData = units;
		createGui(parent,solarnet,commandCenter);

		idInput.setText(id=m.id);

		connType=m.connectionType;

		// Any stored type not matched here, including "inet", shows the standard multiport option.
		if ("secure".equals(connType))
			connTypeInput.setSelectedItem(secureName);
		else if("secure/modem".equals(connType))
			connTypeInput.setSelectedItem(secureModemName);
		else if ("tcp/mux".equals(connType))
			connTypeInput.setSelectedItem(tcpmuxName);
		else if ("modem".equals(connType))
			connTypeInput.setSelectedItem(modemName);
		else if ("synthetic".equals(connType))
			connTypeInput.setSelectedItem(syntheticName);
		else
			connTypeInput.setSelectedItem(inetName);
		connAddrInput.setText(connAddr=m.connectionAddress);
		locationInput.setText(location=m.description);
		password = m.password;
		if (password != null)
			passwordInput.setText(password);
		// The checkbox is absent when commandCenter was set and the font combo is absent for
		// solarnet, so those values are only filled when their controls exist.
		if (autoOpenInput != null)
			autoOpenInput.setSelected(autoOpen=m.autoOpen);
		String fs = m.fontset;
		// A unit with no stored font set is shown as "US".
		if (fs == null)
			fs = "US";
		if (fontSetInput != null)
			fontSetInput.setSelectedItem(fontSet=fs);
	}

	private void createGui(JFrame parent,
							boolean solarnet, boolean commandCenter) {
		dialog = new JDialog(parent, TR.get("Add a New Unit"), true);
		JTextField t;
		JLabel l;
		Container c = dialog.getContentPane();
		c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));

		JPanel p = new JPanel(new SpringLayout());
		c.add(p);

		l = new JLabel(TR.get("ID:"), JLabel.TRAILING);
		t = idInput = new JTextField(12);
		l.setLabelFor(t);
		p.add(l);
		p.add(t);

		l = new JLabel(TR.get("Connection Type:"), JLabel.TRAILING);
		String[] types = null;
		// Solarnet units get only the network types; dial-up types are offered otherwise.
		if (solarnet)
			types = new String[] { secureName, inetName, tcpmuxName };
		else
			types = new String[] { secureName, inetName, tcpmuxName, secureModemName, modemName };

		connTypeInput = new JComboBox<String>(types);
		if (App.hasThePower)
			connTypeInput.addItem(syntheticName);

		l.setLabelFor(t);
		p.add(l);
		p.add(connTypeInput);

		l = new JLabel(TR.get("Connection Address:"), JLabel.TRAILING);
		t = connAddrInput = new JTextField(20);
		l.setLabelFor(t);
		p.add(l);
		p.add(t);

		l = new JLabel(TR.get("Password:"), JLabel.TRAILING);
		t = passwordInput = new JTextField(12);
		l.setLabelFor(t);
		p.add(l);
		p.add(t);

		if (!commandCenter) {
			l = new JLabel(TR.get("Auto-Open:"), JLabel.TRAILING);
			autoOpenInput = new JCheckBox("", false);
			l.setLabelFor(autoOpenInput);
			p.add(l);
			p.add(autoOpenInput);
		}

		if (!solarnet) {
			l = new JLabel(TR.get("Font Set:"), JLabel.TRAILING);
			fontSetInput = new JComboBox<String>(new String[] {
				TR.get("Auto-detect"), TR.get("US"), TR.get("International")
			});
			p.add(l);
			p.add(fontSetInput);
		}

		l = new JLabel(TR.get("Description:"), JLabel.TRAILING);
		t = locationInput = new JTextField(40);
		l.setLabelFor(t);
		p.add(l);
		p.add(t);

		// one row is left out for each optional field that was skipped
		int rows = 7;
		if (solarnet)
			rows--;
		if (commandCenter)
			rows--;
		SpringUtilities.makeCompactGrid(p, rows, 2, 6, 6, 6, 6);

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

		c.add(p);

		p.add(Box.createHorizontalGlue());
		// Glue pushes Cancel and Ok to the right edge, with a 10-pixel gap between them.
		JButton b = cancelButton = new JButton(TR.get("Cancel"));
		b.addActionListener(this);
		p.add(b);
		p.add(Box.createHorizontalStrut(10));
		b = okButton = new JButton(TR.get("Ok"));
		b.addActionListener(this);
		p.add(b);

		dialog.pack();
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		Object o = ev.getSource();
		if(o == okButton) {
			id=idInput.getText();
			// When editing unit "A", keeping "A" is allowed; renaming it to an ID that already
			// exists shows the error and leaves the dialog open.
			if(unitsData.containsUnit(id) && (unitToEdit == null || !id.equals(unitToEdit.id))) {
				JOptionPane.showMessageDialog(dialog,TR.get("A unit with this ID already exists."),"Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			connAddr=connAddrInput.getText();
			location=locationInput.getText();
			password=passwordInput.getText();
			if (autoOpenInput != null)
				autoOpen=autoOpenInput.isSelected();
			if (fontSetInput != null)
				fontSet=fontSetInput.getSelectedItem().toString();
			String t = connTypeInput.getSelectedItem().toString();
			if (tcpmuxName.equals(t))
				connType = "tcp/mux";
			else if (inetName.equals(t))
				connType = "inet";
			else if (secureName.equals(t))
				connType = "secure";
			else if (secureModemName.equals(t))
				connType = "secure/modem";
			else if (syntheticName.equals(t))
				connType = "synthetic";
			else
				connType = "modem";
			canceled=false;
			dialog.dispose();
		}
		if(o==cancelButton) {
			canceled=true;
			dialog.dispose();
		}
	}

	public UnitData getNewUnit() {
		canceled=true;
		// The dialog is modal, so this call returns only after actionPerformed or the window frame
		// has disposed it.
		dialog.setVisible(true);
		if(canceled)
			return null;
		else {
			HashMap<String,String> h = new HashMap<String,String>();
			h.put("id", id);
			h.put("connection_type", connType);
			h.put("connection_address", connAddr);
			h.put("password", password);
			h.put("location", location);
			// A missing checkbox leaves autoOpen false; a missing font combo leaves fontSet as it
			// was, which is null for a new unit.
			h.put("auto_open", Boolean.toString(autoOpen));
			h.put("fontset", fontSet);
			UnitData m = new UnitData(h);
			m.loadProperties();
			// A failure to reset the counter is printed and the unit is still returned.
			try {
				m.properties.put("Connection Type Failures",0);
			} catch(Exception e) {
				e.printStackTrace();
			}
			return m;
		}
	}
}
