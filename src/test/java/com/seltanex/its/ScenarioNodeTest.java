/*
 * Builds a one-rule scenario whose only condition asks for radar-1 readings between min and 120,
 * with an email action to the user admin. It runs the scenario's nodes on a single-thread executor
 * and counts admin's notifications afterwards. The reading is 60, so the min value alone decides
 * whether the rule fires.
 */
package com.seltanex.its;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioRule;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioSource;
import com.seltanex.solarnet.Organization;
import com.seltanex.solarnet.TestDatabase;
import com.seltanex.solarnet.TransientRadarReading;
import com.seltanex.solarnet.UserAccount;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** A scenario's rule takes its action when its sensor condition holds, and not otherwise. */
public class ScenarioNodeTest {
	private static ScenarioMsg scenario(String id, double min) {
		ScenarioCondition c = new ScenarioCondition();
		c.source = new ScenarioSource();
		c.source.sourceID = "radar-1";
		c.source.type = ItsSource.RADAR;
		c.min = min;
		c.max = 120;
		ScenarioAction a = new ScenarioAction();
		a.type = ScenarioAction.EMAIL;
		a.target = "admin";
		a.subject = "Radar";
		a.message = "traffic is fast";
		ScenarioRule r = new ScenarioRule();
		r.and = true;
		// With and set and a single condition, that condition alone decides the rule.
		r.sources = new ScenarioCondition[] { c };
		r.actions = new ScenarioAction[] { a };
		ScenarioMsg s = new ScenarioMsg();
		s.scenarioID = id;
		s.active = true;
		s.rules = new ScenarioRule[] { r };
		return s;
	}

	private static int notices(Organization org, ScenarioMsg scenario) throws Exception {
		ExecutorService pool = Executors.newSingleThreadExecutor();
		ScenarioNode.getNodes(org, scenario).execute(pool);
		// Shutting down and then awaiting termination makes every node finish before the
		// notifications are counted.
		pool.shutdown();
		assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
		UserAccount admin = org.findUserByUsername("admin");
		// The count includes everything admin has received so far, not just this run, so each
		// assertion relies on the earlier runs having added nothing.
		return admin.notifications.size();
	}

	@Test
	public void ruleFiresOnlyWhenItsConditionHolds() throws Exception {
		TestDatabase.start();
		Organization org = TestDatabase.organization("SmartZone Co");
		new TransientRadarReading("radar-1", System.currentTimeMillis(), 60).save();

		// 60 is below the minimum of 70, so the rule does not fire.
		assertEquals(0, notices(org, scenario("slow", 70)));
		// 50 <= 60 <= 120, so the rule fires and adds one notification, which is the first admin
		// has received.
		assertEquals(1, notices(org, scenario("fast", 50)));
		// The notification reads as the action's subject, a colon, and its message.
		assertEquals("Radar: traffic is fast", org.findUserByUsername("admin").notifications.get(0));
	}
}
