/*
 * Modal, ownerless dialog that lets the user pick one or more items from a list and returns them,
 * or null when canceled. getSelection and getSelections each reset the canceled flag, fill the
 * list from the given array, show the dialog and block until a button disposes it. Only the OK
 * handler clears the flag. A selection listener enables OK while an item is selected.
 */
package com.seltanex.gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

public class ListDialog<T> extends JDialog {
	private static final long serialVersionUID = 1L;
	private JTextArea info;
	private DefaultListModel<T> listModel;
	private JList<T> list;
	/**
	 * True unless OK closed the dialog, so closing the window by its frame counts as a cancel.
	 */
	boolean canceled = true;
	private JButton okButton;

	public ListDialog() {
		super((Frame) null, true); // modal
		createGUI();
	}

	private void createGUI() {
		Box c = Box.createVerticalBox();
		setContentPane(c);
		info = new JTextArea();
		info.setEditable(false);
		info.setWrapStyleWord(true);
		// add on a JDialog goes to the content pane, so the instructions sit above the list.
		add(info);
		listModel = new DefaultListModel<T>();
		list = new JList<T>(listModel);
		JScrollPane sp = new JScrollPane(list);
		sp.setPreferredSize(new Dimension(480, 640));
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
		button.addActionListener(a -> {
			canceled = false;
			dispose();
		});

		list.addListSelectionListener(e -> okButton.setEnabled(list.getSelectedIndex() != -1));
	}

	/**
	 * Takes a ListSelectionModel mode; JList allows multiple intervals by default, so picking a
	 * single item needs SINGLE_SELECTION set here.
	 */
	public void setListSelectionMode(int mode) {
		list.setSelectionMode(mode);
	}

	// shows the dialog and returns the selected item, or null if canceled
	public T getSelection(String instructions, String okName, T[] choices, ListCellRenderer<T> renderer) {
		canceled = true;
		if (instructions != null)
			info.setText(instructions);
		else
			info.setVisible(false);
		if (okName == null)
			okButton.setText("OK");
		else
			okButton.setText(okName);

		// Clearing first keeps a reused dialog from showing earlier choices; a null renderer
		// leaves the one set before in place.
		listModel.clear();
		for (T el : choices)
			listModel.addElement(el);
		if (renderer != null) {
			list.setCellRenderer(renderer);
		}
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		if (canceled)
			return null;
		System.out.println("Returning " + list.getSelectedValue());
		return list.getSelectedValue();
	}
	
	public List<T> getSelections(String instructions, String okName, T[] choices, ListCellRenderer<T> renderer) {
		canceled = true;
		if (instructions != null)
			info.setText(instructions);
		else
			info.setVisible(false);
		if (okName == null)
			okButton.setText("OK");
		else
			okButton.setText(okName);

		listModel.clear();
		for (T el : choices)
			listModel.addElement(el);
		if (renderer != null) {
			list.setCellRenderer(renderer);
		}
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
		if (canceled)
			return null;
		System.out.println("Returning " + list.getSelectedValuesList());
		// Returns the selected items in list order.
		return list.getSelectedValuesList();
	}
	
}
