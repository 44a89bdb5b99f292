/*
 * Shows a standalone, non-modal window holding editable, word-wrapped text and a Done button that
 * closes it. The constructor builds the window and makes it visible, so creating the object is
 * enough to display it.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextDialog implements ActionListener {

	private final JDialog dialog;
	private final JTextArea userText;
	private JButton doneButton;

	public TextDialog(String title, String message) {

		// A null owner with modal false lets this window stay open beside others without blocking
		// them.
		dialog = new JDialog((Dialog)null, title, false);
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout( contentPane, BoxLayout.PAGE_AXIS));
		
		userText = new JTextArea(message);
		userText.setEditable(true);
		userText.setLineWrap(true);
		userText.setWrapStyleWord(true);
		userText.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.BLACK), 
                BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		
		userText.setMargin(new Insets(4,8,4,8));
		
		JScrollPane scrollpane = new JScrollPane(userText);
		// The huge preferred size makes the scroll pane take all the space the vertical box layout
		// offers; setSize below fixes the real window size.
		scrollpane.setPreferredSize(new Dimension(10000,10000));
		contentPane.add(scrollpane);

		Container c = Box.createHorizontalBox();
		contentPane.add(c);
		
		// Glue before the button pushes it to the right end of the row.
		c.add(Box.createHorizontalGlue());
		
		JButton button = doneButton = new JButton("Done");
		button.addActionListener(this);
		c.add(button);

		JRootPane rootPane = dialog.getRootPane();
		// As the root pane's default button, Done is the button the root pane activates for its
		// default-button key.
		rootPane.setDefaultButton(doneButton);
		
		dialog.pack();
		dialog.setSize(700, 300);
		dialog.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();

		// Only the Done button is listened to; disposing closes the window, and the edited text
		// goes with it.
		if(source == doneButton) {
			dialog.dispose();
		}

	}

}
