package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

/**
 * Control-center pane for one unit. It turns librarian, events and info protocol packets into
 * label text, the active-library list and progress updates. Packet callbacks may arrive off the
 * Swing thread, so UI changes are queued with invokeLater where shown.
 */
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient {

	public LibrarianProtocol librarian;
	private SourceProtocol sourceDaemon;

	private DefaultListModel activeLibraryListModel;

	private ArrayList<String> quickPicks = new ArrayList<String>();
	
	private JLabel voltageLabel, photoLabel, photoLimitLabel, timeLabel;

	private volatile String progressLabel = null;
	private volatile int progressValue = -1;
	private String PROGRESS_INITIATING = TR.get("Receiving initial information...");
	
	private Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();
	
	private int photocellMin = -1;
	private int photocellMax = -1;
	private volatile String activeLibraryName = null;
	
	public HashMap<String, String> configurationVariables = new HashMap<String, String>();
	
	private boolean resetInProgress = false;
	private int resetProgress = 0;
	/**
	 * Maps "sourceID::::argument" to the subscription ID reported by the events source.
	 */
	private HashMap<String, Integer> dataSourceSubscriptionIDs = new HashMap<String, Integer>();
	
	private final String[] MONTHS = {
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
		TR.get("December"),
	};
		
	/**
	 * Keeps the QuickPicks cache and the active-library list in step with deletions and library
	 * switches reported by the librarian.
	 */
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {

		@Override
		public void errorPacket(LibrarianErrorPacket p) {
			alert(TR.get("Error accessing the unit's library: ") + p.getError());
			System.out.println("Librarian Protocol Error: "+p.getError());			
		}

		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {
			
			final String libraryName = p.getLibrary();
			final String title = p.getTitle();
			
			// During a reset, each acknowledgement advances resetProgress here on the calling
			// thread. The Swing task below then skips its own progress step, so each deletion is
			// counted only once.
			if ( resetInProgress )
				displayProgress(++resetProgress);
			
			if ( "QuickPicks".equals(libraryName)) {
				quickPicks.remove(title);
			}
			
			// A null or empty library name is treated as the active library, so the title is
			// removed from the visible list in that case too.
			if ( libraryName == null || "".equals(libraryName) || libraryName.equals(activeLibraryName)) {
				// The list model is a Swing model, so it is only modified on the event dispatch
				// thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						activeLibraryListModel.removeElement(title);
						if ( ! resetInProgress )
							displayProgress(++progressValue);
					}
				});
			}
		}

		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
			final String item = p.getItemName();
			
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					activeLibraryListModel.removeElement(item);
				}				
			});
		}

		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			final String libraryName = p.getLibraryName();
			final String title = p.getItemName();
			
			if ( "QuickPicks".equals(libraryName)) {
				quickPicks.remove(title);
			}
		}

		@Override
		public void activeLibraryPacket(LibrarianActiveLibraryPacket p) {
			String activeName = p.getLibraryName();

			// The item list is re-requested only when the active library actually changes. The
			// very first notification, while activeLibraryName is still null, just records the
			// name.
			if ( activeLibraryName != null && ! activeLibraryName.equals(activeName) ) {
				try {
					librarian.requestItemList();
				} catch (IOException ex) {
					alert(TR.get("Unable to fetch library list:") + " " + ex);
				}
			}

			activeLibraryName = activeName;			
		}

		@Override
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
			System.out.println(	"Darn! No such sequence: "
					+ p.getLibraryName() + ": "
					+ p.getSequenceName());
		}
		
	}

	@Override
	public void eventPacket(final EventsEventPacket p) {
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				String source = p.getSourceID();
				int value = p.getEventValue();
				
				if ( "BatteryVoltage".equals(source) ) {
					// When the configuration supplies "Battery Voltage", the live event is not
					// shown and the subscription is cancelled instead. Further events for it
					// should then stop.
					if(!configurationVariables.containsKey("Battery Voltage")){
						if ( SolartechVsAgile.solartech )
							voltageLabel.setText(TR.get("Battery Voltage: ") + (value/10.0) + "V");
						else
							voltageLabel.setText(TR.get("Power Supply Voltage:") + " " + (value/10.0) + "V");
						// This is a reference comparison. It only advances progress while
						// progressLabel still holds this exact PROGRESS_INITIATING string
						// instance, not merely an equal text.
						if ( progressLabel == PROGRESS_INITIATING )
							displayProgress(++progressValue);
					} else {
						try {
							sourceDaemon.cancelSubscription(p.getSubscriptionID());
						} catch (IOException ex) {
							alert(TR.get("Unable to cancel battery voltage subscription:") + " " + ex);
						}
					}
					
				} else if ( "PhotoCell".equals(source)) {
					String rawReading = configurationVariables.get("Raw Photocell Reading");
					// Live photocell events only update the label when no "Raw Photocell Reading"
					// configuration value is set, or it is empty.
					if(rawReading == null || "".equals(rawReading)){
						photoLabel.setText(TR.get("Photocell Reading: ") + value);
						if( progressLabel == PROGRESS_INITIATING )
							displayProgress(++progressValue);
					}
				}
				
			}
		});
	}

	@Override
	public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {
		System.out.println("Oh No!!!! Source \""+p.getSourceID()+"\" is unavailable!" );
		String sourceName = p.getSourceID();
		String arg = "";

		// The key must match the "source::::argument" form built in subscriptionSuccessPacket.
		// Only the entry with an empty argument is removed, so subscriptions to the same source
		// with other arguments stay in the map.
		String key = sourceName + "::::" + arg;
		
		dataSourceSubscriptionIDs.remove(key);
	}

	@Override
	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
		String sourceID = p.getSourceID();
		
		// The source and argument are joined with "::::" so that one source subscribed with
		// different arguments keeps a separate subscription ID for each.
		String key = sourceID + "::::" + p.getArgument();
		
		dataSourceSubscriptionIDs.put(key, p.getSubscriptionID());

	}

	@Override
	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {
		System.out.println("Cancellation for "+p.getSubscriptionID());

	}

	public void filterPacket(EventsFilterPacket p) {}
	@Override public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}
	@Override public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}
	@Override public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}
	public void filterCancellationPacket(EventsFilterCancellationPacket p) { System.out.println("Bah!");}
	@Override public void argumentPacket(EventsArgumentPacket p) {}
	@Override public void dataRequestPacket(EventsDataRequestPacket p) {}
	@Override public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}
	@Override public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}
	@Override public void textDataPacket(EventsTextDataPacket p) {}
	@Override public void graphicsDataPacket(EventsGraphicsDataPacket p) {}
	@Override public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}
	@Override public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}
	@Override public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}
	@Override public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}
	@Override public void subscriptionPacket(EventsFilterPacket p) {}
	@Override public void descriptionPacket(EventsEventDescriptionPacket p) {}
	@Override public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) { System.out.println("boo!");}	
	public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) {}
	public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) {}
	@Override public void connectionClosed() {}
	@Override public void connectionOpened() {}
	
	private class MyInfoPacketHandler extends InfoPacketHandler {
		@Override
		public void setTimePacket(InfoSetTimePacket p) {
			
			String timezone = p.getTimeZone();
			// The packet carries seconds while Calendar expects milliseconds. Multiplying by the
			// long literal keeps the product in long, so a large seconds count does not overflow
			// int first.
			long time = p.getTime()*1000L;
			
			// Every registered time listener gets the raw packet before the label is formatted, so
			// listeners see the unit's time even if the label update throws.
			Iterator<ObjectNotifiable> listeners = timeListeners.iterator();
			while ( listeners.hasNext() ) {
				listeners.next().notify(p);
			}
			
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone));
			calendar.setTimeInMillis(time);
			
			int hr = calendar.get(Calendar.HOUR);
			int hr24 = calendar.get(Calendar.HOUR_OF_DAY);
			int min = calendar.get(Calendar.MINUTE);
			// Pads single-digit minutes with a leading zero, so 7 becomes "07" while 10 is left as
			// "10". The same string feeds both the 12-hour and the 24-hour parts of the label.
			String mins = (min > 9 ? "" : "0") + min;
			boolean isAM = calendar.get(Calendar.AM_PM) == Calendar.AM;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero-based, matching the order of the twelve entries in MONTHS.
			String month = MONTHS[calendar.get(Calendar.MONTH)];
			int year = calendar.get(Calendar.YEAR);
			
			// Calendar.HOUR reports noon and midnight as 0, so 0 is shown as 12. For example,
			// 00:05 becomes "12:05 AM (00:05)" and 13:05 becomes "1:05 PM (13:05)".
			timeLabel.setText(TR.get("Unit Time: ")
					+ (hr > 0 ? hr : 12)
					+ ":" + mins + " " + (isAM ? "AM" : "PM")
					+ " ("
					+ (hr24 < 10 ? "0" : "") + hr24
					+":" + mins + ") "
					+ month + " " + day + ", " + year + "(" + timezone + ")"
					);
			
		}

		@Override
		public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p) {
			String lim = configurationVariables.get("Current Photocell Limits");
			// The limits from the packet are applied only when "Current Photocell Limits" is
			// absent or empty. The reset progress is still advanced either way.
			if(lim == null || "".equals(lim)){
				photocellMin = p.getMin();
				photocellMax = p.getMax();
				photoLimitLabel.setText(TR.get("Photocell Limits: ") + photocellMin + " - " + photocellMax);
			}
			if ( resetInProgress )
				displayProgress(++resetProgress);
		}		
	}
}
