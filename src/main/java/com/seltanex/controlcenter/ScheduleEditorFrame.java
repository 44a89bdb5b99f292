package com.seltanex.controlcenter;

import com.seltanex.scheduler.Schedule;
import com.seltanex.util.MediaFetcher;

import java.util.Set;

import javax.swing.JFrame;

/**
 * A window holding a ScheduleEditor; it shows itself when made.
 */
public class ScheduleEditorFrame
{
	public final JFrame frame;
	public final ScheduleEditor editor;

	/**
	 * mode is a MediaFetcher.SCHEDULE_INTERFACE_* value: time-based, data-based or both.
	 */
	public ScheduleEditorFrame(MediaFetcher mediaFetcher, String title, Set<Schedule> schedules, int mode)
	{
		// Sized 600 by 400 and centred on the main window. It is shown only after the editor is in
		// place.
		frame = new JFrame(title);
		editor = new ScheduleEditor(mediaFetcher, mode, schedules);
		frame.getContentPane().add(editor);
		frame.setSize(600, 400);
		frame.setLocationRelativeTo(ControlCenter.frame);
		frame.setVisible(true);
	}
}
