/*
 * Sends three kinds of schedule from a desk SchedulerProtocol to a unit over Loopback, then checks
 * that the unit kept them in order and lists them back when asked. The unit's handler collects the
 * schedules it receives and answers an information request with all of them. The desk queues each
 * list it gets.
 */
package com.seltanex.protocols.scheduler;

import static org.junit.Assert.assertEquals;

import com.seltanex.protocols.Loopback;
import com.seltanex.scheduler.DayBasedRecurrentSchedule;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class SchedulerProtocolTest {
	private Loopback loopback;

	@After
	public void stop() {
		loopback.close();
	}

	/** The unit's end: keeps the schedules it gets and lists them when asked. */
	private static class Unit extends SchedulerPacketHandler {
		/**
		 * The test reads this only after the list reply has arrived.
		 */
		final ArrayList<Schedule> schedules = new ArrayList<>();
		SchedulerProtocol protocol;

		/**
		 * informationRequestPacket sends through this protocol, so it must be set before a request
		 * arrives.
		 */
		public void setProtocolHandler(SchedulerProtocol p) {protocol = p;}
		public void terminatedSingletonPacket(SchedulerTerminatedSingletonPacket p) {schedules.add(p.getSchedule());}
		public void dayBasedRecurrentPacket(SchedulerDayBasedRecurrentPacket p) {schedules.add(p.getSchedule());}
		public void unterminatedEventPacket(SchedulerUnterminatedEventPacket p) {schedules.add(p.getSchedule());}

		public void informationRequestPacket(SchedulerInformationRequestPacket p) {
			try {
				// Answers with every schedule received so far, in the order they arrived.
				protocol.sendScheduleList(schedules.toArray(new Schedule[0]));
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
	}

	@Test
	public void schedulesArriveAndAreListed() throws Exception {
		Unit unit = new Unit();
		BlockingQueue<SchedulerPacket[]> lists = new LinkedBlockingQueue<>();
		SchedulerProtocol desk = new SchedulerProtocol(null, null, false, false, false, new SchedulerPacketHandler() {
			public void informationPacket(SchedulerInformationPacket p) {lists.add(p.getSchedulerPackets());}
		});
		loopback = new Loopback(new SchedulerProtocol(null, null, true, false, true, unit), desk);

		Schedule[] sent = {
			new SingletonSchedule(3, 1700000000L, 1700003600L, "Road Work"),
			new DayBasedRecurrentSchedule(2, DayBasedRecurrentSchedule.WEEKLY, 0x3e, 7, 0, 9, 30, "Rush Hour"),
			new EventSchedule(1, "BatteryVoltage", 0, 109, 2000, "Low Battery Warning")};
		for (Schedule s : sent)
			desk.send(s);
		// Sent after the three schedules, so the list it brings back reflects all of them.
		desk.requestScheduleList();

		SchedulerPacket[] listed = lists.poll(5, TimeUnit.SECONDS);
		// Checks both the unit's copy and the desk's listing against what was sent, each by equals
		// and in the same order.
		assertEquals(Arrays.asList(sent), unit.schedules);
		assertEquals(sent.length, listed.length);
		for (int i = 0; i < sent.length; i++)
			assertEquals(sent[i], listed[i].getSchedule());
	}
}
