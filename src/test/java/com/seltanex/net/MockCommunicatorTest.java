package com.seltanex.net;

import static org.junit.Assert.assertEquals;

import com.seltanex.controlcenter.MessageBoardManager;
import com.seltanex.controlcenter.UnitData;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.TestDatabase;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A synthetic unit that the server simulates answers what the server relays to it from a client. */
public class MockCommunicatorTest {
	@Test
	public void aMessageSentThroughTheServerIsShown() throws Exception {
		TestDatabase.startServer();
		MsgCreateUnit unit = new MsgCreateUnit();
		unit.organization = TestDatabase.organization("Synthetic Co").id.toString();
		unit.name = "Synthetic";
		unit.mockUnitType = "fullmatrix";
		unit.active = true;
		UnitData ud = new UnitData("Synthetic", UnitData.CONN_TYPE_SECURE, "", "", "");
		// The unit is created on the server, and its record's id ties the UnitData to it.
		ud.solarnetID = MessageBoard.createOrModify(unit, false, null).getMongoID();
		// The CMS pane's way: a session of port 2001 that asks the server for passthrough.
		MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(ud, "Synthetic Co", "admin", "pw", "test", new String[] { "127.0.0.1" });
		BlockingQueue<Sequence> shown = new LinkedBlockingQueue<Sequence>();
		// Only nowPlaying is overridden; it records what the unit reports as playing.
		comm.addListener(new MessageBoardManager(comm, false) {
			@Override
			public void nowPlaying(int board, Sequence message) {
				shown.add(message);
			}
		});
		comm.connect(null, null);
		Message work = new Message(new StaticString("ROAD WORK AHEAD"), "work", 3000);
		comm.putMessage(null, work);
		// As the desktop's actions display it: made the default, then what plays is asked for.
		comm.setDefaultMessage(0, work);
		comm.requestCurrentlyDisplayingMessage(0);
		// Waits up to 20 s. A timeout gives null, which fails the comparison.
		assertEquals(work, shown.poll(20, TimeUnit.SECONDS));
		// Reached only when the assertion passes.
		comm.dispose();
	}
}
