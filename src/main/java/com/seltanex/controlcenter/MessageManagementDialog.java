package com.seltanex.controlcenter;

import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.SequenceRequester;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Side panel listing library messages by title, with an LED preview of the selected one and
 * buttons to activate, create, edit or delete. All list changes from packets are applied on the
 * Swing thread through invokeLater.
 */
public class MessageManagementDialog extends JComponent implements ActionListener, ListSelectionListener
{
	private static final long serialVersionUID = 1L;

	// GUI elements
	private JButton activateButton, newButton, deleteButton, closeButton;

	DefaultListModel<String> listModel;
	JList<String> list;
	JScrollPane scrollPane;
	BufferJPanel previewPanel;
	SequenceRenderer previewRenderer;

	LibrarianProtocol protocol;

	PowerUnitManagementPage powerPage; // The display we're working on.

	private boolean haventRequestedMessageList = true;

	private JButton editButton;

	private String messageToEdit;

	private String messageToDisplay;

	/** Constructor that gets our GUI in order. */
	public MessageManagementDialog(PowerUnitManagementPage powerPage, LibrarianProtocol protocol, DisplayFontManager fontManager)
	{
		this.powerPage = powerPage;
		this.protocol = protocol;

		// The handler is registered before the list exists. It touches listModel only inside
		// invokeLater, which runs after this constructor finishes on the Swing thread.
		protocol.addListener(new MyLibrarianHandler()); // Add a handler for librarian packets.

		setLayout(new BorderLayout());

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.setBorder(BorderFactory.createCompoundBorder(
							BorderFactory.createCompoundBorder(
									BorderFactory.createRaisedBevelBorder(),
									BorderFactory.createLoweredBevelBorder()),
									BorderFactory.createLineBorder(Color.BLACK, 2)));
		add(panel, BorderLayout.CENTER);
		// The height of 10000 asks the enclosing layout for as much vertical room as it will give.
		setPreferredSize(new Dimension(300, 10000));

		JPanel previewPane = new JPanel();
		panel.add(previewPane);
		previewPane.setLayout(new BoxLayout(previewPane,BoxLayout.LINE_AXIS));
		previewPane.add(Box.createHorizontalGlue());
		// These arguments are passed straight to BufferJPanel, and its meaning for them is not
		// shown here.
		previewPanel = new BufferJPanel(48, 27);
		previewPanel.setLedColor(0x66, 0xbb, 0xff);
		previewPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createCompoundBorder(
					BorderFactory.createRaisedBevelBorder(),
					BorderFactory.createLoweredBevelBorder()),
					BorderFactory.createLineBorder(Color.BLACK, 2)));
		previewRenderer = new SequenceRenderer(previewPanel, fontManager, 20, powerPage.env, new SpecialEffects(), false);
		previewRenderer.start();
		previewPane.add(previewPanel);
		previewPane.add(Box.createHorizontalGlue());

		JPanel bar = new JPanel();
		panel.add(bar);
		bar.setLayout(new BoxLayout(bar,BoxLayout.LINE_AXIS));
		AbstractButton clickable = activateButton = new JButton(TR.get("Activate"));
		bar.add(clickable);
		clickable.addActionListener(this);
		bar.add(Box.createHorizontalGlue());
		clickable = newButton = new JButton(TR.get("New"));
		bar.add(clickable);
		clickable.addActionListener(this);
		bar.add(Box.createHorizontalGlue());
		clickable = editButton = new JButton(TR.get("Edit"));
		bar.add(clickable);
		clickable.addActionListener(this);
		bar.add(Box.createHorizontalGlue());
		clickable = deleteButton = new JButton(TR.get("Delete"));
		bar.add(clickable);
		clickable.addActionListener(this);

		listModel = new DefaultListModel<String>();
		// Placeholder while the list is being fetched. The first item list packet replaces it.
		listModel.addElement("Fetching...");

		list = new JList<String>(listModel);
		list.setCellRenderer(new EntryRenderer());
		list.setBackground(Color.BLACK);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);

		scrollPane = new JScrollPane(list);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// A large preferred size lets the list take up the space left in the vertical box below
		// the preview and buttons.
		scrollPane.setPreferredSize(new Dimension(5000, 5000));
		panel.add(scrollPane);
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		if (source == newButton) {
			new MessageCompositionFrame(powerPage,powerPage.boardWidth, powerPage.boardHeight,
					null, powerPage.fontManager, new SequenceRequester()
					{
						@Override
						public boolean handleRequestedSequence(Sequence s)
						{
							if (s == null)
								return true; // Nothing to upload.

							try {
								protocol.sendItem(s);
							} catch (IOException ex) {
								ex.printStackTrace();
							}
							return true;
						}
					}, null, powerPage.env);
			return;
		}

		if (source == editButton) {
			if(list.getSelectedIndex() == -1)
				return; // list is empty, or nothing is selected.
			String title = list.getSelectedValue().toString();

			// The title is remembered so that the matching insertion packet opens the editor
			// instead of only being previewed.
			messageToEdit = title; // Remember which message we asked for.
			
			try {
				protocol.requestItem(title);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		if (source == deleteButton) {
			if(list.getSelectedIndex() == -1)
				return; // list is empty, or nothing is selected.
			String title = list.getSelectedValue().toString();

			try {
				protocol.deleteItem(title);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}

		if (source == activateButton) {
			if (list.getSelectedIndex() == -1)
				return; //list is empty, or nothing is selected.
			String title = list.getSelectedValue().toString();

			// The display is queued only when the item comes back in an insertion packet with this
			// title.
			messageToDisplay = title; // Remember which message we asked to show.

			try {
				protocol.requestItem(title);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// closeButton is never assigned in this class, so this branch does not run unless it is
		// set elsewhere.
		if (source == closeButton) {
			setVisible(false);
			return;
		}
	}

	/** Called when the selection changes in the messages list. Preview the message. */
	@Override
	public void valueChanged(ListSelectionEvent ev)
	{
		// Only the final selection triggers a request, so dragging across the list does not send
		// one request per row.
		if(!ev.getValueIsAdjusting()) { // Skip middle steps.
			Object val = list.getSelectedValue();
			if(val != null) {
				try {
					protocol.requestItem(val.toString());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Called to update the item list from storage.
	 * You can use this when you think the item list is out-of-date.
	 */
	public void updateLibrary()
	{
		try {
			protocol.requestItemList();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Fetches the item list if we don't have one yet.
	 **/
	public void manage()
	{
		// The item list is requested on the first call and whenever the model is empty. An empty
		// library therefore gets re-requested every time manage() is called.
		if(haventRequestedMessageList || listModel.size()==0) {
			haventRequestedMessageList = false;
			updateLibrary();
			return; // Don't re-fetch the item list all the time, only if we don't have it yet.
		}
	}

	/** Handler for various librarian packets we get. */
	private class MyLibrarianHandler extends LibrarianPacketHandler
	{
		/** We got a list of all the items in the library! Update the items in our display. */
		public void itemListPacket(LibrarianItemListPacket p)
		{
			// Grab the list of items from the packet.
			String[] items = p.getItems();


			// Tell the GUI to make it so:
			Arrays.sort(items, String.CASE_INSENSITIVE_ORDER);
			SwingUtilities.invokeLater(new Runnable(){			
				@Override
				public void run()
				{
					// Clearing the model also removes the "Fetching..." placeholder.
					listModel.clear();
					for(String item : items)
						listModel.addElement(item);
				}
			});
		}

		/** We got an item insertion packet! It's a sequence. */
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			Sequence item = p.getItem(); // Get the sequence.
			final String title = item.getTitle();  // Get its title.

			// Edit requests are matched by title, and they win over display: if the same title is
			// pending for both, only the editor opens and messageToDisplay stays set for a later
			// insertion of that title.
			if(messageToEdit != null && messageToEdit.equals(title)) {

				messageToEdit = null; // We edited the message we asked for this time. Don't do it again, unless we ask for it again.
				editMessage(item);
				return; // Just edit the message, don't display it yet.
			}

			if(messageToDisplay != null && messageToDisplay.equals(title)) {
				messageToDisplay = null; // We displayed the message we asked for this time. Don't do it again, unless we ask for it again.
				powerPage.queueDisplayAction(item);
			}

			// Every insertion packet is previewed, including replies to plain selection changes
			// and items sent after composing, so the preview shows whatever arrived last.
			previewRenderer.setSequence(new NestedSequence(item)); // Set it for preview.

			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					int i ; // Find out where it should go in the list.

					// Since the list is sorted, we want to put our item right before anything bigger (or at the end of the list if we're the biggest)
					for (i = 0; i < listModel.size() && title.compareToIgnoreCase(listModel.getElementAt(i).toString())>=0; i++);

					if(i>0) { 
						// Equality ignores case, so "Beta" is not added next to an existing
						// "beta". This keeps the list free of duplicates, which assumes it is
						// already sorted the same way.
						if(title.compareToIgnoreCase(listModel.getElementAt(i-1).toString())!=0) { // Don't add the same item more than once.
							listModel.add(i, title); // Add the item to the list.
						}
					} else {
						listModel.add(i, title); // Add it to the top of the list.
					}
				}
			});
		}  // End of itemInsertionPacket():

		/** We're supposed to delete an item! The item's name is in the packet. */
		public void itemDeletionPacket(LibrarianItemDeletionPacket p)
		{
			final String title = p.getItemName();
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// removeElement matches exactly, case included, unlike the case-insensitive
					// insertion. A title that differs only in case from the listed one stays in
					// the list.
					listModel.removeElement(title);
				}
			});
		}
	}

	/** Edit or create a message. */
	public void editMessage(Sequence message)
	{
		new MessageCompositionFrame(powerPage, powerPage.boardWidth, powerPage.boardHeight,
				null, powerPage.fontManager, new SequenceRequester()
				{
					@Override
					public boolean handleRequestedSequence(Sequence s)
					{
						if (s == null)
							return true;// Nothing to upload.

						try {
							protocol.sendItem(s);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						return true;
					}
		}, message, powerPage.env);
	}

	/**
	 * inner class to put objects in the list box.
	 **/
	private static class EntryRenderer extends JComponent implements ListCellRenderer
	{
		private static final long serialVersionUID = 1L;

		String entry;
		JList list;
		int index;
		boolean isSelected;
		boolean cellHasFocus;
	
		/**
		 * Every row has the same fixed size, whatever the length of its text.
		 */
		Dimension dimension = new Dimension(200, 36);
	
		static final Color foreground = new Color(0xE0, 0xE0, 0xE0);

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			this.list = list;
			// value must not be null. The model only ever holds strings added in this class.
			entry = value.toString();
			this.index = index;
			this.isSelected = isSelected;
			this.cellHasFocus = cellHasFocus;
			return this;
		}
	
		public void paintComponent(Graphics g)
		{
			final int h = getHeight();
			final int w = getWidth();
	
			FontMetrics fm = g.getFontMetrics();
			@SuppressWarnings("unused")
			final int fontHeight = fm.getHeight(); // get the height of a line of text in this font and render context
			final int fontAscent = fm.getAscent();
	
			g.setColor(foreground);
			// This centers the text vertically by putting the baseline half the ascent below the
			// cell middle. With h=36 and an ascent of 12, that gives y=23.
			g.drawString(entry, 6, h / 2 + fontAscent / 2 - 1);
	
			g.setColor(Color.GRAY);
	
			// Draw line between items.
			if(index==0) { // First item...
				// Only the first row draws a top line; each row draws its own bottom line, so
				// adjacent cells share one separator.
				g.drawLine(0, 0, w, 0);
			}
			g.drawLine(0, h-1, w, h-1); // Mark the end of each item.
	
			// Highlight selected item.
			if(isSelected) {
				g.setColor(new Color(0x3030ff));
				g.fillRect(0, 0, 4, h);
				g.fillRect(w-4, 0, 4, h);
				// The alpha byte 0x20 makes a faint translucent tint over the text already drawn,
				// rather than hiding it.
				g.setColor(new Color(0x204040ff, true));
				g.fillRect(3, 0, w-8, h-1);
			}
		}
	
		public Dimension getMinimumSize() {
			return dimension;
		}
	
		public Dimension getPreferredSize() {
			return dimension;
		};
		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x, y, width, height);
		}
		public void setBounds(Rectangle r) {
			super.setBounds(r);
		};
		public void setSize(Dimension d) {
			super.setSize(d);
		};
		public void setSize(int width, int height) {
			super.setSize(width, height);
		};
	}  // End of class EntryRenderer.
}
