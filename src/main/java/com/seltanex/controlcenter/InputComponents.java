package com.seltanex.controlcenter;

import com.seltanex.util.ComboBoxDataString;

import javax.swing.JComboBox;
import javax.swing.JTextField;

/**
 * The inputs of one typed-in stage of a message: its text, its seconds and its transition.
 */
class InputComponents
{
	final MessageGroup messageGroup = new MessageGroup();
	final JComboBox<ComboBoxDataString> specialEffectsInput = new JComboBox<>();

	static class MessageGroup
	{
		final JTextField textInput = new JTextField(20);
		/**
		 * Starts at 2; nothing here checks that it holds a number.
		 */
		final JTextField secondsInput = new JTextField("2", 4);
	}
}
