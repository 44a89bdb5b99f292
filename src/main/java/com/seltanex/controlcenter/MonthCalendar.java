/*
 * Draws one month as a Swing component that can also be painted as an Icon: a row of weekday
 * labels above up to six week rows, with Sunday in the first column. setDate fixes the month and
 * derives the first-day offset, the day count and the heading. setDays supplies one byte per day,
 * which paintIcon draws as bars inside that day's cell. mouseClicked selects a day; a second click
 * on the same day passes that day's entry from setSchedules to the MediaFetcher. The cell sizes
 * are static, so setCellSize changes the geometry that every instance uses.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

public class MonthCalendar extends JComponent implements Icon, MouseListener
{
	/**
	 * One bitmask per day of the month, indexed from 0; bit j lights bar j in that day's cell.
	 */
	private byte[] days;

	private static int cellWidth = 32;
	private static int cellHeight = 24;
	/**
	 * With the default 24-pixel cell this is 3, so the eight possible bars stack to fill the cell
	 * exactly.
	 */
	private static int barHeight = cellHeight >> 3;
	private static int widgetWidth = 7 * cellWidth;
	/**
	 * Seven rows: the label row plus at most six week rows.
	 */
	private static int widgetHeight = 7 * cellHeight;

	private long date;
	/**
	 * Number of empty cells before day 1, from 0 when the month starts on Sunday to 6 when it
	 * starts on Saturday.
	 */
	private int skipDays;
	/**
	 * Zero-based day of the month that gets the outlined box when drawTodayBox is set.
	 */
	private int today;
	private int totalDays;
	private Calendar firstDayCalendar;
	private Calendar lastDayCalendar;

	private Set[] schedules;

	/**
	 * Zero-based selected day, or -1 when nothing is selected; both setDate methods reset it.
	 */
	private int selectedDay = -1;

	private int boardWidth;
	private int boardHeight;
	private DisplayFontManager fontManager;
	private SchedulerProtocol scheduler;
	private ScheduleEditor[] editors = new ScheduleEditor[31];

	private String heading;
	private boolean drawHeading=false;
	private boolean drawTodayBox=true;

	private DataSourcesListModel dataSourcesListModel;
	private MediaFetcher mediaFetcher;

	public MonthCalendar(MediaFetcher fetcher, long date, DisplayFontManager font,
		SchedulerProtocol scheduler, DataSourcesListModel dataSources)
	{
		// Supplies a new 31-byte array, so no day shows any bars until setDays is called.
		this(fetcher, date, font, scheduler, dataSources, new byte[31]);
		for (int i = 0; i < 31; i++)
			days[i] = 0;
	}

	public MonthCalendar(MediaFetcher fetcher, long date, DisplayFontManager font,
		SchedulerProtocol scheduler, DataSourcesListModel dataSources, byte[] days)
	{
		mediaFetcher = fetcher;
		fontManager = font;
		this.scheduler = scheduler;
		dataSourcesListModel = dataSources;
		setDate(date);
		setDays(days);

		// One pixel is added to each side so the outline drawn at widgetWidth and widgetHeight
		// stays inside the component.
		Dimension d = new Dimension(widgetWidth + 1, widgetHeight + 1);

		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);

		addMouseListener(this);
	}

	public MonthCalendar(MediaFetcher fetcher, int year, int month,	DisplayFontManager font,
		SchedulerProtocol scheduler, DataSourcesListModel dataSources)
	{
		this(fetcher, year, month, font, scheduler, dataSources, new byte[31]);
		for (int i = 0; i < 31; i++)
			days[i] = 0;
	}

	public MonthCalendar(MediaFetcher fetcher, int year, int month,	DisplayFontManager font,
		SchedulerProtocol scheduler, DataSourcesListModel dataSources, byte[] days)
	{
		mediaFetcher = fetcher;
		fontManager = font;
		this.scheduler = scheduler;
		dataSourcesListModel = dataSources;
		setDate(year,month);
		setDays(days);

		Dimension d = new Dimension(widgetWidth + 1, widgetHeight + 1);

		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);

		addMouseListener(this);
	}

	/**
	 * Rewrites the shared static sizes and resizes only this component; other instances pick up
	 * the new cells on their next paint.
	 */
	public void setCellSize(int w,int h) {
		cellWidth = w;
		cellHeight = h;
		barHeight = cellHeight>>3;
		widgetWidth = 7*cellWidth;
		widgetHeight = 7*cellHeight;
		Dimension d = new Dimension(widgetWidth+1, widgetHeight+1);
		setPreferredSize(d);
		setMinimumSize(d);
		setMaximumSize(d);
	}

	public void drawHeading(boolean v) {
		drawHeading = v;
	}

	public String getHeading() {
		return heading;
	}

	private Calendar c = Calendar.getInstance();
	private static final int[] dayCount = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	private int year;
	private int month;
	private final String[] MONTH_NAMES = {
		TR.get("January"),
		TR.get("February"),
		TR.get("March"),
		TR.get("April"),
		TR.get("May"),
		TR.get("June"),
		TR.get("July"),
		TR.get("August"),
		TR.get("September"),
		TR.get("October"),
		TR.get("November"),
		TR.get("December")
	};
	private String monthName;
	/**
	 * Takes milliseconds, fills every derived field from that moment in the default time zone,
	 * marks its day as today and clears the selection.
	 */
	public void setDate(long date) {
		this.date = date;
		c.setTimeInMillis(date);
		today = c.get(Calendar.DAY_OF_MONTH)-1;
		year = c.get(Calendar.YEAR);
		// Gregorian leap rule: 2024 and 2000 give 29 days, 1900 gives 28; this writes into the
		// shared static table.
		dayCount[1] = (year%4 == 0 && year%100 != 0) || year%400 == 0 ? 29 : 28;
		month = c.get(Calendar.MONTH); // 0=January
		totalDays = dayCount[month];
		monthName = MONTH_NAMES[month]; // 0=January
		heading = monthName + " " + year;
		firstDayCalendar = new GregorianCalendar(year, month, 1);		// First day of month
		lastDayCalendar = new GregorianCalendar(year, month, totalDays, 23, 59, 59);
		// DAY_OF_WEEK counts Sunday as 1, so a month starting on a Wednesday (4) leaves 3 blank
		// cells.
		skipDays = firstDayCalendar.get(Calendar.DAY_OF_WEEK)-1;
		drawTodayBox = true;

		selectedDay = -1;
	}

  /**
   * Month is zero-based, as with Calendar; no day is treated as today, so no today box is drawn.
   */
  public void setDate(int year, int month) {
		this.year = year;
		this.month = month;
		dayCount[1] = (year%4 == 0 && year%100 != 0) || year%400 == 0 ? 29 : 28;
		totalDays = dayCount[month];
		today = 0;
		monthName = MONTH_NAMES[month]; // 0=January
		heading = monthName + " " + year;
		firstDayCalendar = new GregorianCalendar(year, month, 1);		// First day of month
		// Stored in seconds, matching getFirstDate.
		date = firstDayCalendar.getTimeInMillis() / 1000; 
		lastDayCalendar = new GregorianCalendar(year, month, totalDays, 23, 59, 59);
		skipDays = firstDayCalendar.get(Calendar.DAY_OF_WEEK)-1;
		drawTodayBox = false;

		selectedDay = -1;
	}

	public long getFirstDate() {
		return firstDayCalendar.getTimeInMillis() / 1000;
	}

	/**
	 * Seconds at 23:59:59 on the last day, so the pair from getFirstDate and getLastDate spans the
	 * whole month.
	 */
	public long getLastDate() {
		return lastDayCalendar.getTimeInMillis() / 1000;
	}

	public int getYear() {
		return year;
	}
	public int getMonth() { 
		return month; // 0=January
	}
	public int getDayCount() {
		return totalDays;
	}

	public void setDays(byte[] days) {
		this.days = days;
	}

	/**
	 * Each editor that exists gets the set at its own day index, so s must have an entry for each
	 * such index.
	 */
	public void setSchedules(Set[] s) {
		schedules = s;
		for (int i = 0; i < editors.length; i++)
			if (editors[i] != null)
				editors[i].setSchedules(s[i]);
	}

	@Override
	public int getIconWidth() {
		return widgetWidth;
	}

	@Override
	public int getIconHeight() {
		return widgetHeight;
	}

	String[] labels =
	{
		TR.get("Sun"),
		TR.get("Mon"),
		TR.get("Tue"),
		TR.get("Wed"),
		TR.get("Thu"),
		TR.get("Fri"),
		TR.get("Sat")
	};

	private static final Color HIGHLIGHT_GREEN = new Color(144, 255, 176);
	private static final Color SELECTION_GRAY = new Color(144, 144, 144, 144);

	@Override
	public void paintIcon(Component c,Graphics g,int x,int y) {
		g.setPaintMode();
		g.setColor(Color.WHITE);
		g.fillRect(x,y,widgetWidth,widgetHeight);

		FontMetrics metrics = g.getFontMetrics();
		int fontAscent = metrics.getAscent();

		g.setColor(Color.LIGHT_GRAY);
		for(int i=1; i<7; i++) {
			g.drawLine(x,y+i*cellHeight,x+widgetWidth,y+i*cellHeight);
			g.drawLine(x+i*cellWidth,y+cellHeight,x+i*cellWidth,y+widgetHeight);
		}

		if(drawHeading) {
			g.setColor(Color.BLACK);
			int w = metrics.stringWidth(heading);
			int cx = (widgetWidth - w) /2;
			g.drawString(heading, cx, y+fontAscent+1);
		}

		g.setColor(Color.BLACK);
		g.setFont(g.getFont().deriveFont(Font.PLAIN, 12));
		for(int i=0; i<7; i++) {
			g.drawString(labels[i],x+(i*cellWidth)+5,y+cellHeight-2);
		}

		// each set bit of a day's byte marks one bar within that day's cell
		g.setColor(HIGHLIGHT_GREEN);
		// Day i sits in column (i+skipDays)%7 and row 1+(i+skipDays)/7; with skipDays 3, day index
		// 4 lands in column 0 of row 2, at y = 48 for 24-pixel cells.
		for (int i = 0; i < dayCount[month]; i++)
			for (int j = 0; j < 8; j++)
				if ((days[i] & 1 << j) == 1 << j)
					g.fillRect(x + ((i + skipDays) % 7) * cellWidth+1, y + (1 + ((i + skipDays) / 7)) * cellHeight + j * barHeight+1,
										 cellWidth-1, barHeight);

		if (selectedDay > -1)
		{
			g.setColor(SELECTION_GRAY);
			// Translucent gray fill, then a dark outline one pixel further out, mark the selected
			// day without hiding its bars.
			g.fillRect(x + ((selectedDay + skipDays) % 7) * cellWidth + 2, y + (1 + ((selectedDay + skipDays) / 7)) * cellHeight + 2,
				cellWidth - 2, cellHeight - 2);
			g.setColor(Color.DARK_GRAY);
			g.drawRect(x + ((selectedDay + skipDays) % 7) * cellWidth + 1, y + (1 + ((selectedDay + skipDays) / 7)) * cellHeight + 1,
				cellWidth - 2, cellHeight - 2);
		}

		g.setColor(Color.BLACK);
		for(int i=0; i<totalDays; i++) {
			String s = Integer.toString(i+1);
			// Numbers are right-aligned 2 pixels from the cell's right edge, with the baseline 3
			// pixels above the cell's bottom.
			g.drawString(s, x+((i+skipDays)%7)*cellWidth+cellWidth-metrics.stringWidth(s)-2,
										y+(2+(i+skipDays)/7)*cellHeight-3);
		}

		g.setColor(Color.BLACK);
		g.drawRect(x,y,widgetWidth,widgetHeight);

		// Drawn last so the box sits above the bars, the selection and the numbers.
		if(drawTodayBox) {
			g.setColor(Color.BLACK);
			g.drawRect(x+((today+skipDays)%7)*cellWidth+1,y+(1+((today+skipDays)/7))*cellHeight+1,
				cellWidth-2,cellHeight-2);
		}
	}

	@Override
	public void paint(Graphics g) {
		// Paints at the origin; paintIcon does not read its component argument.
		paintIcon(null,g,0,0);
	}

	public void setBoardSize(int w, int h) {
		boardWidth = w;
		boardHeight = h;
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	private final String[] WEEKDAYS = {
		TR.get("Sunday"),
		TR.get("Monday"),
		TR.get("Tuesday"),
		TR.get("Wednesday"),
		TR.get("Thursday"),
		TR.get("Friday"),
		TR.get("Saturday")
	};

	@Override
	public void mouseClicked(MouseEvent ev) {
		int x = ev.getX() / cellWidth;
		// A click on the label row counts as the first week row.
		int y = Math.max(ev.getY() / cellHeight - 1, 0);
		// Clamping keeps the day in range: with skipDays 3 and 32-pixel cells, a click at x=40
		// gives column 1, and 1-3 is clamped to day index 0, the 1st; clicks past the last day
		// pick the last day.
		int day = Math.min(Math.max(7 * y + x - skipDays, 0), totalDays - 1);

		// a second click on the selected day opens its schedules
		if (day == selectedDay)
		{
			// Expects setSchedules to have supplied an array with an entry for this day; the
			// calendar passed has a one-based day of the month.
			mediaFetcher.manageSchedules(1, schedules[day],
				new GregorianCalendar(year, month, day + 1));
		} 
		else 
		{
			selectedDay = day;
			repaint();
		}
	}
}
