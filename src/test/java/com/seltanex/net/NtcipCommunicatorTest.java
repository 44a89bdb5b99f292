package com.seltanex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.controlcenter.MessageBoardManager;
import com.seltanex.controlcenter.UnitData;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.TestDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class NtcipCommunicatorTest {
	/**
	 * Shared definitions whose at() calls build the OIDs, so the keys the test seeds match the
	 * keys the communicator asks for.
	 */
	private static final NtcipObjectDefinitions OBJECTS = new NtcipObjectDefinitions();
	/**
	 * Concurrent because the responder reads and writes it on the SNMP listener thread while the
	 * test thread seeds and checks it.
	 */
	private final Map<OID, Variable> objects = new ConcurrentHashMap<>();
	private Snmp agent;

	@After
	public void stop() throws Exception {
		// Frees the UDP port and the listening thread opened by startAgent.
		agent.close();
	}

	/** A sign's SNMP agent on 127.0.0.1: GET answers from the objects, SET stores into them. */
	private int startAgent() throws Exception {
		// Port 0 lets the system pick a free port, which startAgent reads back once the agent is
		// listening.
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		agent = new Snmp(transport);
		agent.addCommandResponder(new CommandResponder() {
			public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
				// Copies the request's bindings and ID so the reply matches it; only the PDU type
				// changes.
				PDU response = new PDU(e.getPDU());
				response.setType(PDU.RESPONSE);
				// For a SET, each binding's value is stored. For any other type, such as GET, the
				// stored value is filled in; an OID that was never put in the map gets null from
				// the lookup.
				for (VariableBinding v : response.getVariableBindings()) {
					if (e.getPDU().getType() == PDU.SET)
						objects.put(v.getOid(), v.getVariable());
					else
						v.setVariable(objects.get(v.getOid()));
				}
				try {
					// Sends the response with the request's own security parameters, so the
					// manager accepts it as the answer.
					e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(), e.getSecurityName(), e.getSecurityLevel(), response, e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
				} catch (MessageException ex) {
					throw new IllegalStateException(ex);
				}
				// Marks the event as handled so no other responder processes it.
				e.setProcessed(true);
			}
		});
		agent.listen();
		return transport.getListenAddress().getPort();
	}

	@Test
	public void getAndSetReachTheSign() throws Exception {
		objects.put(OBJECTS.moduleMake.at(1), new OctetString("Wanco"));
		objects.put(OBJECTS.moduleModel.at(1), new OctetString("WVT"));
		objects.put(OBJECTS.moduleVersion.at(1), new OctetString("2.1"));
		// Held in hundredths of a volt: 1250 is heard as 12.5 volts in the assertion below.
		objects.put(OBJECTS.signVolts.at(), new Integer32(1250));
		// The agent's port is chosen at run time, so the address is built from what startAgent
		// returns.
		UnitData ud = new UnitData("sign 3", "ntcip", "127.0.0.1:" + startAgent(), "", "exit 12");
		MessageBoardCommunicator comm = MessageBoardCommunicator.getCommunicator(null, ud, new CommunicatorPreferences());
		List<String> heard = new ArrayList<>();
		comm.addListener(new MessageBoardManager(comm, false) {
			public void baseNtcipUnitData(String make, String model, String version) {heard.add(make + " " + model + " " + version);}
			public void batteryVoltage(double volts) {heard.add("battery " + volts);}
		});

		comm.connect(null, null);
		comm.requestBatteryVoltage();
		// The time is given in milliseconds, and the agent ends up holding seconds as a Counter32:
		// 1700000000000 ms becomes 1700000000.
		comm.setTime(1700000000000L, TimeZone.getTimeZone("UTC"));
		// The make/model/version line comes before the voltage reading, so it must already have
		// been heard during connect, which reads module 1's identity.
		assertEquals(List.of("Wanco WVT 2.1", "battery 12.5"), heard);
		assertEquals(new Counter32(1700000000), objects.get(OBJECTS.globalTime.at()));
	}

	@Test
	public void aReadingTheSignDoesNotServeLeavesItsSessionUp() throws Exception {
		objects.put(OBJECTS.moduleMake.at(1), new OctetString("Wanco"));
		objects.put(OBJECTS.moduleModel.at(1), new OctetString("WVT"));
		objects.put(OBJECTS.moduleVersion.at(1), new OctetString("2.1"));
		TestDatabase.start();
		MsgCreateUnit msg = new MsgCreateUnit();
		msg.organization = TestDatabase.organization("Ntcip Co").id.toString();
		msg.name = "Exit 12";
		msg.connectionType = "ntcip";
		msg.connectionAddress = "127.0.0.1:" + startAgent();
		MessageBoard mb = MessageBoard.createOrModify(msg, false, null);
		mb.setActive(true);
		// Checks every 50 ms for up to 10 seconds and fails as soon as the deadline passes while
		// the sign is still disconnected.
		for (long end = System.currentTimeMillis() + 10000; !mb.isConnected(); Thread.sleep(50))
			assertTrue("the server did not reach the sign", System.currentTimeMillis() < end);
		mb.getFlashingBeaconsOn(true); // not served over NTCIP
		// The unserved request must not have dropped the session.
		assertTrue(mb.isConnected());
	}
}
