package com.seltanex.net;

import static org.junit.Assert.assertEquals;

import com.seltanex.controlcenter.MessageBoardManager;
import com.seltanex.controlcenter.UnitData;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.StaticString;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MockCommunicatorTest {
	@Test
	public void theSimulatedUnitAnswersFromItsState() throws Exception {
		UnitData ud = new UnitData("mock 1", "secure", "", "", "yard");
		ud.mockUnitType = "cms";
		MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(null, ud, new CommunicatorPreferences());
		List<String> heard = new ArrayList<>();
		comm.addListener(new MessageBoardManager(comm, false) {
			public void connectionChanged(boolean connected) {heard.add("connected " + connected);}
			public void message(String library, Sequence m) {heard.add("message " + m.getTitle());}
			public void nowPlaying(int board, Sequence m) {heard.add("board " + board + " plays " + m.getTitle());}
			public void batteryVoltage(double volts) {heard.add("battery " + volts);}
			public void operationStatus(int board, int status) {heard.add("board " + board + " status " + status);}
		});

		comm.connect(null, null);
		Message work = new Message(new StaticString("ROAD WORK AHEAD"), "work", 3000);
		comm.putMessage(null, work);
		comm.setDefaultMessage(0, work);
		comm.requestMessage(null, "work");
		comm.requestCurrentlyDisplayingMessage(0);
		comm.requestBatteryVoltage();
		comm.requestOperatingStatus(0);
		assertEquals(List.of("connected true", "message work", "message work", "board 0 plays work", "battery 12.8", "board 0 status 0"), heard);
	}
}
