package com.seltanex.controlcenter;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerCancellationPacket;
import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedSingletonPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedSingletonPacket;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends JLayeredPane
	implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient
{
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	
	private JList activeLibraryList;
	private DefaultListModel activeLibraryListModel;
	private SequenceRenderer sequenceRenderer=null;
	private SequenceRenderer previewRenderer=null;
	private Map<String, Sequence> activeLibrarySequences;
	private ArrayList<String> quickPicks = new ArrayList<String>();

	private Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
	private Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();

	private JLabel defaultSequenceLabel;
	private JLabel connectionStatusLabel;

	private volatile String progressLabel = null;
	private volatile int progressValue = -1;
	private String PROGRESS_INITIATING = TR.get("Receiving initial information...");

	private MappedActionQueue itemInsertionQueue = new MappedActionQueue();
	private MappedActionQueue insertionActions = new MappedActionQueue();
	private DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();
	
	private volatile long linkQualitySequenceRequestTime = 0;

	private String defaultSequence = "";

	private String overrideMessage = "";
	
	private volatile String activeLibraryName = null;

	private boolean resetInProgress = false;
	private int resetProgress = 0;
	
	private volatile boolean resetSchedules = false;
	private volatile boolean resetMessageLibrary = false;
	private volatile boolean resetQuickPicks = false;
	
	ActionQueue schedulerInformationPacketQueue = new ActionQueue();

	// Scheduler message handler
	private class MySchedulerPacketHandler extends SchedulerPacketHandler {

		public void setProtocolHandler(SchedulerProtocol protocol) {
			// nop.
		}

		/**
		 * Every schedule goes into exactly one of the two lists, decided by isDataDriven.
		 */
		private void addSchedule(Schedule s) {

			if (s.isDataDriven())
				dataBasedSchedules.add(s);
			else
				timeBasedSchedules.add(s);
		}

		public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) {
			addSchedule(p.getSchedule());
			setScheduleCalendar();
			setTimeBasedScheduleEditor();
		}

		public void unterminatedSingletonPacket(SchedulerUnterminatedSingletonPacket p) {
			addSchedule(p.getSchedule());
			setScheduleCalendar();
			setTimeBasedScheduleEditor();
		}

		public void recurrentPacket(SchedulerRecurrentPacket p) {
			addSchedule(p.getSchedule());
			setScheduleCalendar();
			setTimeBasedScheduleEditor();
		}

		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) {
			addSchedule(p.getSchedule());
			setScheduleCalendar();
			setTimeBasedScheduleEditor();
		}

		public void terminatedEventPacket(SchedulerTerminatedEventPacket p) {
			addSchedule(p.getSchedule());
			setEventScheduleEditor();
			setTimeBasedScheduleEditor();
		}

		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) {
			addSchedule(p.getSchedule());
			setEventScheduleEditor();
			setTimeBasedScheduleEditor();
		}

		public void cancellationPacket(SchedulerCancellationPacket p) {
			Schedule s = p.getCanceledSchedule();

			// The removal and the editor refresh follow the same split as addSchedule.
			if (s.isDataDriven()) {
				dataBasedSchedules.remove(s);
				setEventScheduleEditor();
			} else {
				timeBasedSchedules.remove(s);
				setTimeBasedScheduleEditor();
				setScheduleCalendar();
			}
			
			// A cancellation during a reset counts as one step of reset progress.
			if (resetInProgress) {
				displayProgress(++resetProgress);
			}

		}

		public void informationPacket(SchedulerInformationPacket p) {

			SchedulerPacket[] packets = p.getSchedulerPackets();

			// During a reset the received schedules are cancelled one by one instead of loaded,
			// then the defaults are inserted and the flag cleared, so the next information packet
			// loads normally.
			if (resetSchedules)
			{
				displayProgress(++resetProgress);
				for (int index = 0; index < packets.length; index++)
				{
					try
					{
						scheduler.cancelSchedule(packets[index].getSchedule());
					}
					catch (IOException ex)
					{
						alert(TR.get("Unable to delete schedule: ")+ex);
					}
					displayProgress(++resetProgress);
				}
				insertDefaultSchedules();
				resetSchedules = false;
			}
			else
			{
				displayProgress(++progressValue);
				// An information packet carries the full set, so both lists are cleared before
				// refilling to avoid duplicates.
				timeBasedSchedules.clear();
				dataBasedSchedules.clear();

				for (int index = 0; index < packets.length; index++) {
					Schedule s = packets[index].getSchedule();
					addSchedule(s);
				}
				
				// Queued actions run only after both schedule lists have been rebuilt from this
				// packet.
				schedulerInformationPacketQueue.runQueue();
			}
		}

		public void invalidSchedulePacket(SchedulerInvalidSchedulePacket p) {
			alert(TR.get("Schedule not created: ")+p.getReason());
			setEventScheduleEditor();
			setTimeBasedScheduleEditor();
		}

		/**
		 * The default sequence is recorded in both the field and the label.
		 */
		public void sequencePacket(SchedulerSequencePacket p) {
			if (!resetInProgress)
			{
				displayProgress(++progressValue);
			}
			defaultSequence = p.getSequenceTitle();
			defaultSequenceLabel.setText(TR.get("Default Message: ")+p.getSequenceTitle());
		}

		/**
		 * Progress goes to the reset counter during a reset and to the startup counter otherwise.
		 */
		public void overrideSequencePacket(SchedulerOverrideSequencePacket p) {
			if (resetInProgress)
			{
				displayProgress(++resetProgress);
			}
			else
			{
				displayProgress(++progressValue);
			}
			overrideMessage = p.getSequenceTitle();

			setSignStatusLabel();
		}

	}

	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {

		public synchronized void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			Sequence seq = p.getItem();
			
			String seqTitle = seq.getTitle();
			
			// The map is updated on the network thread before the Swing work is queued, so the
			// queued runnables and queue actions can already see the new sequence.
			activeLibrarySequences.put(seqTitle, seq);
            SwingUtilities.invokeLater(new ItemInsertionRunnable(seq));
			// Passes false so that a pushed item is added to the list without changing the user's
			// selection.
			SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(seqTitle, false));
			
			// Runs actions waiting for this title after the map holds the sequence.
			itemInsertionQueue.runQueue(seqTitle);
			
		}

		class ItemInsertionRunnable implements Runnable 
		{
			Sequence seq;
			String seqTitle;
			
			public ItemInsertionRunnable(Sequence seq)
			{
				this.seq = seq;
				seqTitle = seq.getTitle();
			}
            public void run()
            {
                // The preview is only replaced when the inserted sequence is the one selected in
                // the list.
                if(seqTitle.equals(activeLibraryList.getSelectedValue()))
                {

                    Sequence old = previewRenderer.getSequence();
                    // The old preview sequence is disposed only when it differs, and rendering is
                    // stopped first so the renderer does not draw a disposed sequence.
                    if (!seq.equals(old))
                    {
                        previewRenderer.setRender(false);
                        if (old != null)
                        {
                            old.dispose();
                        }
                        previewRenderer.setSequence(new NestedSequence(seq));
                    }
                    
                    if (!resetInProgress)
                    {
                        displayProgress(++progressValue);
                    }
                }
                
				// The round trip time of the "_blank" request gives the link quality.
				if ("_blank".equals(seqTitle) && linkQualitySequenceRequestTime != -1)
				{
					long delay = System.currentTimeMillis() - linkQualitySequenceRequestTime;
					// Maps the round-trip delay in ms to a 1..10 score: 500 ms gives 10, 3500 ms
					// gives 7, 9600 ms gives 1, and anything from 9501 ms up (or a negative delay)
					// is clamped into range.
					long quality = Math.max(1, Math.min(10, (10500 - delay) / 1000));
					connectionStatusLabel.setText(" " + TR.get("Link Quality: ") + quality + " ");
					// Setting -1 marks the measurement as consumed, so later "_blank" insertions
					// leave the label alone until a new request time is stored.
					linkQualitySequenceRequestTime = -1;
					
					// Reference comparison with the constant field: this only matches when
					// progressLabel was assigned that very String object, not an equal one.
					if (progressLabel == PROGRESS_INITIATING)
						displayProgress(++progressValue);
					
				}
                
                // Whatever the renderer currently shows is reloaded if it has this title.
                if (seqTitle.equals(sequenceRenderer.getSequence().getTitle()))
                {
                    sequenceRenderer.reloadSequence(seq);
                }
            }
		}

		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {

			String library = p.getLibraryName();
			Sequence sequence = p.getItem();

			// Pending actions keyed by library name and title are run on the Swing thread with the
			// received sequence.
			SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(p.getLibraryName(), sequence.getTitle(), sequence));

			// Only items for the library currently shown are added to the visible list.
			if (library.equals(activeLibraryName))
			{
				SwingUtilities.invokeLater( new InsertionAcknowledgementRunnable(sequence.getTitle(),false));
			}
			
			if ("QuickPicks".equals(library) && !quickPicks.contains(sequence.getTitle()))
				quickPicks.add(sequence.getTitle());

		}

		public void itemRequestPacket(LibrarianItemRequestPacket p) {
		}

		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
		}

		public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
		}
		
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p)
		{
			;
		}

		public void itemListPacket(LibrarianItemListPacket p) {
			
			// During a reset every listed item is deleted and the defaults reinserted; a failed
			// delete raises an alert and does not advance the progress count.
			if (resetMessageLibrary)
			{
				displayProgress(++resetProgress);
				
				String [] items = p.getItems();
				
				for (int index = 0; index < items.length; index++)
				{
					try
					{
						librarian.deleteItem(items[index]);
						displayProgress(++resetProgress);
					}
					catch (Exception ex)
					{
						alert(TR.get("Unable to delete message")+" \"" + items[index] + "\": "+ex);
					}
				}
				insertDefaultMessages();
				resetMessageLibrary = false;
			}
			else
			{
				displayProgress(++progressValue);
				SwingUtilities.invokeLater( new ItemListRunnable(p));
			}
		}

		final class ItemListRunnable implements Runnable
		{
			private final LibrarianItemListPacket p;

			public ItemListRunnable(LibrarianItemListPacket p)
			{
				this.p = p;
			}

			public void run()
			{
				String[] sequences = p.getItems();

				activeLibraryListModel.clear();
				// Two slots of headroom beyond the received items before any later single inserts.
				activeLibraryListModel.ensureCapacity(sequences.length + 2);

				// Sorting with the same case-insensitive order as InsertionAcknowledgementRunnable
				// keeps later single insertions in position.
				Arrays.sort(sequences, String.CASE_INSENSITIVE_ORDER);
				
				for (int i = 0; i < sequences.length; i++)
				{
					activeLibraryListModel.addElement(sequences[i]);
				}

				revalidate();
			}
		}

		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {

			String libraryName = p.getLibraryName();
			String [] items = p.getItems();
			
			if ("QuickPicks".equals(libraryName))
			{
				for (String item : items)
				{
					if (!quickPicks.contains(item))
						quickPicks.add(item);
				}
				
				// QuickPicks items are recorded in the local list first, even when a reset is
				// about to delete them.
				if (resetQuickPicks)
				{
					displayProgress(++resetProgress);
					for (String item : items)
					{
						try
						{
							librarian.deleteLibraryItem("QuickPicks", item);
							displayProgress(++resetProgress);
						}
						catch (IOException ex)
						{
							alert(TR.get("Unable to delete message")+" \"" + item + "\": "+ex);
						}
					}
				}
			}

		}

		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {

			String libraryName = p.getLibraryName();
			String title = p.getTitle();

			if (resetInProgress)
			{
				displayProgress(++resetProgress);
			}

			// A null or empty library name means the acknowledgement refers to the active library.
			if ((libraryName == null) || "" .equals(libraryName) || libraryName.equals(activeLibraryName))
			{

				if (!resetInProgress)
				{
					displayProgress(++progressValue);
				}

				SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));

				// With no pending insertion actions, the acknowledged item is fetched from the
				// librarian instead, which later arrives as an item insertion packet.
				if (insertionActions.hasActions())
				{
					insertionActions.runQueue(title);
				}
				else
				{
					try
					{
						librarian.requestItem(title);
					}
					catch (IOException ex)
					{
						ex.printStackTrace();
					}
				}
			}

			if ("QuickPicks".equals(libraryName) && !quickPicks.contains(title))
				quickPicks.add(title);

		}

		final class InsertionAcknowledgementRunnable implements Runnable
		{
			String title;
			boolean selectAfterInsert;
			public InsertionAcknowledgementRunnable(String title) 
			{
				this.title = title;
				selectAfterInsert = true;
			}
			public InsertionAcknowledgementRunnable(String title, boolean selectAfterInsert)
			{
				this.title = title;
				this.selectAfterInsert = selectAfterInsert;
			}
			public void run()
			{
				// "_blank" is only used for the link-quality round trip and is never shown in the
				// list.
				if ("_blank".equals(title))
					return;

				int index;
				// The list is kept in case-insensitive order; this finds the first element that
				// sorts after the title, which is the insertion point.
				for (index = 0; index < activeLibraryListModel.size(); index++)
				{
					if (title.compareToIgnoreCase(activeLibraryListModel.getElementAt(index).toString()) < 0)
					{
						break;
					}
				}
				
				// Only the neighbour just before the insertion point can be an equal title, so one
				// comparison is enough to skip duplicates; an empty list or a title sorting first
				// always inserts at 0.
				if (index > 0)
				{
					if (title.compareToIgnoreCase(activeLibraryListModel.getElementAt(index - 1).toString())  != 0)
						activeLibraryListModel.add(index, title);
				}
				else {
					activeLibraryListModel.add(index, title);
				}

				if (selectAfterInsert) {
					activeLibraryList.setSelectedValue(title, true);					
				}
				
			}
		}

	}

}
