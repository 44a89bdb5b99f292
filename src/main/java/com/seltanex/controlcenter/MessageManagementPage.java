/*
 * Keeps one Library per name, the local one plus one per unit, in an insertion-ordered map that a
 * combo box mirrors. Each Library listens to its LibrarianProtocol. Packets arrive off the Swing
 * thread, so every change they make to the shared list model is posted with invokeLater and
 * applied only if that library is still the one shown. Choosing a library rebuilds the preview
 * renderer at its board size, or at the chooser's, and asks for a fresh item list. Preview, edit,
 * copy and choose all fetch a message the same way: a consumer is parked in the library's waiting
 * map under the title and runs when the item comes back.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRequester;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The "Messages" tab: the messages of the local library and of each connected unit's library,
 * with a preview of the selected one and buttons to create, edit, delete and copy them. The
 * SequenceChooser shows one of these to pick a message.
 */
public class MessageManagementPage extends JPanel implements ActionListener
{
	private static final long serialVersionUID = 1L;
	private static final String LOG_ID = "MESSAGES";

	/**
	 * A library and what it needs to show and edit its messages: the board size, fonts and
	 * environment of its unit (or of the simulated local sign).
	 */
	private class Library extends LibrarianPacketHandler
	{
		/**
		 * Both the key in the libraries map and the entry in the combo box.
		 */
		final String name;
		/**
		 * Null until setLibrarian is called; New is ignored and the library is left out of the
		 * copy targets while it is null.
		 */
		LibrarianProtocol librarian;
		MediaFetcher mediaFetcher;
		/**
		 * 48x27 is the preview size until setDimensions reports the real one; drawTime stays 0
		 * until setUnitDrawTime.
		 */
		int width = 48, height = 27, drawTime;
		DisplayFontManager fontManager;
		OperatingEnvironment env;
		/**
		 * Holds one pending consumer per title. A second request for the same title before the
		 * reply replaces the first: selecting "A" and pressing Edit before "A" arrives opens the
		 * editor but leaves the preview unchanged.
		 */
		final HashMap<String, Consumer<Sequence>> waiting = new HashMap<>();

		Library(String name)
		{
			this.name = name;
		}

		void request(String title, Consumer<Sequence> then)
		{
			// The consumer is parked before the request goes out, so even an immediate reply finds
			// it.
			waiting.put(title, then);
			try
			{
				librarian.requestItem(title);
			}
			catch(IOException ex)
			{
				// Dropped on failure, so a later insertion of the same title cannot trigger a
				// stale consumer.
				waiting.remove(title);
				ControlCenter.alert(TR.get("Unable to fetch the message:") + " " + ex);
			}
		}

		void send(Sequence s)
		{
			try
			{
				librarian.sendItem(s);
			}
			catch(IOException ex)
			{
				ControlCenter.alert(TR.get("Unable to store the message:") + " " + ex);
			}
		}

		void refresh()
		{
			try
			{
				// The reply comes back through itemListPacket.
				librarian.requestItemList();
			}
			catch(IOException ex)
			{
				Log.warn(LOG_ID, ex);
			}
		}

		@Override
		public void itemListPacket(LibrarianItemListPacket p)
		{
			String[] items = p.getItems();
			// Sorted case-insensitively before reaching the Swing thread: "gamma", "Beta", "alpha"
			// become "alpha", "Beta", "gamma".
			Arrays.sort(items, String.CASE_INSENSITIVE_ORDER);
			SwingUtilities.invokeLater(() -> {
				// A reply from a library that is no longer shown is dropped, so it cannot
				// overwrite another library's list.
				if(shown() == this)
				{
					Object selected = list.getSelectedValue();
					listModel.clear();
					for(String item : items)
						listModel.addElement(item);
					// Clearing the list dropped the selection; setting it again fires the
					// selection listener, which fetches the message again for the preview. A title
					// that has disappeared stays unselected.
					list.setSelectedValue(selected, true);
				}
			});
		}

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			// Matched by the title inside the received sequence; an insertion nobody asked for
			// finds no consumer and is ignored.
			Consumer<Sequence> then = waiting.remove(p.getItem().getTitle());
			if(then != null)
				SwingUtilities.invokeLater(() -> then.accept(p.getItem()));
		}

		/**
		 * The list shown follows the acknowledgements itself: a list asked of the unit would go to
		 * every listener of its librarian, the unit's pane too.
		 */
		@Override
		public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
		{
			String title = p.getTitle();
			SwingUtilities.invokeLater(() -> {
				// The contains check keeps a title that is stored again from being listed twice.
				if(shown() == this && !listModel.contains(title))
				{
					// A linear scan finds the first entry not less than the title, keeping the
					// same order itemListPacket uses: inserting "Beta" into ["alpha", "gamma"]
					// stops at index 1.
					int i = 0;
					while(i < listModel.size() && String.CASE_INSENSITIVE_ORDER.compare(listModel.get(i), title) < 0)
						i++;
					listModel.add(i, title);
				}
			});
		}

		@Override
		public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
		{
			SwingUtilities.invokeLater(() -> {
				// Removes the first equal title; if the title is not listed, nothing changes.
				if(shown() == this)
					listModel.removeElement(p.getTitle());
			});
		}

		@Override
		public void errorPacket(LibrarianErrorPacket p)
		{
			// Librarian errors are only logged, never shown to the user.
			Log.warn(LOG_ID, "Library %s: %s", name, p.getError());
		}
	}

	/**
	 * The local library's key is the translated word, so it depends on the language in use.
	 */
	private final String localName = TR.get("Local");
	/**
	 * Insertion order decides the order of the copy targets offered.
	 */
	private final Map<String, Library> libraries = Collections.synchronizedMap(new LinkedHashMap<>());
	private final DefaultComboBoxModel<String> libraryModel = new DefaultComboBoxModel<>();
	private final JComboBox<String> libraryInput = new JComboBox<>(libraryModel);
	/**
	 * Package-private and shared by every Library; only the handler of the library currently shown
	 * may change it.
	 */
	final DefaultListModel<String> listModel = new DefaultListModel<>();
	private final JList<String> list = new JList<>(listModel);
	private final JPanel previewPane = new JPanel();
	private final JPanel buttons = new JPanel();
	private final JButton newButton, editButton, deleteButton, copyButton, chooseButton;
	private BufferJPanel previewPanel;
	private SequenceRenderer previewRenderer;
	private SequenceRequester chooser;
	/**
	 * These values are set by choose(); once a chooser exists, showLibrary uses them in place of
	 * the library's own size and draw time.
	 */
	private int chooserWidth, chooserHeight, chooserDrawTime;

	public MessageManagementPage(ControlCenter controlCenter)
	{
		super(new BorderLayout());
		libraries.put(localName, new Library(localName));
		libraryModel.addElement(localName);

		JPanel top = new JPanel();
		top.add(new JLabel(TR.get("Library:")));
		top.add(libraryInput);
		libraryInput.addActionListener(this);
		add(top, BorderLayout.NORTH);

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(ev -> {
			String title = list.getSelectedValue();
			if(!ev.getValueIsAdjusting() && title != null)
				shown().request(title, s -> previewRenderer.setSequence(new NestedSequence(s)));
		});
		add(new JScrollPane(list), BorderLayout.CENTER);
		add(previewPane, BorderLayout.EAST);

		newButton = button(TR.get("New"));
		editButton = button(TR.get("Edit"));
		deleteButton = button(TR.get("Delete"));
		copyButton = button(TR.get("Copy To..."));
		chooseButton = button(TR.get("Choose"));
		// Hidden until choose() switches the page to picking mode.
		chooseButton.setVisible(false);
		add(buttons, BorderLayout.SOUTH);
	}

	private JButton button(String label)
	{
		JButton b = new JButton(label);
		b.addActionListener(this);
		buttons.add(b);
		return b;
	}

	private Library shown()
	{
		// When the combo box has no selection the lookup key is null and no library is found.
		return libraries.get(libraryInput.getSelectedItem());
	}

	private Library library(String unit)
	{
		// Any setter that names an unknown unit creates its library. The map entry exists at once,
		// while the combo entry is added later on the Swing thread.
		Library l = libraries.get(unit);
		if(l == null)
		{
			libraries.put(unit, l = new Library(unit));
			SwingUtilities.invokeLater(() -> libraryModel.addElement(unit));
		}
		return l;
	}

	public void setLocalLibrarian(LibrarianProtocol librarian)
	{
		setLibrarian(librarian, localName);
	}

	public void setLocalDimensions(int width, int height)
	{
		setDimensions(localName, null, width, height);
	}

	public void setOperatingEnvironment(OperatingEnvironment env)
	{
		setUnitOperatingEnvironment(localName, env);
	}

	public void setFontManager(DisplayFontManager fontManager)
	{
		setUnitFontManager(localName, fontManager);
	}

	public void setLibrarian(LibrarianProtocol librarian, String unit)
	{
		Library l = library(unit);
		// Detaches this library from the librarian being replaced so that it stops receiving its
		// packets.
		if(l.librarian != null)
			l.librarian.removeListener(l);
		l.librarian = librarian;
		librarian.addListener(l);
		// Deferred to the Swing thread; it does nothing until the library has a font manager.
		SwingUtilities.invokeLater(this::showLibrary);
	}

	public void setMediaFetcher(String unit, MediaFetcher mediaFetcher)
	{
		library(unit).mediaFetcher = mediaFetcher;
	}

	/**
	 * The size of the unit's board; a unit with several panels shows the last one reported.
	 */
	public void setDimensions(String unit, String panel, int width, int height)
	{
		// The panel argument is not used; each call overwrites the size.
		Library l = library(unit);
		l.width = width;
		l.height = height;
		SwingUtilities.invokeLater(this::showLibrary);
	}

	public void setUnitFontManager(String unit, DisplayFontManager fontManager)
	{
		library(unit).fontManager = fontManager;
		SwingUtilities.invokeLater(this::showLibrary);
	}

	public void setUnitOperatingEnvironment(String unit, OperatingEnvironment env)
	{
		library(unit).env = env;
	}

	public void setUnitDrawTime(String unit, int drawTime)
	{
		library(unit).drawTime = drawTime;
	}

	/**
	 * Forgets a unit whose tab has been closed.
	 */
	public void removeUnit(String unit)
	{
		Library l = libraries.remove(unit);
		if(l != null && l.librarian != null)
			l.librarian.removeListener(l);
		// The map entry is gone at once, but the combo entry is removed later on the Swing thread.
		SwingUtilities.invokeLater(() -> libraryModel.removeElement(unit));
	}

	/**
	 * Switches to picking a message for the requester, previewed at the given board size; the
	 * message chosen, or null for none, goes to the requester.
	 */
	void choose(SequenceRequester requester, int width, int height, int drawTime)
	{
		chooser = requester;
		chooserWidth = width;
		chooserHeight = height;
		chooserDrawTime = drawTime;
		// Picking mode hides every editing button; nothing in this class shows them again.
		for(JButton b : new JButton[] {newButton, editButton, deleteButton, copyButton})
			b.setVisible(false);
		chooseButton.setVisible(true);
		// Called directly rather than through invokeLater, so choose() is expected on the Swing
		// thread.
		showLibrary();
	}

	/**
	 * Shows the selected library: its messages and a preview board of its size.
	 */
	private void showLibrary()
	{
		Library l = shown();
		// No preview without fonts, so the local library shows nothing until setFontManager has
		// been called.
		if(l == null || l.fontManager == null)
			return;
		// The old renderer is finished before its panel is replaced.
		if(previewRenderer != null)
			previewRenderer.finish();
		previewPane.removeAll();
		// In picking mode the preview uses the target board's size, so the message is seen as it
		// will appear there.
		previewPanel = chooser != null ? new BufferJPanel(chooserWidth, chooserHeight) : new BufferJPanel(l.width, l.height);
		previewPane.add(previewPanel);
		previewRenderer = new SequenceRenderer(previewPanel, l.fontManager, 20, l.env, new SpecialEffects(), false);
		previewRenderer.setMinimumDrawDelay(chooser != null ? chooserDrawTime : l.drawTime);
		previewRenderer.start();
		previewPane.revalidate();
		// The list empties at once and fills when itemListPacket arrives; with no librarian it
		// stays empty.
		listModel.clear();
		if(l.librarian != null)
			l.refresh();
	}

	private void compose(Library l, Sequence initial)
	{
		// The callback always answers true, so the frame closes after one result; a null result,
		// from closing the window, sends nothing.
		new MessageCompositionFrame(l.mediaFetcher, l.width, l.height, null, l.fontManager, s -> {
			if(s != null)
				l.send(s);
			return true;
		}, initial, l.env);
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		Library l = shown();
		String title = list.getSelectedValue();
		// Switching library and New work without a selected message; every other button returns
		// when no title is selected.
		if(source == libraryInput)
			showLibrary();
		else if(source == newButton && l.librarian != null)
			compose(l, null);
		else if(title == null)
			return;
		else if(source == editButton)
			l.request(title, s -> compose(l, s));
		else if(source == deleteButton && JOptionPane.showConfirmDialog(this, TR.get("Delete the message") + " \"" + title + "\"?", TR.get("Delete"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
		{
			try
			{
				// The list is updated later, when deletionAcknowledgementPacket arrives.
				l.librarian.deleteItem(title);
			}
			catch(IOException ex)
			{
				ControlCenter.alert(TR.get("Unable to delete the message:") + " " + ex);
			}
		}
		else if(source == copyButton)
		{
			// Copy targets are the other libraries that have a librarian, in map order.
			Object[] targets = libraries.keySet().stream().filter(n -> !n.equals(l.name) && libraries.get(n).librarian != null).toArray();
			Object target = JOptionPane.showInputDialog(this, TR.get("Copy the message to:"), TR.get("Copy To..."), JOptionPane.QUESTION_MESSAGE, null, targets, null);
			if(target != null)
				l.request(title, s -> libraries.get(target).send(s));
		}
		else if(source == chooseButton)
			l.request(title, s -> chooser.handleRequestedSequence(s));
	}
}
