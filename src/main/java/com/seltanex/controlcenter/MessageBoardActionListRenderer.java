package com.seltanex.controlcenter;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows a queued action with how many of its units are done, yellow while it runs, then green
 * when every unit succeeded and red when one failed.
 */
public class MessageBoardActionListRenderer extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		MessageBoardAction a = (MessageBoardAction) value;
		// Done means succeeded plus failed. For example, 2 of 5 finished shows "<action> (2/5)".
		super.getListCellRendererComponent(list, a + " (" + (a.succeeded.size() + a.failed.size()) + "/" + a.totalUnitCount() + ")", index, isSelected, cellHasFocus);
		// failure() and success() both need every unit finished, so any unit pending or running
		// shows yellow. An action with no units counts as succeeded and shows green.
		setForeground(a.failure() ? Color.RED : a.success() ? Color.GREEN : Color.YELLOW);
		return this;
	}
}
