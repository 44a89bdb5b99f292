/*
 * Builds a non-modal form, fills it from an existing schedule when one is given, and turns it into
 * one of three schedule kinds on OK. The message list comes from the unit's librarian: once the
 * handler is registered it asks for the item list and refills the combo box when the list arrives.
 * On OK the new schedule is checked against the other schedules of the same kind, time-based or
 * data-driven; each overlap asks the user, and any answer other than yes keeps the form open.
 * Closing disposes the window and unregisters the handler.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.DayBasedRecurrentSchedule;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ScheduleRequester;

import java.awt.GridLayout;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Makes or changes one schedule: which message of the unit's library, when (once, daily, on some
 * weekdays, or while a data source is in a range) and how important. The window shows itself;
 * the schedule made goes to the requester, after a warning when it overlaps another.
 */
public class ScheduleCreationDialog
{
	/**
	 * The kind combo holds these very String instances and make compares them with ==, so the kind
	 * items must come from these constants.
	 */
	private static final String ONCE = TR.get("Once"), DAILY = TR.get("Daily"), WEEKLY = TR.get("Weekly"), EVENT = TR.get("When a data source is in a range");

	/**
	 * Fills the message list from the unit's library once registered with it.
	 */
	public final LibrarianPacketHandler librarianPacketHandler = new LibrarianPacketHandler()
	{
		@Override
		public void setProtocolHandler(LibrarianProtocol p)
		{
			// Kept so that close can remove the handler from this librarian.
			librarian = p;
			try
			{
				p.requestItemList();
			}
			catch(IOException ex)
			{
				mediaFetcher.showText(TR.get("Unable to get the messages of the unit:") + " " + ex);
			}
		}

		@Override
		public void itemListPacket(LibrarianItemListPacket p)
		{
			// Refilling the combo loses its selection, so the message chosen or typed before is
			// put back after the new items are in.
			SwingUtilities.invokeLater(() -> {
				Object chosen = message.getSelectedItem();
				message.removeAllItems();
				for(String item : p.getItems())
					message.addItem(item);
				message.setSelectedItem(chosen);
			});
		}
	};

	private final MediaFetcher mediaFetcher;
	private LibrarianProtocol librarian;
	private final JDialog dialog = new JDialog(ControlCenter.frame, TR.get("Schedule"));
	private final JComboBox<String> message = new JComboBox<>(), kind = new JComboBox<>();
	/**
	 * Priority from 0 to 255, starting at 1.
	 */
	private final SpinnerNumberModel priority = new SpinnerNumberModel(1, 0, 255, 1);
	private final SpinnerDateModel start = new SpinnerDateModel(), end = new SpinnerDateModel();
	private final JCheckBox[] days = new JCheckBox[7];
	private final JComboBox<Object> source = new JComboBox<>();
	/**
	 * Range bounds from -100000 to 100000; the duration is in seconds, 1 to 86400, starting at 60,
	 * and make multiplies it by 1000.
	 */
	private final SpinnerNumberModel minimum = new SpinnerNumberModel(0, -100000, 100000, 1), maximum = new SpinnerNumberModel(0, -100000, 100000, 1), duration = new SpinnerNumberModel(60, 1, 86400, 1);

	public ScheduleCreationDialog(MediaFetcher mediaFetcher, int mode, Schedule initial, Calendar date, ScheduleRequester requester, int boardWidth, int boardHeight,
			DisplayFontManager fontManager, DataSourcesListModel dataSources, Vector<Schedule> timeBased, Vector<Schedule> dataBased, OperatingEnvironment env)
	{
		this.mediaFetcher = mediaFetcher;
		message.setEditable(true);
		// SCHEDULE_INTERFACE_EVENT offers only the data-source kind, SCHEDULE_INTERFACE_DATE only
		// Once, Daily and Weekly, and any other mode all four.
		if(mode != MediaFetcher.SCHEDULE_INTERFACE_EVENT)
			for(String k : new String[] {ONCE, DAILY, WEEKLY})
				kind.addItem(k);
		if(mode != MediaFetcher.SCHEDULE_INTERFACE_DATE)
			kind.addItem(EVENT);
		start.setValue(date.getTime());
		// The end defaults to one hour (3600000 ms) after the start.
		end.setValue(new Date(date.getTimeInMillis() + 3600000L));
		String[] names = new DateFormatSymbols().getShortWeekdays();
		JPanel week = new JPanel();
		// getShortWeekdays is indexed from 1 with index 0 unused, so box d takes names[d + 1]; box
		// d also stands for bit d of the day mask.
		for(int d = 0; d < 7; d++)
			week.add(days[d] = new JCheckBox(names[d + 1]));
		source.setEditable(true);
		if(dataSources != null)
			for(int i = 0; i < dataSources.eventListModel.getSize(); i++)
				source.addItem(dataSources.eventListModel.getElementAt(i));
		// The message is set before the library list arrives, and the refill in itemListPacket
		// puts it back afterwards.
		if(initial != null)
			show(initial);

		JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
		Object[] rows = {TR.get("Message:"), message, TR.get("Priority:"), new JSpinner(priority), TR.get("When:"), kind, TR.get("Start:"), new JSpinner(start),
				TR.get("End:"), new JSpinner(end), TR.get("Days:"), week, TR.get("Data source:"), source, TR.get("From value:"), new JSpinner(minimum),
				TR.get("To value:"), new JSpinner(maximum), TR.get("Seconds shown:"), new JSpinner(duration)};
		// Strings become labels and everything else is added as a component, filling the
		// two-column grid row by row.
		for(Object r : rows)
			form.add(r instanceof String ? new JLabel((String) r) : (java.awt.Component) r);
		JButton ok = new JButton(TR.get("Ok")), cancel = new JButton(TR.get("Cancel"));
		form.add(cancel);
		form.add(ok);
		cancel.addActionListener(ev -> close());
		ok.addActionListener(ev -> {
			// A missing or blank message keeps the dialog open.
			if(message.getSelectedItem() == null || message.getSelectedItem().toString().trim().isEmpty())
			{
				JOptionPane.showMessageDialog(dialog, TR.get("Please choose the message to schedule."));
				return;
			}
			Schedule s = make();
			// A copy, so that removing the schedule being changed leaves the caller's vector
			// alone; otherwise the changed schedule would be reported as overlapping itself.
			ArrayList<Schedule> others = new ArrayList<>(s.isDataDriven() ? dataBased : timeBased);
			others.remove(initial);
			for(Schedule o : others)
				if(s.conflicts(o) && JOptionPane.showConfirmDialog(dialog, TR.get("The schedule overlaps") + " " + o + ". " + TR.get("Keep it anyway?"), TR.get("Schedule"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
					return;
			// The window closes and the handler is unregistered before the requester gets the
			// schedule.
			close();
			requester.handleRequestedSchedule(s);
		});
		dialog.getContentPane().add(form);
		dialog.pack();
		dialog.setLocationRelativeTo(ControlCenter.frame);
		dialog.setVisible(true);
	}

	/**
	 * Shows the schedule being changed.
	 */
	private void show(Schedule s)
	{
		message.setSelectedItem(s.getScheduledSequence());
		priority.setValue(s.getPriority());
		if(s instanceof SingletonSchedule)
		{
			// The schedule holds seconds since the epoch, and make divides by 1000 to get them;
			// here they become milliseconds again.
			start.setValue(new Date(1000 * ((SingletonSchedule) s).getStartDate()));
			end.setValue(new Date(1000 * ((SingletonSchedule) s).getEndDate()));
		}
		else if(s instanceof DayBasedRecurrentSchedule)
		{
			DayBasedRecurrentSchedule r = (DayBasedRecurrentSchedule) s;
			// Any cycle type other than WEEKLY shows as Daily.
			kind.setSelectedItem(r.cycleType == DayBasedRecurrentSchedule.WEEKLY ? WEEKLY : DAILY);
			// Only hour and minute come from the schedule; the date, seconds and milliseconds are
			// the current ones.
			start.setValue(time(r.startHour, r.startMinute));
			end.setValue(time(r.stopHour, r.stopMinute));
			// Bit d of cycleData checks box d: for example 5 (binary 101) checks boxes 0 and 2.
			for(int d = 0; d < 7; d++)
				days[d].setSelected((r.cycleData & (1 << d)) != 0);
		}
		else if(s.isDataDriven())
		{
			kind.setSelectedItem(EVENT);
			source.setSelectedItem(s.getSourceID());
			minimum.setValue(s.getDataRangeMinimum());
			maximum.setValue(s.getDataRangeMaximum());
			// Milliseconds become whole seconds, at least 1: 500 ms gives 0 after the division and
			// shows as 1.
			duration.setValue(Math.max(1, s.getDuration() / 1000));
		}
	}

	/**
	 * Today's date at the given hour and minute; make later reads back only the hour and minute.
	 */
	private static Date time(int hour, int minute)
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		return c.getTime();
	}

	private Schedule make()
	{
		String title = String.valueOf(message.getSelectedItem());
		int p = priority.getNumber().intValue();
		Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
		from.setTime(start.getDate());
		to.setTime(end.getDate());
		Object k = kind.getSelectedItem();
		// An identity comparison with the constant, which the kind items are.
		if(k == EVENT)
			return new EventSchedule(p, String.valueOf(source.getSelectedItem()), minimum.getNumber().intValue(), maximum.getNumber().intValue(), duration.getNumber().intValue() * 1000, title);
		if(k == ONCE)
			return new SingletonSchedule(p, from.getTimeInMillis() / 1000, to.getTimeInMillis() / 1000, title);
		int mask = 0;
		// For example, boxes 1 and 5 give 2 | 32 = 34.
		for(int d = 0; d < 7; d++)
			mask |= days[d].isSelected() ? 1 << d : 0;
		// Only the hours and minutes of the start and end are kept, and the dates are dropped.
		return new DayBasedRecurrentSchedule(p, k == WEEKLY ? DayBasedRecurrentSchedule.WEEKLY : DayBasedRecurrentSchedule.DAILY, mask,
				from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE), to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE), title);
	}

	private void close()
	{
		dialog.dispose();
		// librarian stays null when the handler was never registered with a librarian.
		if(librarian != null)
			librarian.removeListener(librarianPacketHandler);
	}
}
