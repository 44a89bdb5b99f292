package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRequester;

import java.awt.Component;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Creates and sends out instant messages.
 */

public class InstantMessagePane extends JPanel implements ControlPane, SequenceRequester {

	private static final String LOG_ID = "InstantMessagePane";

	/**
	 * Our dependency on the MediaFetcher.
	 */
	private final MediaFetcher mediaFetcher;

	/**
	 * A label that appears alerting the user that they are creating an instant
	 * message
	 */
	JLabel info;

	JButton okButton;

	JButton cancelButton;

	private LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;

	private volatile SchedulerPacket[] schedulerPackets = null;

	private Sequence im;
	private boolean canceled;

	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();

	public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();

	/**
	 * 
	 * The constructor configures the pane that will be initially seen and is used to interact
	 * 
	 * @param m
	 *            - a dependency for the MediaFetcher
	 */
	public InstantMessagePane(MediaFetcher m) {
		mediaFetcher = m;

		setOpaque(true);
		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		panel.add(Box.createVerticalGlue());
		JLabel label;
		panel.add(label = info = new JLabel(TR.get(" Creating Instant Message...")));
		
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(Box.createVerticalGlue());
	}

	/**
	 * 
	 *  This handler will be activated after the Creation of a Message sequence. If the sequence is canceled a newly created
	 *  instant message will not be set and no error will arise. It will go back to where the creation was thus the previous
	 *  window. If the sequence couldn't be sent to the library an error is shown and false is returned.
	 *  
	 *  @param sequence - a sequence of text to be used in the creation of the message.
	 */
	@Override
	public boolean handleRequestedSequence(Sequence sequence) {
		// A null sequence means the user cancelled; the flag stops the return visit to showPane
		// from setting a default.
		if (sequence == null) {
			canceled = true;
			ControlConsole.goBack();
			return true;
		}

		// The console's instant message keeps its title, whatever the composer's title field says.
		((SequenceBuffer) sequence).setTitle("Instant Message");
		im = sequence;
		try {
			// The sequence is stored in the library under its title; the schedule or default is
			// only set once this pane is shown again going back.
			librarian.sendItem(sequence);
			ControlConsole.log("Setting the instant message to %s", (sequence.getMessageText()));
			return true;
		} catch (IOException ex) {
			mediaFetcher.showText(TR.get("Unable to insert message into CMS library: ") + ex);
			Log.error(LOG_ID, ex);
			return false;
		}
	}

	/**
	 * 
	 * This method prompts the user to input the message that will appear. Sets the sequence wherein a user types their 
	 * message and then sets the message to be the default
	 *  
	 */
	@Override
	public void showPane(boolean forward) {
		// Forward entry starts a new request; a backward entry means the sequence editor has
		// returned.
		if (forward) {
			canceled = false;

			// Request a fresh schedule list.
			try {
				scheduler.requestScheduleList();
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to get list of schedules: ") + ex);
			}

			if (ControlConsole.credential.canSetSequence()) {
				info.setText(TR.get(" Creating Instant Message..."));
				SequenceBuffer s = new SequenceBuffer("Instant Message");
				s.addStage(new Message(new StaticString("")), 2000, 0);
				mediaFetcher.getSequence(TR.get("Create Instant Message"), this, s);
			} else {
				info.setText(TR.get(" You do not have permission to create instant messages."));
				ControlConsole.setCenter(this, null);
				// The message is painted at once because the sleep below blocks the thread that
				// would normally repaint.
				paintImmediately(0, 0, ControlConsole.screenDimension.width, ControlConsole.screenDimension.height);
				try {
					// Holds the permission message for 5000 ms, five seconds, before returning.
					Thread.sleep(5000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				ControlConsole.goBack();
			}
		} else {
			if (canceled) {
				return;
			}

			// Units that use schedules are asked about an override schedule instead of getting a
			// new default sequence.
			if (DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules()) {
				mediaFetcher.askToSetOverrideSchedule("Instant Message", false);
				// Pane 59 is dropped from the history so going back does not re-enter the instant
				// message flow.
				ControlConsole.removeFromHistory(59);
			} else {
				try {
					scheduler.setDefaultSequence("Instant Message");
					ControlConsole.log("setting message to Instant Message");
					ControlConsole.goBack();
				} catch (IOException ex) {
					mediaFetcher.showText(TR.get("Unable to set the Instant Message as default message: ") + ex);
					
					ControlConsole.removeFromHistory(59);

					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void hidePane() {

	}

	@Override
	public JComponent getJComponent() {
		return this;
	}

	private Schedule getActiveSchedule() {
		Schedule active = null;
		// Schedules are checked against the current time in whole seconds.
		long now = System.currentTimeMillis() / 1000;
		// Needs a schedule list to have arrived already, or schedulerPackets is null. The last
		// active non-data-driven schedule wins.
		for (int i = 0; i < schedulerPackets.length; i++) {
			Schedule s = schedulerPackets[i].getSchedule();
			if ( !s.isDataDriven() && s.isActive(now) ) {
				active = s;
			}
		}
		return active;
	}

	@Override
	public boolean switchTextLanguage() {
		info.setText(TR.get(" Creating Instant Message..."));
		return true;
	}

	@Override
	public void dispose() {
		Log.error(LOG_ID, "FIXME: implement " + getClass() + ".dispose()!");
	}

	private class MySchedulerPacketHandler extends SchedulerPacketHandler {

		@Override
		public void setProtocolHandler(SchedulerProtocol protocol) {
			scheduler = protocol;
		}

		@Override
		public void informationPacket(SchedulerInformationPacket p) {
			// Volatile because the protocol thread writes this list while the GUI thread reads it.
			schedulerPackets = p.getSchedulerPackets();
		}

	}

	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {
		@Override
		public void setProtocolHandler(LibrarianProtocol p) {
			librarian = p;
		}

		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {
			String title = p.getTitle();
			if ( "Instant Message".equals(title) ) {
			}
		}

		@Override
		public void errorPacket(LibrarianErrorPacket p) {
			mediaFetcher.showText(p.getError());
			Log.warn(LOG_ID, "Librarian Protocol Error: " + p.getError());
		}

	}

}
