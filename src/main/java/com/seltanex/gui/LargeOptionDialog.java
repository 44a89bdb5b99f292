/*
 * Shows a modal dialog with a wrapping text area, editable if asked, above two buttons, and
 * reports which button closed it. The constructor builds everything. queryUser then blocks inside
 * setVisible until actionPerformed disposes the dialog, and returns the yes flag that the handler
 * set. The text is copied into the text field only by the yes button, so getText is meaningful
 * after queryUser returned true.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LargeOptionDialog implements ActionListener {
	JDialog dialog;
	/**
	 * Stays false unless the yes button was pressed; closing the window by its frame on a first
	 * use also leaves it false, because no handler runs.
	 */
	boolean yes;
	JButton yesButton, noButton;
	private final JTextArea userText;
	private String text;
	
	public LargeOptionDialog(Frame owner, String title, String message, String yesOption, String noOption, boolean yesIsDefault, boolean editable) {
		dialog = new JDialog(owner, title, true);
		
		Container content = dialog.getContentPane();
		content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
		
		userText = new JTextArea(message);
		userText.setEditable(editable);
		userText.setLineWrap(true);
		userText.setWrapStyleWord(true);
		userText.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		userText.setMargin(new Insets(4, 8, 4, 8));
		JScrollPane sp = new JScrollPane(userText);
		sp.setPreferredSize(new Dimension(10000, 10000));
		content.add(sp);

		Container c = Box.createHorizontalBox();
		content.add(c);
		c.add(Box.createHorizontalGlue());
		AbstractButton button;
		button = noButton = new JButton(noOption);
		button.addActionListener(this);
		c.add(button);
		c.add(Box.createHorizontalStrut(10));
		button = yesButton = new JButton(yesOption);
		button.addActionListener(this);
		c.add(button);
		
		JRootPane rootPane = dialog.getRootPane();
		// Enter activates the chosen default button.
		rootPane.setDefaultButton(yesIsDefault ? yesButton : noButton);
		
		dialog.pack();
		// This size replaces the packed size, which the 10000-pixel preferred size of the scroll
		// pane would make very large.
		dialog.setSize(700, 300);
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if(source == yesButton) {
			text = userText.getText();
			yes = true;
			dialog.dispose();
		}
		if(source == noButton) {
			yes = false;
			dialog.dispose();
		}
	}

	public String getText() {
		return text;
	}

	public boolean queryUser() {
		dialog.setVisible(true);
		return yes;
	}
	
	/**
	 * Call this before queryUser, since queryUser blocks until the dialog closes.
	 */
	public void setCaretAtEnd() {
		userText.setCaretPosition(userText.getText().length());
	}
}
