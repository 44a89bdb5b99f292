/*
 * Builds a MessageManagementPage on a LocalLibrarianProtocol rooted in a temporary folder. It then
 * drives a MessageCompositionPane whose save callback sends the composed sequence to that library.
 * A second protocol opened on the same folder must list the message and return its text, and a
 * deletion through the first library must empty the first page's list. The librarian answers on
 * its own thread while the page updates its list on the Swing thread, so every check first polls
 * through await, which flushes the Swing event queue between sleeps.
 */
package com.seltanex.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.gui.MessageCompositionPane;
import com.seltanex.librarian.LocalLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A message composed for the local library is stored in its folder through the program's own
 * LocalLibrarianProtocol and is listed on the Messages page after a restart.
 */
public class LocalLibraryTest {
	static {
		// Set in a static initializer so headless mode is in force before any field or test
		// touches AWT.
		System.setProperty("java.awt.headless", "true");
	}

	/**
	 * Gives each test a fresh folder, and both librarian instances are opened on its root so they
	 * share the stored items.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One font manager is shared by every page and by the composer.
	 */
	private final DisplayFontManager fonts = new DisplayFontManager();

	/**
	 * The empty invokeAndWait waits until any Swing events queued while the page was set up have
	 * run, so the page is settled when returned.
	 */
	private MessageManagementPage page(LibrarianProtocol library) throws Exception {
		MessageManagementPage page = new MessageManagementPage(null);
		page.setLocalLibrarian(library);
		page.setFontManager(fonts);
		SwingUtilities.invokeAndWait(() -> {});
		return page;
	}

	/**
	 * Depth-first list of every descendant, each parent before its children; the container passed
	 * in is not itself included.
	 */
	private static ArrayList<Component> all(Container c) {
		ArrayList<Component> l = new ArrayList<>();
		for(Component x : c.getComponents()) {
			l.add(x);
			if(x instanceof Container)
				l.addAll(all((Container) x));
		}
		return l;
	}

	/** The librarian answers on its own thread; the page lists what it answered on the Swing thread. */
	private static void await(BooleanSupplier done) throws Exception {
		// At most 100 rounds of 50 ms, about five seconds; it returns quietly on timeout, so
		// callers must assert afterwards.
		for(int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> {});
		}
	}

	/**
	 * Passes only when the list holds exactly the one title "Road Work", so a duplicate entry
	 * fails too.
	 */
	private static void assertListed(MessageManagementPage page) throws Exception {
		await(() -> !page.listModel.isEmpty());
		// A listing queued before the one seen may still clear and refill the list.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(Arrays.asList("Road Work"), Arrays.asList(page.listModel.toArray()));
	}

	@Test
	public void composedMessageIsKeptAndListedAfterRestart() throws Exception {
		LibrarianProtocol library = new LocalLibrarianProtocol(tmp.getRoot().getPath());
		MessageManagementPage page = page(library);
		// The save callback hands the sequence to the first library and turns any exception into
		// an AssertionError so the test fails at once.
		MessageCompositionPane composer = new MessageCompositionPane(48, 27, null, fonts, null, null, s -> {
			try {
				library.sendItem(s);
			}
			catch(Exception ex) {
				throw new AssertionError(ex);
			}
			return true;
		}, null);
		// All Swing work happens on the event thread; every field is filled in a first pass and
		// Save is clicked only in a second pass.
		SwingUtilities.invokeAndWait(() -> {
			for(Component c : all(composer.getGuiComponent())) {
				// Every empty text field gets the title, not just the first one found.
				if(c instanceof JTextField && ((JTextField) c).getText().isEmpty())
					((JTextField) c).setText("Road Work");
				if(c instanceof BoardEditJPanel)
					for(char ch : "ROAD WORK AHEAD".toCharArray())
						((BoardEditJPanel) c).insertChar(ch);
			}
			for(Component c : all(composer.getGuiComponent()))
				if(c instanceof AbstractButton && "Save".equals(((AbstractButton) c).getText()))
					((AbstractButton) c).doClick();
		});
		assertListed(page);

		// A new protocol on the same folder must find the message from the files alone.
		LibrarianProtocol restarted = new LocalLibrarianProtocol(tmp.getRoot().getPath());
		assertListed(page(restarted));
		Sequence[] read = new Sequence[1];
		// The listener keeps the inserted item, and read[0] is checked right after requestItem
		// without waiting, so the packet has to be delivered before that call returns.
		restarted.addListener(new LibrarianPacketHandler() {
			public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
				read[0] = p.getItem();
			}
		});
		restarted.requestItem("Road Work");
		assertEquals("ROAD WORK AHEAD", read[0].getMessageText());

		// A deleted message leaves the list, which follows the library's acknowledgements.
		library.deleteItem("Road Work");
		// The first page, not the restarted one, must drop the entry after the deletion.
		await(page.listModel::isEmpty);
		assertTrue(page.listModel.isEmpty());
	}
}
