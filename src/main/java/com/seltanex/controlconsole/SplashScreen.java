/*
 * Paints an idle touch screen: a splash image, at most one status popup chosen by priority from
 * sign, battery, NTCIP and override checks, an ID box, a version box and a column of navigation
 * buttons. A one-second Swing Timer polls nine conditions and repaints only when one of them
 * changes. A scheduled TimeOut turns the backlight off through blankScreen(true), and the next
 * press only turns it back on. A press on a button or on the popup paints a highlight, stops the
 * timeout and passes a destination number to ControlConsole.authenticate. The timeout object is
 * created only in showPane, so mousePressed relies on showPane having run first.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.events.BatterySource;
import com.seltanex.gui.LowLevelGraphics;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.FileUtils;
import com.seltanex.util.SchedulerProcess;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.Timer;

public class SplashScreen extends JComponent implements ControlPane, MouseListener, ActionListener {

	private static final long serialVersionUID = 1L;
	ImageIcon image;
	Dimension size;
	/**
	 * True while the timeout has darkened the backlight; the next press then only wakes the
	 * screen.
	 */
	boolean screenOff = false;
	TimeOut timer;
	/**
	 * When false, blankScreen refuses to go dark. errorGo clears it and showPane sets it again.
	 */
	boolean blankAcceptable;
	/**
	 * Highlight drawn over the popup after a touch on it; errorGo copies the popup bounds into the
	 * box fields.
	 */
	boolean drawBox = false;
	int boxX1, boxY1, boxWidth, boxHeight;
	/**
	 * Inclusive bounds of the most recently drawn popup, rewritten by every drawErrorRectangle
	 * call and read by inErrorBox.
	 */
	int errorY1, errorY2, errorX1, errorX2;
	SplashButton[] buttons;
	Timer refreshTimer;
	private String softwareVersion;
	/**
	 * Six characters from the serial file, or null when the file is absent or reading fails; null
	 * hides the ID box.
	 */
	private String solarcommID = null;

	private static final int ERROR_RECT_WIDTH = 260;

	private static final File SOLARCOMM_ID_FILE = new File("/st/vars/agent.serial");
	private static final String LOG_ID = "SplashScreen";
	
	public SplashScreen() {
		setOpaque( true );
		if ( SolartechVsAgile.solartech )
			image = EasyIcon.getIcon("images/sunrise_splash_320x240.png");
		else
			image = EasyIcon.getIcon("images/agile_splashscreen.png");
		// First line of the version file, or "?.?" when it can't be read.
		softwareVersion = getText("/etc/solartech/version");
		
		// get provisioning with version concatenated
		String provisionType = InformationDaemon.getConfiguration("Provisioning Type");
		String provisionVersion = InformationDaemon.getConfiguration("Provisioning Version");
		// Type and version are joined with no space, so type "A" and version "3" append " A3".
		if ( provisionType != null && !"".equals(provisionType) ) 
			softwareVersion += ( " " + provisionType + provisionVersion );				
		// The size is fixed by the image, and the three size getters all return it.
		size = new Dimension(image.getIconWidth(), image.getIconHeight());
		addMouseListener(this);
		
		// Both layouts stack buttons 24 pixels apart, ending at y 216. The third argument is the
		// destination that the button hands to ControlConsole.authenticate.
		if ( DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer() ) {
			buttons = new SplashButton[2];
			buttons[0] = new SplashButton(192, TR.get("?"), 56);
			buttons[1] = new SplashButton(216, TR.get("Log In"), 49);
		} else {
			buttons = new SplashButton[5];
			buttons[0] = new SplashButton(120, TR.get("?"), 56);
			buttons[1] = new SplashButton(144, TR.get("Blank the Sign Panel"), 51);
			buttons[2] = new SplashButton(168, TR.get("Instant Message"), 59);
			buttons[3] = new SplashButton(192, TR.get("Quick Picks"), 3);
			buttons[4] = new SplashButton(216, TR.get("Main Menu"), 2);
		}
			
		if ( SOLARCOMM_ID_FILE.exists() ) {
			try {
				// Keeps indices 1 to 6 of the trimmed text. A shorter string throws, and the
				// exception is logged with the ID left null.
				solarcommID = FileUtils.slurp(SOLARCOMM_ID_FILE).trim().substring(1, 7);
			} catch ( Exception ex ) {
				Log.error(LOG_ID, ex);
			}
		}
	}

	public Dimension getMinimumSize() {
		return size;
	}

	public Dimension getPreferredSize() {
		return size;
	}

	public Dimension getMaximumSize() {
		return size;
	}
	
	/**
	 * Paint order matters: image, popup, ID box, version box, buttons, and the press highlight
	 * last so that it covers the popup.
	 */
	public void paintComponent(Graphics g) {
		// The pane fills the screen, which may be larger than the image.
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, getWidth(), getHeight());
		image.paintIcon(this, g, 0, 0);
		FontMetrics metrics = g.getFontMetrics();
		
		// if The sign is NOT working at all
		if ( !DisplayController.workingPerfectly() ) {
			// The chain stops at the first true check, so only one popup shows. The lineCount
			// argument only sizes the box.
			drawErrorRectangle(g, 6, TR.get("ERROR 17: No return data from sign panel.") , TR.get("If the controller is connected to a sign panel, an LED module has failed.\n\nTo diagnose the problem, please touch here."));
		} else {
			// some other conditions require a popup box...
			if ( DisplayDriver.getVoltageEmergency() ) {
				drawErrorRectangle(g, 5, TR.get("Error 29: Low voltage emergency."), TR.get("The batteries are not providing enough power to operate the sign panel. Touch here to learn how to conserve power."));
			} else if ( DisplayController.dc.displayDrivers[0].getSignOff() && DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null ) {
				// Tested before the plain sign-off case because a blank override also leaves the
				// sign off.
				drawErrorRectangle(g, 6, null, TR.get("WARNING: A BLANK Override Message has been set.  All Schedules and Events will be ignored and Sign Panel will remain BLANK until the BLANK Override Message has been cleared. To clear it, touch here."));
			} else if ( DisplayController.dc.displayDrivers[0].getSignOff() ) {
				drawErrorRectangle(g, 3, null, TR.get("The sign is currently turned off. Selecting a message or quick pick will turn the sign on again."));
			} else if ( "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")) ) {
				drawErrorRectangle(g, 3, null, TR.get("This sign is currently controlled by NTCIP. Local control is disabled. To turn NTCIP off, touch here."));			
			} else if ( DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null ) {
				drawErrorRectangle(g, 6, null, TR.get("WARNING: An Override Message has been set. Setting a message and blanking the sign panel will update the override message. All Schedules and Events will be ignored until the Override Message has been cleared. To clear it, touch here."));
			} else if ( !BatterySource.batteriesAreInOKShape() ) {
				// The suffix depends on whether Power Saving Mode is "true".
				drawErrorRectangle(g, 5, TR.get("Error 38: Low voltage condition."),
						TR.get("The batteries are below 12 volts. Please charge them as soon as possible.") + " " + 
						( "true".equals(InformationDaemon.getConfiguration("Power Saving Mode"))?TR.get("Power Conservation active: Adaptive Blanking is enabled."):TR.get("Touch here to learn how to conserve power.") )
						);
			} else if ( !BatterySource.batteriesAreInGoodShape() ) {
				// Reached only when batteries pass the OK check but fail the good check.
				if ( "true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged")) ) {
					drawErrorRectangle(g, 6, TR.get("WARNING: Adaptive Blanking Active."), TR.get("This sign is inserting blanks between pages to conserve power because the battery voltage is low and Adaptive Blanking is enabled. To learn more about conserving power, touch here."));
				} else {
					drawErrorRectangle(g, 4, TR.get("WARNING: Deteriorating Battery Condition."), TR.get("Touch here to learn how to conserve power and prolong runtime."));
				}
			}
		}

		// we print the solarcomm ID. If the file exists...
		if ( solarcommID != null ) {
			// Centred in a 140-pixel box from x 27; a 60-pixel ID starts at 27 + 40 = 67. The box
			// is painted after the popup, so it lies on top of it.
			int strWidth = metrics.stringWidth(solarcommID);
			int lowerLine = 16;
			g.setColor(Color.WHITE);
			g.fillRect(27, lowerLine + 1, 138, 12);
			g.setColor(Color.BLACK);
			g.drawRect(27, lowerLine, 140, 13);
			g.drawString(solarcommID, 27+(140-strWidth)/2, lowerLine + 10);
		}
		
        // Same centring from x 180. Text wider than 140 pixels gives a negative offset and spills
        // to the left.
        int stringWidth = metrics.stringWidth(softwareVersion);
        int lowerLine = 169;
        g.setColor(Color.WHITE);
        g.fillRect(180, lowerLine + 1, 138, 12);
        g.setColor(Color.BLACK);
        g.drawRect(180, lowerLine, 140, 13);
        g.drawString(softwareVersion, 180+(140-stringWidth)/2, lowerLine + 10);
		
		// Buttons are hidden under NTCIP control, matching mousePressed, which skips them then.
		if ( ! "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")) ) {
			for ( int i=0; i<buttons.length; i++ ) {
				buttons[i].paint(g);
			}
		}
		if (drawBox)
			g.fillRect(boxX1, boxY1, boxWidth, boxHeight);
	}

	/**
	 * Draws Error rectangles.
	 * @param g - graphics
	 * @param lineCount - number of lines of text (used to determine size of box)
	 * @param label - Error title (message will write this in and center it). If label is null the text starts at the top of the box.
	 * @param text the text to include in error, drawn as a multiline string.
	 */
	public void drawErrorRectangle(Graphics g, int lineCount, String label, String text) {
		// 11 pixels per line plus 6, but at least 44: 6 lines give 72, 3 lines give 39, raised to
		// 44.
		int errorRectHeight = Math.max(lineCount * 11 + 6, 44);
		g.setColor(Color.RED);
		// The outline spans one pixel beyond the fill on each side; the fill starts at 30,13.
		g.drawRect(29, 12, ERROR_RECT_WIDTH+1, errorRectHeight+1);
		g.setColor(Color.WHITE);
		g.fillRect(30, 13, ERROR_RECT_WIDTH, errorRectHeight);
		if ( label != null ) {
			FontMetrics fontMetrics = g.getFontMetrics();
			g.setColor(Color.RED);
			// Halving the free width centres the label: a 100-pixel label starts at 30 + 2 + 80 =
			// 112, on baseline 24.
			g.drawString(label, 30+2+((ERROR_RECT_WIDTH-fontMetrics.stringWidth(label))>>1), 12+12); /* centered horizontally */
			g.setColor(Color.BLACK);
			// Body text starts at 32 below a label, or at 16 without one.
			if (g instanceof LowLevelGraphics)
				((LowLevelGraphics)g).drawMultiLineString( text, 34, 32, ERROR_RECT_WIDTH - 8);
			else
				drawMultiLineString(g, text, 34, 32, ERROR_RECT_WIDTH - 8);
		} else {
			g.setColor(Color.BLACK);
			if (g instanceof LowLevelGraphics)
				((LowLevelGraphics)g).drawMultiLineString( text, 34, 16, ERROR_RECT_WIDTH - 8);
			else
				drawMultiLineString(g, text, 34, 16, ERROR_RECT_WIDTH - 8);
		}
		
        // For a 72-pixel box these give x 29 to 290 and y 12 to 84, both inclusive in inErrorBox.
        errorY1 = 12;
        errorY2 = 12+errorRectHeight;
        errorX1 = 29;
        errorX2 = 29+ERROR_RECT_WIDTH+1;
	}

	/**
	 * Untutored Swing Graphics: the words wrap at the width, a line every 11 pixels below y, as
	 * the popup's height counts them.
	 */
	private void drawMultiLineString(Graphics g, String text, int x, int y, int width) {
		FontMetrics metrics = g.getFontMetrics();
		// The limit -1 keeps trailing empty strings, so "\n\n" yields an empty paragraph that
		// still advances one line.
		for (String paragraph : text.split("\n", -1)) {
			String line = "";
			// Runs of spaces give empty words, which add a space each, so a double space in the
			// text survives.
			for (String word : paragraph.split(" ")) {
				// A break needs a non-empty line, so a word wider than the width is drawn alone
				// and never split.
				if (!line.isEmpty() && metrics.stringWidth(line + " " + word) > width) {
					// y is advanced before drawing, so with y 32 the first baseline is 43.
					g.drawString(line, x, y += 11);
					line = word;
				} else
					line = line.isEmpty() ? word : line + " " + word;
			}
			// Flushes the last line of each paragraph.
			g.drawString(line, x, y += 11);
		}
	}

	/**
	 * Tests against whichever popup was drawn last.
	 */
	public boolean inErrorBox(int x, int y) {
		return in(x, errorX1, errorX2) && in(y, errorY1, errorY2);
	}

	public void showPane(boolean first) {
		// Allows the timeout to darken the screen again after errorGo blocked it.
		blankAcceptable = true;
		drawBox = false;
		ControlConsole.setCenter(this, null);
		if (timer == null)
			timer = new TimeOut();
		// The first call registers the timeout process; later calls restart its countdown.
		timer.setTimerActive(true);
		
		for ( int i=0; i<buttons.length; i++ ) buttons[i].reset();
		// Paints synchronously so the cleared buttons and highlight show at once.
		paintImmediately(0, 0, ControlConsole.screenDimension.width, ControlConsole.screenDimension.height);
		
		if ( refreshTimer == null ) {
			// Created once and reused on later shows; actionPerformed checks the source against
			// it.
			refreshTimer = new Timer(1000, this);
		}
		refreshTimer.start();
	}

	public void hidePane() {
		// Only polling stops here; the timeout stays as it was set.
		if ( refreshTimer != null ) {
			refreshTimer.stop();
		}
	}

	public JComponent getJComponent() {
		return this;
	}

	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		if ( source == refreshTimer ) {
			this.repaintIfAppropriate();
		}
	}
	
	private void repaintIfAppropriate() {
		// Each index follows the list on displayConditions.
		tmpDisplayConditions[0] = !DisplayController.workingPerfectly();
		tmpDisplayConditions[1] = DisplayDriver.getVoltageEmergency();
		tmpDisplayConditions[2] = !BatterySource.batteriesAreInOKShape();
		tmpDisplayConditions[3] = !BatterySource.batteriesAreInGoodShape();
		tmpDisplayConditions[4] = "true".equals(InformationDaemon.getConfiguration("Adaptive Blanking Engaged"));
		tmpDisplayConditions[5] = "true".equals(InformationDaemon.getConfiguration("Power Saving Mode"));
		tmpDisplayConditions[6] = DisplayController.dc.displayDrivers[0].getSignOff();
		tmpDisplayConditions[7] = "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status"));
		tmpDisplayConditions[8] = DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null;
		boolean needRepaint = false;
		// Every changed entry is copied, not just the first, so the stored snapshot fully matches.
		// If the sign is turned off, [6] flips, one repaint follows, and the next tick finds no
		// change.
		for(int i=0; i<displayConditions.length; i++) {
			if(displayConditions[i] != tmpDisplayConditions[i]) {
				needRepaint = true;
				displayConditions[i] = tmpDisplayConditions[i];
			}
		}
		if (needRepaint)
			paintImmediately(0, 0, ControlConsole.screenDimension.width, ControlConsole.screenDimension.height);

	}
	
	/**
	 * an array of booleans that represent the state we use to draw the rectangles:
	 * [0] sign not working (modules failed)
	 * [1] Voltage Emergency (really low batteries, sick sign/battery)
	 * [2] batteries not in OK shape
	 * [3] batteries not in good shape
	 * [4] Adaptive Blanking Engaged
	 * [5] Power Saving Mode
	 * [6] Sign Panel Turned Off
	 * [7] NTCIP Active
	 * [8] Override Message set
	 * if any of these change state we refresh the popup rectangles.
	 */
	boolean[] displayConditions = new boolean[9];
	/**
	 * Scratch values, overwritten on each poll; only displayConditions persists between polls.
	 */
	boolean[] tmpDisplayConditions = new boolean[9];

	public void mouseEntered(MouseEvent ev) {
	}

	public void mouseExited(MouseEvent ev) {
	}

	public void mouseReleased(MouseEvent ev) {
	}

	public void mouseClicked(MouseEvent ev) {
	}

	public void mousePressed(MouseEvent ev) {
		// A touch on a dark screen only wakes it and restarts the timeout.
		if (screenOff) {
			blankScreen(false);
			timer.setTimerActive(true);
			return;
		}
		int x, y;
		x = ev.getX();
		y = ev.getY();
		if ( !"active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")) ) {
			// we shouldn't even respond to buttons when NTCIP is active...
			for ( int i=0; i<buttons.length; i++ ) buttons[i].reset();
			for ( int i=0; i<buttons.length; i++ ) {
				// A hit button has already navigated inside its own mousePressed.
				if ( buttons[i].mousePressed(x, y) ) return;
			}
		}
		// The destination comes from checks made again at press time, in their own priority order.
		// Voltage-emergency and sign-off popups have no branch of their own.
		if (inErrorBox(x, y)) {
			if ( !DisplayController.workingPerfectly() ) {
				errorGo(36);
				return;
			} else if ( "active".equals(InformationDaemon.getConfiguration("NTCIP Interface Status")) ) {
				errorGo(57);
				return;
			} else if ( DisplayController.dc.displayDrivers[0].getScheduler().getOverrideSequence() != null ) {
				errorGo(60);
				return;
			} else if ( !BatterySource.batteriesAreInGoodShape() || !BatterySource.batteriesAreInOKShape() ) {
				// Unlike the branches above, this one does not return, so the steps below still
				// run after errorGo.
				errorGo(64);
			}
		}
		
		// For any other touch: refresh the popup if conditions changed, keep the light on and
		// restart the countdown.
		repaintIfAppropriate();
		blankScreen(false);
		timer.setTimerActive(true);
	}
	
	private void errorGo(int destination) {
		synchronized (this) {
			// Taken on the same monitor as blankScreen, which reads the flag.
			blankAcceptable = false;
		}
		timer.setTimerActive(false);
		boxX1 = errorX1;
		boxY1 = errorY1;
		// With bounds 29 to 290 the highlight is 261 pixels wide.
		boxWidth = errorX2 - errorX1;
		boxHeight = errorY2 - errorY1;
		drawBox = true;
		// Paints only the popup area, synchronously, before authentication takes over.
		paintImmediately(boxX1, boxY1, boxWidth, boxHeight);
		blankScreen(false);
		ControlConsole.authenticate(destination);
	}

	/**
	 * When blanking is allowed, follows off and stops polling while dark so nothing repaints.
	 * Otherwise it forces the light on: a timeout after errorGo leaves the screen lit.
	 */
	private synchronized void blankScreen(boolean off) {
		if (blankAcceptable) {
			screenOff = off;
			Backlight.on(!off);
			if (refreshTimer != null) {
				if ( off )
					refreshTimer.stop(); // so the screen doesn't refresh...
				else
					refreshTimer.start();
			}
		} else {
			screenOff = false;
			Backlight.on(true);
			if (refreshTimer != null)
				refreshTimer.start();
		}
	}

	/**
	 * Wraps one SchedulerProcess. The inactive flag records whether the process is registered:
	 * activating when inactive adds it, activating when active resets it, deactivating when active
	 * removes it, and deactivating when inactive does nothing.
	 */
	private class TimeOut implements Runnable {

		public volatile boolean inactive = true;
		private final SchedulerProcess schedulerProcess = new SchedulerProcess( 30000, 0, false, this, "Splashscreen Timeout" );

		public void setTimerActive(boolean active) {
			if (inactive) {
				if (active)
					DisplayController.processScheduler.addProcess(schedulerProcess);
			} else {
				if (active)
					DisplayController.processScheduler.resetProcess(schedulerProcess);
				else
					DisplayController.processScheduler.removeProcess(schedulerProcess);
			}
			inactive = !active;
		}

		public void run() {
			blankScreen(true);
			// Marked inactive so that the next activation calls addProcess rather than
			// resetProcess.
			inactive = true;
		}
	}

	/**
	 * Returns only the first line of the file.
	 */
	private String getText(String fn) {
		String text;
		try {
			BufferedReader r = new BufferedReader(new FileReader(fn));
			text = r.readLine();
			r.close();
		} catch (IOException ex) {
			System.out.println(TR.get("Unable to get data") + " (" + ex + ")");
			text = "?.?";
		}
		return text;
	}

	private final boolean in(int x, int a, int b) {
		// Inclusive and order-free: in(5, 10, 2) is true.
		return (a <= x && x <= b) || (b <= x && x <= a);
	}

	/**
	 * Reloads the version, appending only the provisioning type here, then relabels the buttons by
	 * layout. The "?" label is kept.
	 */
	public boolean switchTextLanguage() {
		softwareVersion = getText("/etc/solartech/version");
		String provisionType = InformationDaemon.getConfiguration("Provisioning Type");
		if ( provisionType != null && !"".equals(provisionType) ) {
			softwareVersion += ( " " + provisionType );				
		}

		if ( DisplayController.dc.displayDrivers[0].looksLikeRadarSpeedTrailer() ) {
			buttons[1].setText(TR.get("Log In"));
		} else {
			buttons[1].setText(TR.get("Blank the Sign Panel"));
			buttons[2].setText(TR.get("Instant Message"));
	    	buttons[3].setText(TR.get("Quick Picks"));
			buttons[4].setText(TR.get("Main Menu"));
		}
		return true;
	}

	public void dispose() {
	}

	 /**
	  * A 120 by 17 touch area at x 2, hit-tested inclusively; a button at y1 120 covers y 120 to
	  * 137.
	  */
	 private class SplashButton {
			int x1, y1, x2, y2;
	    	String text;
	    	volatile boolean pressed = false;
	    	int target;
	    	
	    	public SplashButton ( int y1, String text, int target ) {
	    		this.x1 = 2;
	    		this.y1 = y1;
	    		this.x2 = x1+120;
	    		this.y2 = y1+17;
	    		this.text = text;
	    		this.target = target;
	    	}
	    	
	    	public void setText ( String text ) {
	    		this.text = text;
	    	}
	    	
	    	public void reset() {
	    		pressed = false;
	    	}
	    	
	    	public boolean mousePressed ( int x, int y ) {        		
	    		// On a hit it stops the timeout, paints the pressed block at once, keeps the light
	    		// on and then authenticates.
	    		pressed = x1<=x&&x<=x2 && y1<=y&&y<=y2;
	    		if ( pressed ) {
	    			timer.setTimerActive(false);
					// The +2 matches the block that paintPressed fills.
					paintImmediately(x1, y1, x2-x1+2, y2-y1+2);
	    			blankScreen(false);
	    			ControlConsole.authenticate(target);
	    		}
	    		return pressed;
	    	}
	    	
	    	public void paint ( java.awt.Graphics g ) {
	    		if ( pressed ) {
	    			paintPressed(g);
	    		} else {
	    			paintNormal(g);
	    		}
	    	}

	    	public void paintNormal ( java.awt.Graphics g ) {        		
	    		FontMetrics fm = g.getFontMetrics();
	    		g.setColor(Color.WHITE);
	    		// The outline sits one pixel beyond the fill. The baseline is 4 above the bottom:
	    		// y1 216 gives 229.
	    		g.drawRect(x1,y1,x2-x1+1,y2-y1+1);
	    		g.setColor(Color.BLACK);
	    		g.fillRect(x1+1,y1+1,x2-x1,y2-y1); 
	    		g.setColor(Color.WHITE);
	    		g.drawString(text, x1+(x2-x1-fm.stringWidth(text))/2, y2-4);
	    	}
	    	
	    	public void paintPressed ( java.awt.Graphics g ) {
	    		g.setColor(Color.WHITE);
	    		// Pressed buttons show as a solid white block with no text.
	    		g.fillRect(x1,y1,x2-x1+2,y2-y1+2);
	    	}
	    	
	    }

}
