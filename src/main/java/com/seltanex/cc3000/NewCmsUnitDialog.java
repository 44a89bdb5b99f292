/*
 * Collects the settings for a unit in a modal Swing dialog, either blank for a new unit or
 * pre-filled from an existing one, and returns them as a UnitData. Both constructors build the
 * form with createGui, and the edit constructor then copies the unit's values into the inputs.
 * getNewUnit shows the dialog and blocks until actionPerformed disposes it. On Ok, actionPerformed
 * first checks the ID against unitsData and then copies the inputs into the fields. getNewUnit
 * then builds a fresh UnitData from those fields, parsing the location text into coordinates.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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
import javax.swing.SwingConstants;

/**
 * A dialog for entering information about a new unit.
 */
public class NewCmsUnitDialog implements ActionListener {
	
	/**
	 * Filled from the inputs when Ok is pressed and read by getNewUnit once the dialog closes; the
	 * edit constructor also seeds them from the unit.
	 */
	String id;
	String connType;
	String connAddr;
	String location;
	String fontSet;
	String password;
	
	/**
	 * getNewUnit sets this true before showing the dialog, so any close other than a successful Ok
	 * leaves it true and yields null.
	 */
	boolean canceled;
	boolean autoOpen;
	
	JDialog dialog;
	
	JTextField idInput;
	JTextField connAddrInput;
	JTextField locationInput;
	JTextField passwordInput;
	JCheckBox autoOpenInput;
	JComboBox  connTypeInput;
	JComboBox  fontSetInput;
	
	JButton okButton;
	JButton cancelButton;

	/**
	 * Null for a new unit; otherwise the unit being edited, whose own ID is exempt from the
	 * duplicate check.
	 */
	final UnitData   unitToEdit;
	final CmsUnitsData unitsData;

	/**
	 * The combo shows these names, and the constructor and actionPerformed map them to the codes
	 * "tcp/mux", "inet" and "modem" by comparing against these same translated strings.
	 */
	private final String tcpmuxName = TR.get("TCP/IP Network Enhanced (Single Port), 1.9.0 and Newer");
	private final String inetName   = TR.get("TCP/IP Network Standard (Multiport), All Versions");
	private final String modemName  = TR.get("Point-to-Point Serial Dialup, 1.9.0 and Newer");

	public NewCmsUnitDialog(JFrame parent, CmsUnitsData units) {
		unitToEdit = null;
		unitsData = units;
		createGui(parent);
	}

	public NewCmsUnitDialog(JFrame parent, CmsUnitsData units, UnitData data) {
		unitToEdit = data;
		unitsData = units;
		
		createGui(parent);
		
		idInput.setText(id=data.id);
		connType = data.connectionType;
		// Any other type, including null, shows as the standard network choice.
		if ("tcp/mux".equals(connType)) connTypeInput.setSelectedItem(tcpmuxName);
		else if ("modem".equals(connType)) connTypeInput.setSelectedItem(modemName);
		else connTypeInput.setSelectedItem(inetName);
		connAddrInput.setText(connAddr=data.connectionAddress);
		// Written as "lat,lon", the same form getNewUnit parses back.
		if(data.fixedLocation)
			locationInput.setText(location=data.latitudeOverride + "," + data.longitudeOverride);
		password = data.password;
		if(password != null)
			passwordInput.setText(password);
		// Any value whose text is not exactly "true" leaves the box unchecked.
		autoOpenInput.setSelected(autoOpen="true".equals(String.valueOf(data.autoOpen)));
		String fs = data.fontset;
		// A unit with no font set shows "US".
		if(fs == null) fs = "US";
		fontSetInput.setSelectedItem(fontSet=fs);
	}
	
	/**
	 * Adds label and input pairs in order to a SpringLayout panel, then a row of buttons below it.
	 */
	private void createGui(JFrame parent) {
	    dialog = new JDialog(parent,TR.get("Add a New Unit"),true);

		Container c = dialog.getContentPane();
		c.setLayout(new BoxLayout(c,BoxLayout.PAGE_AXIS));

		JPanel p = new JPanel(new SpringLayout());
		c.add(p);
			
			JLabel l = new JLabel(TR.get("ID:"),SwingConstants.TRAILING);
			JTextField t = idInput = new JTextField(12);
			l.setLabelFor(t);
			p.add(l);
			p.add(t);

			l = new JLabel(TR.get("Connection Type:"),SwingConstants.TRAILING);
			String[] types = {inetName, tcpmuxName, modemName};
			connTypeInput = new JComboBox(types);
			l.setLabelFor(t);
			p.add(l);
			p.add(connTypeInput);

			l = new JLabel(TR.get("Connection Address:"),SwingConstants.TRAILING);
			t = connAddrInput = new JTextField(20);
			l.setLabelFor(t);
			p.add(l);
			p.add(t);

			l = new JLabel(TR.get("Password:"),SwingConstants.TRAILING);
			t = passwordInput = new JTextField(12);
			l.setLabelFor(t);
			p.add(l);
			p.add(t);

			l = new JLabel(TR.get("Auto-Open:"),SwingConstants.TRAILING);
			autoOpenInput = new JCheckBox("", false);
			l.setLabelFor(autoOpenInput);
			p.add(l);
			p.add(autoOpenInput);

			l = new JLabel(TR.get("Font Set:"),SwingConstants.TRAILING);
			fontSetInput = new JComboBox<String>(new String[] {TR.get("Auto-detect"), TR.get("US"), TR.get("International") });
			p.add(l);
			p.add(fontSetInput);

			l = new JLabel(TR.get("Location:"), SwingConstants.TRAILING);
			t = locationInput = new JTextField(40);
			l.setLabelFor(t);
			p.add(l);
			p.add(t);

		// The 7 rows and 2 columns must match the seven label and input pairs added above.
		SpringUtilities.makeCompactGrid(p,
				7, 2,
				6, 6,
				6, 6
		);
		
		p = new JPanel();
		p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
		c.add(p);
		
			// The glue pushes both buttons to the right edge.
			p.add(Box.createHorizontalGlue());
			
			JButton b = cancelButton = new JButton(TR.get("Cancel"));
			b.addActionListener(this);
			p.add(b);
	
	        p.add(Box.createHorizontalStrut(10));
	
			b = okButton = new JButton(TR.get("Ok"));
			b.addActionListener(this);
			p.add(b);

	    dialog.pack();
	}
	
	/**
	 * Process button presses.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if(source == okButton) {
			id = idInput.getText();
			// The duplicate check runs for a new unit (unitToEdit null) and when editing a unit
			// whose ID was changed.
			if(unitsData.containsUnit(id) && (unitToEdit == null || !id.equals(unitToEdit.id))) {
				// Returning here keeps the dialog open so the ID can be changed.
				JOptionPane.showMessageDialog(dialog,TR.get("A unit with this ID already exists."),"Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			connAddr = connAddrInput.getText();
			location = locationInput.getText();
			password = passwordInput.getText();
			autoOpen = autoOpenInput.isSelected();
			fontSet  = fontSetInput.getSelectedItem().toString();
			String t = connTypeInput.getSelectedItem().toString();
			// Any name that is neither of the two network choices becomes "modem".
			if(tcpmuxName.equals(t)) connType = "tcp/mux";
			else if(inetName.equals(t)) connType = "inet";
			else connType = "modem";

			canceled = false;
			// Disposing the dialog ends the blocking show in getNewUnit.
			dialog.dispose();
		}
		if(source == cancelButton) {
			canceled = true;
			dialog.dispose();
		}
	}
	
	/**
	 * Returns null when canceled, otherwise a new UnitData; in edit mode this is a separate
	 * object, not unitToEdit.
	 */
	public UnitData getNewUnit() {
		canceled = true;
	    dialog.show();
	    if(canceled) return null;

		UnitData d = new UnitData();
		d.id = id;
		d.connectionType = connType;
		d.connectionAddress = connAddr;
		d.password = password;
		// An empty location leaves fixedLocation at the UnitData default.
		if(location != null && !"".equals(location)) {
			try {
				// Set only after both parts parse, so input without a comma or with a non-numeric
				// part leaves the location unfixed; the failure is printed and shown to the user.
				// Expects "latitude,longitude", e.g. "40.5, -105.1" gives 40.5 and -105.1; parts
				// past the second are ignored.
				String[] parts = location.split(",");
				d.latitudeOverride = Double.parseDouble(parts[0].trim());
				d.longitudeOverride = Double.parseDouble(parts[1].trim());
				d.fixedLocation = true;
			} catch(Exception | Error ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(dialog.getParent(),TR.get("The location could not be read and was not set."),"Error",JOptionPane.ERROR_MESSAGE);
			}
		}
		d.autoOpen = autoOpen;
		d.fontset = fontSet;
		return d;
	}

}
