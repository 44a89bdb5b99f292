package com.seltanex.util;

/** A combo-box entry: shows its label, carries a number. */
public class ComboBoxDataString
{
	private final String label;
	public final int choice;

	public ComboBoxDataString(String label, int choice)
	{
		this.label = label;
		this.choice = choice;
	}

	/**
	 * JComboBox shows an item's toString, so only the label appears.
	 */
	@Override
	public String toString()
	{
		return label;
	}
}
