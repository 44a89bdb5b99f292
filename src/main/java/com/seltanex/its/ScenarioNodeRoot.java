/*
 * Evaluates the rules of one scenario, built by ScenarioNode.getNodes, and hands their actions to
 * an executor. A static map shared by every root remembers whether each rule held at its last
 * evaluation, so actions fire only when a rule starts to hold: a rule evaluated false, true, true,
 * false, true fires its actions twice.
 */
package com.seltanex.its;

import com.seltanex.formats.Message;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioAction;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;
import com.seltanex.solarnet.MessageBoard;
import com.seltanex.solarnet.Organization;
import com.seltanex.solarnet.SolarNetNotifier;
import com.seltanex.solarnet.SolarNetServer;
import com.seltanex.solarnet.UserAccount;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * A scenario's rules. Each run takes the actions of every rule that has come to hold since the
 * run before, so an action is taken once each time its rule starts to hold.
 */
public class ScenarioNodeRoot {
	private static final String LOG_ID = "SMARTZONE";
	/**
	 * Keyed by organization id, scenario id and rule index. Because it is static, it keeps its
	 * state when a root is rebuilt for the same scenario.
	 */
	private static final ConcurrentHashMap<String, Boolean> heldBefore = new ConcurrentHashMap<String, Boolean>();

	private final Organization organization;
	private final ScenarioMsg scenario;
	private final List<ScenarioNode.Rule> rules;

	ScenarioNodeRoot(Organization organization, ScenarioMsg scenario, List<ScenarioNode.Rule> rules) {
		this.organization = organization;
		this.scenario = scenario;
		this.rules = rules;
	}

	/** Evaluates the rules and hands the actions to take to the pool. */
	public void execute(ExecutorService pool) {
		// One timestamp serves all rules, so each is judged against the same reading window.
		long now = System.currentTimeMillis();
		for (int i = 0; i < rules.size(); i++) {
			ScenarioNode.Rule r = rules.get(i);
			boolean holds = r.holds(now);
			// put returns the previous state. On a first evaluation it returns null, which counts
			// as not held, so a rule that already holds then fires.
			Boolean before = heldBefore.put(organization.id + "::::" + scenario.scenarioID + "::::" + i, holds);
			if (holds && !Boolean.TRUE.equals(before)) {
				for (ScenarioAction a : r.rule.actions)
					pool.submit(() -> take(a));
			}
		}
	}

	private void take(ScenarioAction a) {
		try {
			// Email text is "subject: message", or just the message when the subject is null or
			// empty.
			if (a.type == ScenarioAction.EMAIL) {
				UserAccount user = organization.findUserByUsername(a.target);
				if (user != null)
					SolarNetNotifier.notify(user, (a.subject != null && !a.subject.isEmpty() ? a.subject + ": " : "") + a.message, SolarNetNotifier.PRIORITY_LEVEL_NORMAL);
				else
					Log.warn(LOG_ID, "%s: scenario %s names the unknown user %s", organization.name, scenario.title, a.target);
			} else {
				MessageBoard mb = SolarNetServer.getMessageBoard(a.target);
				// The board must be the same organization object, so a scenario only changes its
				// own organization's boards.
				if (mb != null && mb.organization == organization)
					mb.setOverrideMessage(0, new Message(new StaticString(a.message)));
				else
					Log.warn(LOG_ID, "%s: scenario %s names the unknown board %s", organization.name, scenario.title, a.targetName);
			}
		} catch (Exception ex) {
			// Caught here so a failing action is logged rather than left unseen in the submitted
			// task's Future.
			Log.error(LOG_ID, ex);
		}
	}
}
