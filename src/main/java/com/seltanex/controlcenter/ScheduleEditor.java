/*
 * Shows a set of schedules in a list whose renderer adds a mark to those whose message title is
 * not among the library titles received last. The owner must register both handlers: the scheduler
 * one supplies the protocol that changes are sent through, and the librarian one supplies the
 * titles. New and Edit go through the MediaFetcher's schedule dialog; a change is sent as a cancel
 * of the old schedule followed by the new one. The list itself changes only when setSchedules is
 * called.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.MediaFetcher;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The unit's schedules of one kind (time-based or data-based), listed with buttons to add, change
 * and cancel them. Schedules whose message is not in the unit's library are marked.
 */
public class ScheduleEditor extends JPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Gives the editor the unit's scheduler when registered with it.
	 */
	public final SchedulerPacketHandler schedulerPacketHandler = new SchedulerPacketHandler()
	{
		@Override
		public void setProtocolHandler(SchedulerProtocol p)
		{
			scheduler = p;
		}
	};

	/**
	 * Keeps the titles in the unit's library.
	 */
	public final LibrarianPacketHandler librarianPacketHandler = new LibrarianPacketHandler()
	{
		@Override
		public void itemListPacket(LibrarianItemListPacket p)
		{
			// The set is replaced as a whole, so the renderer reading the volatile field sees
			// either the old set or the new one; the repaint runs on the event thread.
			titles = new HashSet<>(Arrays.asList(p.getItems()));
			SwingUtilities.invokeLater(list::repaint);
		}
	};

	private final MediaFetcher mediaFetcher;
	private final int mode;
	private final DefaultListModel<Schedule> schedules = new DefaultListModel<>();
	private final JList<Schedule> list = new JList<>(schedules);
	private SchedulerProtocol scheduler;
	/**
	 * Null until the first list arrives, and while it is null no schedule is marked.
	 */
	private volatile Set<String> titles;

	public ScheduleEditor(MediaFetcher mediaFetcher, int mode, Set<Schedule> initial)
	{
		super(new BorderLayout());
		this.mediaFetcher = mediaFetcher;
		this.mode = mode;
		DefaultListCellRenderer renderer = new DefaultListCellRenderer();
		// Wraps the default renderer and only changes the text it is given.
		list.setCellRenderer((l, s, index, selected, focus) -> renderer.getListCellRendererComponent(l,
				s + (titles == null || titles.contains(s.getScheduledSequence()) ? "" : " " + TR.get("(message not in the library)")), index, selected, focus));
		add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		JButton add = new JButton(TR.get("New...")), edit = new JButton(TR.get("Edit...")), cancel = new JButton(TR.get("Delete"));
		add.addActionListener(ev -> edit(null));
		edit.addActionListener(ev -> {
			if(list.getSelectedValue() != null)
				edit(list.getSelectedValue());
		});
		cancel.addActionListener(ev -> {
			// Delete sends a cancel with no replacement, after the user confirms.
			Schedule old = list.getSelectedValue();
			if(old != null && JOptionPane.showConfirmDialog(this, TR.get("Delete the schedule") + " " + old + "?", TR.get("Delete"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				send(old, null);
		});
		buttons.add(add);
		buttons.add(edit);
		buttons.add(cancel);
		add(buttons, BorderLayout.SOUTH);
		setSchedules(initial);
	}

	/**
	 * Clears and refills the model in the set's iteration order.
	 */
	public void setSchedules(Set<Schedule> set)
	{
		schedules.clear();
		for(Schedule s : set)
			schedules.addElement(s);
	}

	/**
	 * Asks for a new schedule, or a change to one; the unit cancels the old one and takes the
	 * new one.
	 */
	private void edit(Schedule old)
	{
		// The dialog starts at the current time, and a null answer sends nothing.
		mediaFetcher.getSchedule(mode, old, Calendar.getInstance(), s -> {
			if(s != null)
				send(old, s);
		});
	}

	private void send(Schedule old, Schedule replacement)
	{
		try
		{
			// A missing scheduler is reported through the same message as a failed send.
			if(scheduler == null)
				throw new IOException(TR.get("not connected to the unit's scheduler"));
			// The cancel goes first; if it throws, the replacement is not sent.
			if(old != null)
				scheduler.cancelSchedule(old);
			if(replacement != null)
				scheduler.send(replacement);
		}
		catch(IOException ex)
		{
			mediaFetcher.showText(TR.get("Unable to change the schedules:") + " " + ex);
		}
	}
}
