/*
 * A console pane that lists the sequences held by the local librarian server, previews the
 * selected one on a board-sized display panel, and hands the chosen sequence to a
 * SequenceRequester. The first showPane asks the librarian for the active library's item list and
 * for the active library's name. The reply with that name triggers a query for the auxiliary
 * libraries, and each of those triggers its own item list request, so the list fills with plain
 * titles followed by AuxiliaryItem entries. Selecting an entry fetches it for preview. OK first
 * queues this pane as the action for that title and then fetches it again. The packet handler
 * posts the queued action to the Swing event thread, where run(Object) delivers the sequence.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.LocalSourceProvider;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ControlPane;
import com.seltanex.util.DoubleMappedActionQueue;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The pane is both Runnable and AugmentedRunnable: run() applies a deletion acknowledgement to the
 * list, and run(Object) delivers a fetched sequence to the requester.
 */
public class LibraryBrowsingPane extends JPanel implements ControlPane,
		ActionListener, Runnable, AugmentedRunnable, OperatingEnvironment {
	private static final String LOG_ID = "GUI";

	private final BufferJPanel displayPanel;
	private final MediaFetcher mediaFetcher;

	/**
	 * It can be replaced through setRequester; run(Object) delivers nothing while it is null.
	 */
	private SequenceRequester requester;

	private final JList activeLibraryList;
	private final DefaultListModel activeLibraryListModel;

	private JButton cancelButton;
	private JButton okButton;
	/**
	 * Null until the first showPane. Cancel and OK check for null, but the insertion handlers rely
	 * on paneVisible being set only after showPane has assigned it.
	 */
	private SequenceRenderer sequenceRenderer = null;

	private final LibrarianProtocol librarian;
	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();

	// Actions to run when a requested item of the active library arrives, keyed by its title
	// (itemActions holds those for items from auxiliary libraries).
	private final MappedActionQueue itemInsertionQueue = new MappedActionQueue();
	/**
	 * Keyed by library name and then by title. OK adds to it for an item of an auxiliary library;
	 * entries are consumed by libraryItemInsertionPacket.
	 */
	private final DoubleMappedActionQueue itemActions = new DoubleMappedActionQueue();

	/**
	 * It stays true if the list requests throw, so the next showPane retries. Once they succeed,
	 * later showings keep the existing list and do not query again.
	 */
	private boolean haventRequestedItems = true;
	/**
	 * Holds the title from the latest deletion acknowledgement until run() applies it on the event
	 * thread.
	 */
	private String deletedSequence = null;

	/**
	 * Gates preview rendering in the insertion handlers. OK clears it so that the reply to its own
	 * request is not drawn onto the board it just cleared.
	 */
	private boolean paneVisible = false;


	/**
	 * These OperatingEnvironment answers direct the renderer to the local server on this host,
	 * through the console's connection manager, with no local source provider.
	 */
	@Override
	public boolean useLocalServer() {
		return true;
	}


	@Override
	public String getRemoteHostName() {
		return "localhost";
	}


	@Override
	public DirectConnectionManager getConnectionManager() {
		return ControlConsole.connectionManager;
	}


	@Override
	public LocalSourceProvider getLocalSourceProvider() {
		return null;
	}


	@Override
	public boolean useSharedConnection() {
		return false;
	}


	/**
	 * Listeners and data source subscriptions are accepted and dropped, so nothing registered
	 * through this environment receives events or data.
	 */
	@Override
	public void addListener(EventsPacketHandler h) {
	}


	@Override
	public void removeListener(EventsPacketHandler h) {
	}


	@Override
	public void subscribeToDataSource(String[] sourceID, String[] argument) {
	}


	@Override
	public void unsubscribeToDataSource(String sourceID, String argument) {
	}


	@Override
	public String getConfiguration(String id) {
		return InformationDaemon.getConfiguration(id);
	}


	@Override
	public String getMessageBoardType() {
		return "fullmatrix";
	}


	@Override
	public boolean canDoLineEffects() {
		return true;
	}


	/**
	 * Each call registers a fresh local client with the display controller's librarian server, and
	 * the caller hands it back through doneWithLibrarian to have it removed.
	 */
	@Override
	public LibrarianProtocol getLibrarian() {
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		return llp;
	}


	@Override
	public void doneWithLibrarian(LibrarianProtocol lp) {
		// Only a LocalLibrarianProtocol can be removed from the server; anything else is only
		// logged.
		if (lp instanceof LocalLibrarianProtocol) {
			DisplayController.dc.librarianServer
					.removeLocalClient((LocalLibrarianProtocol) lp);
		} else {
			Log.error(
					"CREATE_SEQUENCE",
					"doneWithLibrarian called with a librarian that didn't come from getLibrarian");
		}
	}


	public LibraryBrowsingPane(MediaFetcher m, SequenceRequester r) {
		super();

		requester = r;

		mediaFetcher = m;

		// This is the pane's own client, separate from those given out by getLibrarian. Its
		// handler is attached here, before the GUI exists, and every reply it receives reaches the
		// list or the preview through that handler.
		LocalLibrarianProtocol llp = new LocalLibrarianProtocol(null, true);
		DisplayController.dc.librarianServer.addLocalClient(llp);
		librarian = llp;
		librarian.addListener(librarianPacketHandler);

		/*
		 * Setup the GUI
		 */
		JPanel panel = this;
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		/*
		 * Create the display panel
		 */
		JPanel cp = new JPanel();
		cp.setLayout(new BoxLayout(cp, BoxLayout.X_AXIS));
		cp.add(Box.createHorizontalGlue());

		displayPanel = new BufferJPanel(ControlConsole.boardWidth,
				ControlConsole.boardHeight, ControlConsole.previewPixelWidth,
				ControlConsole.previewLeftPadding,
				ControlConsole.previewRightPadding);
		displayPanel.setAlignmentX(0.5f);
		cp.add(displayPanel);

		cp.add(Box.createHorizontalGlue());
		panel.add(cp);

		/*
		 * Create the GUI for the Active Library List. This is actually just a
		 * list of sequences that can be selected, we just pretend that it's a
		 * library of its own.
		 */
		activeLibraryListModel = new DefaultListModel();
		activeLibraryList = new JList(activeLibraryListModel);
		activeLibraryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events are skipped, so one completed selection sends one fetch.
				if (!e.getValueIsAdjusting()) {
					try {
						Object item = activeLibraryList.getSelectedValue();
						if (item != null) {
							// OK is enabled only once something has been selected.
							okButton.setEnabled(true);
							// This fetch is for the preview. The reply reaches
							// itemInsertionPacket (libraryItemInsertionPacket for an item of an
							// auxiliary library), which renders it while the pane is visible.
							if (item instanceof AuxiliaryItem)
								librarian.requestLibraryItem(((AuxiliaryItem) item).library, item.toString());
							else
								librarian.requestItem(item.toString());
						}
					} catch (IOException ex) {
						mediaFetcher.showText(TR.get("Error fetching item: ")
								+ ex.toString());
					}
				}
			}
		});
		activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane sp = new JScrollPane(activeLibraryList);
		panel.add(sp);

		// Try to make the active library scrollpane as big as possible.
		Dimension d = new Dimension(10000, 10000);
		sp.setPreferredSize(d);
		sp.setMaximumSize(d);

		/*
		 * Create OK and Cancel buttons
		 */
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
		panel.add(bp);

		bp.add(Box.createHorizontalGlue());

		JButton button;
		cancelButton = button = new JButton(TR.get("Cancel"));
		button.setBackground(ControlConsole.CANCEL_COLOR);
		button.setMargin(ControlConsole.buttonMargins);
		bp.add(button);
		button.addActionListener(this);

		bp.add(Box.createHorizontalStrut(20));

		okButton = button = new JButton(TR.get("OK"));
		button.setBackground(ControlConsole.OK_COLOR);
		button.setMargin(ControlConsole.buttonMargins);
		// OK starts disabled until the selection listener enables it.
		button.setEnabled(false);
		bp.add(button);
		button.addActionListener(this);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt
	 * .event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		// Cancel stops the preview and passes null to the requester to report that nothing was
		// chosen.
		if (source == cancelButton) {
			if (sequenceRenderer != null)
				sequenceRenderer.setRender(false);
			displayPanel.clearBoard();
			requester.handleRequestedSequence(null);
		}

		if (source == okButton) {
			try {
				Object selectedValue = activeLibraryList.getSelectedValue();
				if (selectedValue != null) {
					if (sequenceRenderer != null)
						sequenceRenderer.setRender(false);
					displayPanel.clearBoard();
					// Cleared before the request goes out, so the insertion handler does not
					// render the reply into the cleared board.
					paneVisible = false;

					String title = selectedValue.toString();
					// Queued under the title (and the library of an auxiliary item) before the
					// request is sent, so the reply always finds the action and run(Object) passes
					// the sequence to the requester.
					if (selectedValue instanceof AuxiliaryItem) {
						String library = ((AuxiliaryItem) selectedValue).library;
						itemActions.queueAction(library, title, (AugmentedRunnable) this);
						librarian.requestLibraryItem(library, title);
					} else {
						itemInsertionQueue.queueAction(title, (AugmentedRunnable) this);

						// The item comes back through itemInsertionPacket, which
						// runs the queued action with it.
						librarian.requestItem(title);
					}
				} else {
					// With nothing selected, nothing is requested or queued.
					mediaFetcher
							.showText(TR
									.get("You must select a message before you can edit it."));
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				mediaFetcher.showText(TR
						.get("Cannot set the active message: ") + ex);
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * Removes an acknowledged deletion from the list.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Invoked through invokeLater by deletionAcknowledgementPacket. removeElement compares the
		// String title with each element using String.equals, so only plain titles are matched and
		// an AuxiliaryItem with the same title stays in the list.
		if (deletedSequence != null) {
			activeLibraryListModel.removeElement(deletedSequence);

			// Reset so that a repeated run() changes nothing.
			deletedSequence = null;
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.seltanex.util.AugmentedRunnable#run(java.lang.Object)
	 */
	public void run(Object o) {
		// The queue runner passes the arriving item here. Anything that is not a Sequence is
		// ignored.
		if ((requester != null) && (o instanceof Sequence)) {
			requester.handleRequestedSequence((Sequence) o);
		}
	}


	public void setRequester(SequenceRequester r) {
		requester = r;
	}


	/**
	 * The renderer is checked out with this pane as its key and is fully configured before
	 * paneVisible turns true, so the handlers only ever use a ready renderer.
	 */
	public void showPane(boolean forward) {
		ControlConsole.setCenter(this, null);

		sequenceRenderer = SequenceRendererThreadPool.checkOutThread(this);
		sequenceRenderer.setParameters(displayPanel,
				ControlConsole.fontManager, ControlConsole.latency,
				ControlConsole.drawLatency, this,
				DisplayController.dc.specialEffects);

		try {
			if (haventRequestedItems) {
				activeLibraryListModel.clear();
				// Both replies arrive later through the packet handler, which appends to the model
				// cleared just above.
				librarian.requestItemList();
				librarian.queryActiveLibrary();

				haventRequestedItems = false;
			}
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
			mediaFetcher.showText(TR.get("Unable to read the library:") + " "
					+ ex);
		}

		paneVisible = true;
	}


	public void hidePane() {
		paneVisible = false;
		// paneVisible is cleared first so the handlers stop using the renderer before it goes back
		// to the pool. The field still refers to it until the next showPane.
		SequenceRendererThreadPool.returnThread(this);

		displayPanel.clearBoard();
		// Index -1 clears the selection. The listener then sees null and sends no fetch.
		activeLibraryList.setSelectedIndex(-1);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.seltanex.util.ControlPane#getJComponent()
	 */
	public JComponent getJComponent() {
		return this;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.seltanex.util.ControlPane#switchTextLanguage()
	 */
	public boolean switchTextLanguage() {
		// Relabels both buttons in the current language and returns true to report that it did.
		okButton.setText(TR.get("OK"));
		cancelButton.setText(TR.get("Cancel"));

		return true;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.seltanex.util.ControlPane#dispose()
	 */
	public void dispose() {
		System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
	}

	/** An item of an auxiliary library, listed by its title. */
	private static final class AuxiliaryItem {
		final String library;
		final String title;


		AuxiliaryItem(String library, String title) {
			this.library = library;
			this.title = title;
		}


		public String toString() {
			return title;
		}
	}


	/*
	 * 
	 * PACKET HANDLERS
	 */
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {
		/**
		 * Draws the arriving item as the preview if the pane is showing. It then runs, on the
		 * event thread, whatever actions are queued under the item's title; after OK that is this
		 * pane's run(Object). A preview-only fetch queues nothing.
		 */
		public synchronized void itemInsertionPacket(
				LibrarianItemInsertionPacket p) {
			Sequence seq = p.getItem();
			String seqTitle = seq.getTitle();

			if (paneVisible) {
				sequenceRenderer.setRender(false);
				sequenceRenderer.setSequence(seq);
			}

			SwingUtilities
					.invokeLater(itemInsertionQueue.getInvokeableQueueRunner(
							seqTitle, seq));
		}


		/**
		 * Same as itemInsertionPacket, except that the queued actions are looked up by library
		 * name and title together.
		 */
		public void libraryItemInsertionPacket(
				LibrarianLibraryItemInsertionPacket p) {
			Sequence sequence = p.getItem();

			if (paneVisible) {
				sequenceRenderer.setRender(false);
				sequenceRenderer.setSequence(sequence);
			}

			SwingUtilities.invokeLater(itemActions.getInvokeableQueueRunner(
					p.getLibraryName(), sequence.getTitle(), sequence));
		}


		public void deletionAcknowledgementPacket(
				LibrarianDeletionAcknowledgementPacket p) {
			// The title is stored first and then run() is posted to the event thread, which
			// removes it from the list.
			deletedSequence = p.getTitle();
			SwingUtilities.invokeLater(LibraryBrowsingPane.this);
		}


		/*
		 * Request packets are ignored by this client.
		 */
		public void itemRequestPacket(LibrarianItemRequestPacket p) {
		}


		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
		}


		public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
		}


		public void libraryItemListRequestPacket(
				LibrarianLibraryItemListRequestPacket p) {
		}


		public synchronized void itemListPacket(LibrarianItemListPacket p) {
			// A null library makes ItemListRunnable add plain String titles.
			SwingUtilities.invokeLater(new ItemListRunnable(p.getItems(), null));
		}


		final class ItemListRunnable implements Runnable {
			String[] sequences;
			// Null for the active library's items.
			String library;


			public ItemListRunnable(String[] s, String library) {
				sequences = s;
				this.library = library;
			}


			public void run() {
				// The packet's array is sorted in place and appended after the existing entries,
				// so each library's block is sorted but the blocks follow arrival order. For
				// example, active ["b","a"] and then auxiliary ["c","a"] give a, b, a, c, with the
				// last two being AuxiliaryItems.
				activeLibraryListModel.ensureCapacity(sequences.length + 2);
				Arrays.sort(sequences);
				for (int i = 0; i < sequences.length; i++) {
					activeLibraryListModel.addElement(library == null ? sequences[i] : new AuxiliaryItem(library, sequences[i]));
				}
			}
		}


		public synchronized void libraryItemListPacket(
				LibrarianLibraryItemListPacket p) {
			SwingUtilities.invokeLater(new ItemListRunnable(p.getItems(), p.getLibraryName()));
		}


		/**
		 * This method is called when a
		 * {@link com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket}
		 * is sent to the client bit of the LibrarianProtocol.
		 */
		public synchronized void activeLibraryPacket(
				LibrarianActiveLibraryPacket p) {
			try {
				// The active library's name is only used to ask for its auxiliary libraries, which
				// leads to auxiliaryLibraryListPacket.
				librarian.queryAuxiliaryLibraryList(p.getLibraryName());
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Error: ") + ex);
				ex.printStackTrace();
			}
		}


		/**
		 * This method is called when a
		 * {@link com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListPacket}
		 * is sent to the client bit of the LibrarianProtocol.
		 */
		public synchronized void auxiliaryLibraryListPacket(
				LibrarianAuxiliaryLibraryListPacket p) {
			String[] libraries = p.getAuxiliaryLibraries();

			// One item list request goes out per auxiliary library. A failure for one is shown and
			// the loop goes on with the rest.
			for (int i = 0; i < libraries.length; i++) {
				try {
					librarian.requestLibraryItemList(libraries[i]);
				} catch (IOException ex) {
					mediaFetcher.showText(TR.get("Error: ") + ex);
					ex.printStackTrace();
				}
			}
		}


		/**
		 * This method is called when a
		 * {@link com.seltanex.protocols.librarian.LibrarianErrorPacket}
		 * is sent to the client bit of the LibrarianProtocol.
		 */
		public void errorPacket(LibrarianErrorPacket p) {
			mediaFetcher.showText(p.getError());
			System.out.println("Librarian Protocol Error: " + p.getError());
		}


		/**
		 * This method is called when a
		 * {@link com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket}
		 * is sent to the client bit of the LibrarianProtocol.
		 */
		public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p) {
			// A missing sequence is only printed to standard output; the user sees nothing.
			System.out.println("Darn! No such message: " + p.getLibraryName()
					+ ": " + p.getSequenceName());
		}
	}
}
