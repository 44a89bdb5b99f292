/*
 * Shows one power unit as a row in a Swing JList and keeps that row's readings up to date. The
 * constructor registers an inner Manager listener on the unit's MessageBoardCommunicator.
 * Manager's callbacks store each reply in a field and call repaint. connect() opens the link and
 * then asks for every reading; the replies come back through those callbacks. The list draws rows
 * through the shared EntryRenderer, which passes its bounds to the entry, calls the entry's
 * paintComponent and records the list so that repaint() can redraw it.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;
import com.seltanex.util.NetworkConnectClient;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Formatter;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class PowerUnitListEntry extends JComponent implements NetworkConnectClient, MouseListener, Comparable<PowerUnitListEntry>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Indexed by the severity from statusDescription: 0 is green, 1 yellow and 2 red. Any other
	 * severity falls outside the array and throws.
	 */
	private static final Color[] STATUS_COLORS = {
	        new Color(0, 255, 0),
	        new Color(255, 255, 0),
	        new Color(255, 0, 0)
	};

	private PowerUnitManagementPage myPage;
	
	public final MessageBoardCommunicator comm;

	public UnitData unitData;

	// Display modes
	public static final int COMPACT_MODE = 0;
	public static final int NORMAL_MODE = 1;
	public static final int DETAIL_MODE = 2;

	ArrayList<Component> compactComponents = new ArrayList<Component>();
	ArrayList<Component> normalComponents = new ArrayList<Component>();
	ArrayList<Component> detailComponents = new ArrayList<Component>();

	/**
	 * Chooses the preferred and maximum height, and whether paintComponent draws the second row of
	 * details.
	 */
	private int displayMode = NORMAL_MODE;

	public boolean selected = false;
	
	public String id;
	public String locationDescription;
	public String solarnetID;
	
	public boolean unitConnectedToServer = true;

	// Various unit components this class needs to keep track of

	double batteryVoltage = -1;
	/**
	 * Stays null until nowPlaying reports a sequence, and paintComponent skips the message column
	 * while it is null.
	 */
	Sequence currentlyPlayingMessage = null;
	int signStatusCode = -1;
	double[] batteryHistory = new double[0];
	int photocellReading;
	/**
	 * Default limits that photocellText shows until photocellLimits replaces them.
	 */
	int photocellMinimum = 1500;
	int photocellMaximum = 3750;
	
	/**
	 * Uptime and runtime are stored in seconds, and each has the wall-clock millisecond time at
	 * which it arrived, so painting can add the time elapsed since then.
	 */
	long unitUptime;
	long unitUptimeTime;
	long unitRuntime;
	long unitRuntimeTime;
	
	/**
	 * -1000 lies outside any real coordinate and marks a position that has not been received yet.
	 */
	public double latitude = -1000;
	public double longitude = -1000;
	
	public MsgSetNotifications.NotificationGroup.Notification[] notifications;

	/**
	 * Filled in by Manager callbacks; while statusText or projectedRuntime is empty, that field is
	 * not drawn.
	 */
	String statusText = "";
	Color statusColor = Color.BLACK;
	String gpsText = "";
	String projectedRuntime = "";
	String photocellText = "";
	String temperatureText = "";
	String runtimeText = "";
	
	public PowerUnitListEntry(PowerUnitManagementPage powerUnitManagementPage, UnitData unit, MessageBoardCommunicator comm)
	{
		this.myPage = powerUnitManagementPage;
		this.unitData = unit;
		this.comm = comm;
		this.id = unitData.id;
		this.solarnetID = unitData.solarnetID;
		this.locationDescription = unitData.description;
		// The listener is registered before any request is sent, so no reply from connect() is
		// missed.
		comm.addListener(new Manager());
		createGUI();
	}

	private void createGUI()
	{
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		setBackground(Color.BLACK);
		setForeground(Color.WHITE);

		addMouseListener(this);
	}

	public void setDisplayMode(int mode)
	{
		// Skips revalidation when the mode is unchanged; otherwise revalidate makes the layout ask
		// again for the new sizes.
		if (mode == displayMode)
			return;

		displayMode = mode;
		revalidate();
	}

	@Override
	public Dimension getMinimumSize()
	{
		return new Dimension(100, 30);
	}

	@Override
	public Dimension getPreferredSize()
	{
		// Height grows with the mode, from compact to normal to detail; width is fixed at 100 and
		// the list stretches it.
		switch (displayMode)
		{
		case COMPACT_MODE:
			return new Dimension(100, 48);

		case DETAIL_MODE:
			return new Dimension(100, 400);

		case NORMAL_MODE:
		default:
			return new Dimension(100, 72);

		}
	}

	@Override
	public Dimension getMaximumSize()
	{
		switch (displayMode)
		{
		case COMPACT_MODE:
			return new Dimension(5000, 40);

		case DETAIL_MODE:
			return new Dimension(5000, 320);

		case NORMAL_MODE:
		default:
			return new Dimension(5000, 62);
		}
	}

	@Override
	public void paintComponent(Graphics g)
	{
		// Formatter appends to its buffer, so this one formats only the voltage; the runtime text
		// gets a fresh Formatter.
		Formatter formatter = new Formatter();

		Graphics2D g2d = (Graphics2D) g;

		int width = getWidth();
		int height = getHeight();

		FontMetrics fontMetrics = g2d.getFontMetrics();

		Color textColor = new Color(255, 255, 255);
		Color backgroundColor = new Color(32, 32, 32);

		int fontHeight = fontMetrics.getHeight();
		int fontAscent = fontMetrics.getAscent();
		// Centres the first row inside a 48-pixel band. For example, a font height of 16 gives
		// (48-16)/2 = 8, and the baseline sits at 8 plus the ascent.
		int adjustedYPos = (48 - fontHeight) / 2;

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int x = 10;
		int y = adjustedYPos + fontAscent;

		g2d.setColor(backgroundColor);
		g2d.fillRect(0, 0, width, height);

		// Display unit ID, always in the same place.
		g2d.setColor(textColor);
		g2d.drawString(unitData.id, x, y);

		// Display status, always in the same place.
		if (!"".equals(statusText))
		{
			x = 300;

			g2d.setColor(statusColor);

			g2d.drawString(statusText, x, y);
		}

		// Display currently displaying message, always in the same place.
		if (currentlyPlayingMessage != null)
		{
			x = 600;
			g2d.setColor(textColor);

			String title = currentlyPlayingMessage.getTitle();
			if ("_blank".equals(title))
			{
				title = "[" + TR.get("Blank") + "]";
			}
			else
			{
				title = '"' + title + '"';
			}
			g2d.drawString(title, x, y);
		}

		// Display voltage, in right justified position.

		x = width - fontMetrics.stringWidth("13.99V") - 8;

		// batteryVoltage starts at -1, so nothing is drawn until a positive reading arrives. The
		// column is sized from the width of "13.99V", which keeps its left edge fixed.
		if (batteryVoltage > 0)
		{
			g2d.setColor(textColor);
			g2d.drawString(formatter.format("%.2fV", batteryVoltage).toString(), x, y);
		}

		// Display projected runtime
		if (!"".equals(projectedRuntime))
		{
			// Right-aligned 16 pixels to the left of the voltage column, which is reserved even
			// when no voltage is drawn.
			x = x - fontMetrics.stringWidth(projectedRuntime) - 16;

			g2d.setColor(textColor);

			g2d.drawString(projectedRuntime, x, y);
		}

		// Normal mode display items
		if (displayMode == NORMAL_MODE)
		{
			x = 10;
            // The second row's baseline sits one and a half font heights below the first row's.
            y += fontHeight + (fontHeight / 2);

			// Display unit description

			g2d.setColor(textColor);
			g2d.drawString(unitData.description, x, y);

			// Display photocell

			x = 450;
			g2d.setColor(textColor);
			g2d.drawString(photocellText, x, y);

			// Display temperature

			x += fontMetrics.stringWidth("4000 (1500-3750)") + 64;
			g2d.setColor(textColor);
			g2d.drawString(temperatureText, x, y);

			// Display uptime and runtime hours

			x += fontMetrics.stringWidth("153.5F / 98.5C") + 50;
			g2d.setColor(textColor);
			
			if(unitUptime > 0 || unitRuntime > 0) {
				// A fresh Formatter is needed here; reusing the first one would put the voltage
				// text in front of this text.
				formatter = new Formatter();
				
				long now = System.currentTimeMillis();
				// Extrapolates from the received value. For example, 90061 seconds gives
				// 90061/86400 = 1 day, 3661/3600 = 1 hour and 61/60 = 1 minute, shown as "1 days
				// 1:01 up".
				long current_uptime = unitUptime + ((now-unitUptimeTime)/1000);
				
				// The runtime is extrapolated the same way and shown in whole hours, with grouping
				// separators because of %,d.
				runtimeText = formatter.format("%d days %d:%02d up             %,d hours run", 
						current_uptime / 86_400, 
						(current_uptime % 86_400) / 3600, (current_uptime %3600) / 60,
						(unitRuntime + ((now - unitRuntimeTime)/1000)) / 3600).toString();
				
				g2d.drawString(runtimeText, x, y);
			}
			
			// Draw the battery history in the background

			if (batteryHistory.length > 0)
			{
				g2d.setColor(new Color(224, 224, 255));

				// Samples are drawn from right to left, one pixel apart, starting 8 pixels from
				// the right edge.
				int xloc = width - 8;
				
				double max = -200;
				double min = 200;

				for (double d : batteryHistory)
				{
					if (max < d)
					{
						max = d;
					}

					if (min > d)
					{
						min = d;
					}
				}

				// The 0.01 floor keeps a flat history from dividing by zero, and a single sample
				// uses a range of 1.
				double range = (batteryHistory.length > 1) ? Math.max(max - min, 0.01) : 1;

				// Scales the span between min and max to fontHeight + 4 pixels. With min 12.0, max
				// 13.0 and font height 16, the multiplier is 20, so 13.0 is drawn 20 pixels above
				// y + 3, because screen y grows downward.
				double multiplier = (fontHeight + 4.0) / range;

				int ox = xloc;
				// Starts at the first sample, so the first drawLine is a single point.
				int oy = y + 3 + (int) (-(batteryHistory[0] - min) * multiplier);

				for (double d : batteryHistory)
				{
					int nx = xloc;
					int ny = y + 3 + (int) (-(d - min) * multiplier);

					g2d.drawLine(ox, oy, nx, ny);

					ox = nx;
					oy = ny;

					--xloc;
				}
			}
		}

		// Gray out when disconnected
		if (!comm.isConnected())
		{
			// A translucent gray layer over the whole row while the communicator reports no
			// connection.
			g2d.setColor(new Color(80, 80, 80, 160));
			g2d.fillRect(0, 0, width, height);
		}
	}

	@Override
	public void repaint()
	{
		// The entry is painted only through the renderer, so the containing list is repainted
		// instead. This does nothing until the renderer has set containingList.
		if (containingList != null)
			containingList.repaint();
	}

	public void connect() throws Exception
	{
		// The connection must be opened before the requests below, and their replies arrive later
		// through Manager.
		comm.connect(this, null);
		repaint();
		comm.getInitialData();

		comm.requestCurrentlyDisplayingMessage(0);
		comm.requestBatteryVoltage();
		// Asks for 24 * 3600 = 86400 as the history span.
		comm.requestBatteryHistory(24 * 3600);
		comm.requestOperatingStatus(0);
		comm.requestPhotocellLevel();
		comm.requestPhotocellLimits();
		comm.requestTemperature();

		comm.requestUptime();
		comm.requestRuntime();
	}

	@Override
	public void showConnectingStatus(String text)
	{
		repaint();
	}

	public static EntryRenderer getCellRenderer()
	{
		return new EntryRenderer();
	}

	/**
	 * A single component reused for every cell: each call points it at another entry before the
	 * list paints it.
	 */
	private static class EntryRenderer extends JComponent implements ListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		PowerUnitListEntry entry;
		int index;
		boolean isSelected;

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Every value in the list must be a PowerUnitListEntry; any other type throws
			// ClassCastException.
			entry = (PowerUnitListEntry) value;

			this.index = index;
			this.isSelected = isSelected;
			// This is what lets the entry's repaint() reach the list.
			entry.containingList = list;

			return this;
		}

		@Override
		public void paintComponent(Graphics g)
		{
			entry.paintComponent(g);

			int height = entry.getHeight();
			int width = entry.getWidth();

			g.setColor(Color.GRAY);
			// The top line is drawn only for the first row, so neighbouring rows share one
			// separator.
			if (index == 0)
				g.drawLine(0, 0, width, 0);
			g.drawLine(0, height - 1, width, height - 1);

			// A disconnected unit gets red side bars whether or not it is selected; blue bars and
			// tint appear only on a selected, connected unit.
			if (entry.unitConnectedToServer)
			{
				if (isSelected)
				{
					g.setColor(new Color(48, 48, 255));
					g.fillRect(0, 0, 4, height);
					g.fillRect(width - 4, 0, 4, height);

					g.setColor(new Color(64, 64, 255, 32));
					g.fillRect(3, 0, width - 8, height - 1);
				}
			}
			else
			{
				g.setColor(new Color(255, 48, 48));
				g.fillRect(0, 0, 4, height);
				g.fillRect(width - 4, 0, 4, height);

				g.setColor(new Color(255, 64, 64, 32));
				g.fillRect(3, 0, width - 8, height - 1);
			}
		}

		@Override
		public Dimension getMinimumSize()
		{
			return entry.getMinimumSize();
		}

		@Override
		public Dimension getPreferredSize()
		{
			return entry.getPreferredSize();
		}

		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			// Bounds are copied to the entry so that its getWidth and getHeight match the cell
			// when its paintComponent runs.
			entry.setBounds(x, y, width, height);
			super.setBounds(x, y, width, height);
		}

		@Override
		public void setBounds(Rectangle r)
		{
			entry.setBounds(r);
			super.setBounds(r);
		}

		@Override
		public void setSize(Dimension d)
		{
			entry.setSize(d);
			super.setSize(d);
		}

		@Override
		public void setSize(int width, int height)
		{
			entry.setSize(width, height);
			super.setSize(width, height);
		}

	}

	public JList containingList = null;

	public void setSelected(boolean s)
	{
		// Repaints only when the state actually changes.
		if (selected != s)
		{
			selected = s;
			repaint();
		}
	}

	public void mousePressed(MouseEvent ev)
	{
		// Toggles its own flag first, then passes the new state and the modifier keys to the page.
		selected = !selected;
		myPage.setSelected(this, selected, ev.getModifiersEx());
		repaint();
	}

	public void mouseClicked(MouseEvent ev)
	{
	}

	public void mouseEntered(MouseEvent ev)
	{
	}

	public void mouseExited(MouseEvent ev)
	{
	}

	public void mouseReleased(MouseEvent ev)
	{
	}

	private final class Manager extends MessageBoardManager
	{
		public Manager()
		{
			super(comm, false);
		}

		@Override
		public void connectionChanged(boolean connected)
		{
			unitConnectedToServer = connected;

			repaint();
		}

		@Override
		public void message(String libId, Sequence seq)
		{
		}

		@Override
		public void nowPlaying(int board, Sequence seq)
		{
			currentlyPlayingMessage = seq;
			repaint();
		}

		@Override
		public void batteryVoltage(double voltage)
		{
			batteryVoltage = voltage;
			repaint();
		}

		@Override
		public void operationStatus(int signNumber, int status)
		{
			// Stored only; paintComponent does not draw it, so no repaint is needed.
			signStatusCode = status;
		}

		@Override
		public void statusDescription(String status, int severity)
		{
			statusText = status;
			statusColor = STATUS_COLORS[severity];
			repaint();
		}

		@Override
		public void position(double latitude, double longitude)
		{
			// The coordinates are not drawn, so no repaint follows.
			PowerUnitListEntry.this.latitude = latitude;
			PowerUnitListEntry.this.longitude = longitude;
		}

		@Override
		public void position(String locationDescription)
		{
			gpsText = locationDescription;
			repaint();
		}

		@Override
		public void projectedRuntime(String prt)
		{
			projectedRuntime = prt;
			repaint();
		}

		@Override
		public void batteryHistory(double[] batteryHistory)
		{
			PowerUnitListEntry.this.batteryHistory = batteryHistory;
			repaint();
		}

		@Override
		public void photocellReading(int reading)
		{
			photocellReading = reading;
			// Rebuilt from both the reading and the limits, so the text is correct whichever
			// arrives last, for example "2000 (1500 - 3750)".
			photocellText = photocellReading + " (" + photocellMinimum + " - " + photocellMaximum + ")";
			repaint();
		}

		@Override
		public void photocellLimits(int minimum, int maximum)
		{
			photocellMinimum = minimum;
			photocellMaximum = maximum;
			// Same text as in photocellReading, built from the new limits.
			photocellText = photocellReading + " (" + photocellMinimum + " - " + photocellMaximum + ")";
			repaint();
		}

		@Override
		public void temperature(double fahrenheit)
		{
			Formatter formatter = new Formatter();
			// For example, 98.6F gives (98.6-32)*5/9 = 37, and both values are rounded to whole
			// degrees.
			double celsius = (fahrenheit - 32) * 5 / 9;
			temperatureText = formatter.format("%.0fF / %.0fC", fahrenheit, celsius).toString();
			repaint();
		}
		
		@Override
		public void uptime(long uptime)
		{
			// Divided by 1000 and treated as seconds by paintComponent; the arrival time is kept
			// for extrapolation.
			unitUptime = uptime / 1000;
			unitUptimeTime = System.currentTimeMillis();
			
			repaint();
		}
		
		@Override
		public void runtime(long runtime)
		{
			unitRuntime = runtime / 1000;
			unitRuntimeTime = System.currentTimeMillis();
			
			repaint();
		}
	}

	@Override
	public int compareTo(PowerUnitListEntry o)
	{
		// Ignores case, so "ab" and "AB" compare as 0 and keep their relative order in a stable
		// sort.
		return unitData.id.compareToIgnoreCase(o.unitData.id);
	}
	
	@Override
	public String toString()
	{
		return id;
	}

	/**
	 * A zero-length array can be shared because it holds no elements to change.
	 */
	public static final PowerUnitListEntry[] NULL_ARRAY = new PowerUnitListEntry[0];
}
