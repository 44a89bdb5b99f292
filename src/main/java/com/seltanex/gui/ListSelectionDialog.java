/*
 * Modal, ownerless dialog that shows one checkbox per string choice and returns the texts of the
 * checked ones, or null when canceled. getSelection rebuilds the checkboxes on each call, shows
 * the dialog and blocks until a button disposes it. Each checkbox click reruns
 * enableOkButtonIfAppropriate, which enables OK if at least one box is checked.
 */
package com.seltanex.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ListSelectionDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private JTextArea info;
	private Box optionPane;
	private final ArrayList<JCheckBox> options =  new ArrayList<>();
	/**
	 * Set to true by every getSelection call and cleared only by OK, so closing the window by its
	 * frame is treated as a cancel.
	 */
	boolean canceled = true;
	private JButton okButton;

	public ListSelectionDialog() {
		super((Frame) null, true); // modal
		createGUI();
	}

	private void createGUI() {
		Box c = Box.createVerticalBox();
		setContentPane(c);
		info = new JTextArea();
		info.setEditable(false);
		info.setWrapStyleWord(true);
		add(info);
		optionPane = Box.createVerticalBox();
		JScrollPane sp = new JScrollPane(optionPane);
		sp.setPreferredSize(new Dimension(340, 480));
		c.add(sp);

		Box bar = Box.createHorizontalBox();
		c.add(bar);
		AbstractButton button;
		button = new JButton("Cancel");
		bar.add(button);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				canceled = true;
				dispose();
			}
		});
		bar.add(Box.createHorizontalGlue());
		button = okButton = new JButton("OK");
		bar.add(button);
		button.setEnabled(false);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				canceled = false;
				dispose();
			}
		});
		
	}
	
	private void enableOkButtonIfAppropriate() {
		boolean enabled = false;
		for(JCheckBox b : options)
			if(b.isSelected())
				enabled = true;
		okButton.setEnabled(enabled);
	}

	// shows the dialog and returns the checked choices, or null if canceled
	public String[] getSelection(String instructions, String okName, String[] choices) {
		canceled = true;
		if (instructions != null)
			info.setText(instructions);
		else
			info.setVisible(false);
		if (okName == null)
			okButton.setText("OK");
		else
			okButton.setText(okName);

		// Both the visible boxes and the list are emptied, so a reused dialog holds only the
		// current choices.
		optionPane.removeAll();
		options.clear();
		for (String choice : choices) {
			JCheckBox box = new JCheckBox(choice);
			options.add(box);
			optionPane.add(box);
			box.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					enableOkButtonIfAppropriate();
				}
			});
		}
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		if (canceled)
			return null;
		// Results follow the order of choices; duplicate choice strings give separate boxes, and
		// each checked box adds its text.
		ArrayList<String> chosen = new ArrayList<>();
		for(JCheckBox box : options) {
			if(box.isSelected())
				chosen.add(box.getText());
		}
		return chosen.toArray(new String[chosen.size()]);
	}

}
