/*
 * Checks that a local Librarian client stores a message item in a temporary folder, lists it,
 * serves it to a second client built on the same folder, and deletes it, after which a request for
 * the item brings NO_SUCH_ITEM. A listener puts every answer into one shared list, and answer()
 * takes it out right after each request, so each request must produce exactly one packet before
 * the next request is made.
 */
package com.seltanex.librarian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seltanex.formats.Message;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A local libraries client and its Librarian answer each request on the caller's thread. */
public class LibrarianTest {
	/**
	 * Gives each test a fresh folder that is deleted afterwards, so items from one run cannot
	 * appear in another run's list.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by every client made here. answer() empties it one packet at a time, so at each check
	 * it holds only the reply to the latest request.
	 */
	private final ArrayList<Object> answers = new ArrayList<>();

	private LibrarianProtocol client() {
		LibrarianProtocol client = new LocalLibrarianProtocol(tmp.getRoot().getPath());
		// Each handler method records the raw packet, so answer() can check both how many replies
		// came and what kind they are.
		client.addListener(new LibrarianPacketHandler() {
			public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p) {answers.add(p);}
			public void itemListPacket(LibrarianItemListPacket p) {answers.add(p);}
			public void itemInsertionPacket(LibrarianItemInsertionPacket p) {answers.add(p);}
			public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p) {answers.add(p);}
			public void errorPacket(LibrarianErrorPacket p) {answers.add(p);}
		});
		return client;
	}

	/** The one answer to the last request. */
	private <T> T answer(Class<T> type) {
		// Fails if a request produced no packet or more than one. No waiting is needed because the
		// answer arrives on the caller's thread.
		assertEquals(1, answers.size());
		// cast throws ClassCastException if the reply is of another kind, for example an error
		// packet where an acknowledgement was expected.
		return type.cast(answers.remove(0));
	}

	@Test
	public void keepsItemsInItsFolder() throws Exception {
		Message m = new Message(new StaticString("ROAD WORK AHEAD"), "Road/Work", 3000);
		LibrarianProtocol client = client();
		client.sendItem(m);
		assertEquals("Road/Work", answer(LibrarianInsertionAcknowledgementPacket.class).getTitle());
		client.requestItemList();
		assertArrayEquals(new String[] {"Road/Work"}, answer(LibrarianItemListPacket.class).getItems());

		// A new client over the same folder still finds the item, which shows the item outlived
		// the first client object.
		client = client();
		client.requestItem("Road/Work");
		assertEquals(m, answer(LibrarianItemInsertionPacket.class).getItem());
		client.deleteItem("Road/Work");
		assertEquals("Road/Work", answer(LibrarianDeletionAcknowledgementPacket.class).getTitle());
		client.requestItemList();
		// After the only item is deleted, the list is empty rather than null, since its length is
		// read directly.
		assertEquals(0, answer(LibrarianItemListPacket.class).getItems().length);
		client.requestItem("Road/Work");
		assertEquals(Librarian.NO_SUCH_ITEM, answer(LibrarianErrorPacket.class).getErrorCode());
	}
}
