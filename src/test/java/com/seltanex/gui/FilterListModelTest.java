/*
 * Checks that FilterListModel, which shows only the entries matching a search field's text, drops
 * a selected row once a narrower filter hides it, and that addSorted makes a new entry visible.
 */
package com.seltanex.gui;

import static org.junit.Assert.assertEquals;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FilterListModelTest
{
	@Test
	public void narrowingTheFilterDropsTheSelectedRowsThatAreGone() throws Exception
	{
		// On the event thread, as the field's own listener puts its placeholder back through it.
		SwingUtilities.invokeAndWait(() -> {
			JTextField search = new JTextField();
			FilterListModel<String> model = new FilterListModel<>(search, "Search...", false);
			model.addElement("Parkside");
			model.addElement("Riverside");
			JList<String> list = new JList<>(model);
			list.setSelectedIndex(1);
			// Typing "park" leaves only "Parkside" visible, so the selected "Riverside" at index 1
			// is hidden and the selection becomes -1.
			search.setText("park");
			assertEquals(1, model.getSize());
			assertEquals(-1, list.getSelectedIndex());
		});
	}

	@Test
	public void sortedInsertShowsTheNewEntry()
	{
		// Made off the event thread with a fresh, empty field.
		FilterListModel<String> model = new FilterListModel<>(new JTextField(), "Search...", false);
		model.addSorted("Parkside");
		assertEquals(1, model.getSize());
	}
}
