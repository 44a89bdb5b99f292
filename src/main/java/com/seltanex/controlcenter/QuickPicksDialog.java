/*
 * Lists the messages of the unit's "QuickPicks" library in a modal box and keeps that list in step
 * with the unit. The box registers a librarian listener on the pane, asks for the item list, and
 * refills the list model whenever a list for that library arrives. Additions and removals are only
 * sent to the unit; each acknowledgement triggers a fresh list request instead of a local edit.
 * The listener is removed once the box closes.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;

import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The unit's Quick Picks: the messages of its "QuickPicks" library, offered first on the sign's
 * console. Messages are added from the unit's libraries and removed from the list.
 */
public class QuickPicksDialog
{
	private static final String LIBRARY = "QuickPicks";

	private final JFrame parent;

	public QuickPicksDialog(JFrame parent)
	{
		this.parent = parent;
	}

	public void showDialog(CmsUnitManagementPane pane)
	{
		DefaultListModel<String> picks = new DefaultListModel<>();
		// Only sends the request; the list changes when the reply reaches the handler below, and a
		// failure only alerts and leaves the list as it was.
		Runnable refresh = () -> {
			try
			{
				pane.librarian.requestLibraryItemList(LIBRARY);
			}
			catch(IOException ex)
			{
				pane.alert(TR.get("Unable to get the Quick Picks:") + " " + ex);
			}
		};
		LibrarianPacketHandler handler = new LibrarianPacketHandler()
		{
			@Override
			public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
			{
				// Lists of other libraries reach this same listener and are ignored; packets
				// arrive off the event thread, so the model is changed through invokeLater.
				if(LIBRARY.equals(p.getLibraryName()))
					SwingUtilities.invokeLater(() -> {
						picks.clear();
						for(String item : p.getItems())
							picks.addElement(item);
					});
			}

			@Override
			public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
			{
				// Every insertion acknowledgement re-requests the list, whichever library it
				// concerns.
				refresh.run();
			}

			@Override
			public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
			{
				refresh.run();
			}
		};
		JList<String> list = new JList<>(picks);
		JButton add = new JButton(TR.get("Add...")), remove = new JButton(TR.get("Remove"));
		// The callback answers true for every result; a null result means nothing was chosen and
		// sends nothing.
		add.addActionListener(ev -> pane.getLibrarySequence(TR.get("Choose a message"), s -> {
			try
			{
				if(s != null)
					pane.librarian.sendLibraryItem(LIBRARY, s);
			}
			catch(IOException ex)
			{
				pane.alert(TR.get("Unable to add the Quick Pick:") + " " + ex);
			}
			return true;
		}));
		remove.addActionListener(ev -> {
			try
			{
				// Without a selection nothing is sent; the item leaves the list only after the
				// unit acknowledges and the list is fetched again.
				if(list.getSelectedValue() != null)
					pane.librarian.deleteLibraryItem(LIBRARY, list.getSelectedValue());
			}
			catch(IOException ex)
			{
				pane.alert(TR.get("Unable to remove the Quick Pick:") + " " + ex);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(add);
		buttons.add(remove);
		// Registered before the first request so that its reply cannot be missed.
		pane.addListener(handler);
		refresh.run();
		// showMessageDialog blocks until the box closes, so the listener is registered exactly
		// while the box is open.
		JOptionPane.showMessageDialog(parent, new Object[] {new JScrollPane(list), buttons}, TR.get("Manage Quick Picks..."), JOptionPane.PLAIN_MESSAGE);
		pane.removeListener(handler);
	}
}
