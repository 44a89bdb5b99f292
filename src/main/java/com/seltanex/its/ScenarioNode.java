package com.seltanex.its;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioCondition;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioMsg;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList.ScenarioRule;
import com.seltanex.solarnet.Organization;
import com.seltanex.solarnet.TransientRadarReading;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a scenario's evaluation tree: a condition on a sensor's readings, or a rule that joins
 * conditions. getNodes builds the tree of a scenario.
 */
public abstract class ScenarioNode {
	/** Without a filter, only the latest reading of the last quarter hour counts. */
	private static final long LATEST_READING_WINDOW = 15 * 60000L;

	/** Whether the node holds at the time. */
	abstract boolean holds(long now);

	public static ScenarioNodeRoot getNodes(Organization org, ScenarioMsg scenario) {
		ArrayList<Rule> rules = new ArrayList<Rule>();
		// The rules keep the scenario's order, and ScenarioNodeRoot keys each rule's earlier state
		// by its index in this list.
		for (ScenarioRule r : scenario.rules)
			rules.add(new Rule(r));
		return new ScenarioNodeRoot(org, scenario, rules);
	}

	/**
	 * Holds while the sensor's value lies within min and max: its latest reading, or with filter
	 * type 1 the average of its readings over the last param minutes.
	 */
	static final class Condition extends ScenarioNode {
		private final ScenarioCondition condition;

		Condition(ScenarioCondition condition) {
			this.condition = condition;
		}

		@Override
		boolean holds(long now) {
			// Only radar and thermometer sources are evaluated; a condition on any other source,
			// or with no source, never holds.
			if (condition.source == null || (condition.source.type != ItsSource.RADAR && condition.source.type != ItsSource.THERMOMETER))
				return false;
			boolean average = condition.filter != null && condition.filter.type == 1;
			// The filter's param is in minutes: a param of 5 averages the readings of the last
			// 300000 ms.
			long window = average ? (long) (condition.filter.param * 60000) : LATEST_READING_WINDOW;
			List<TransientRadarReading> readings = TransientRadarReading.getReadings(condition.source.sourceID, now - window, now);
			if (readings.isEmpty())
				return false;
			// The last reading of the list is the value unless the readings are averaged.
			double value = readings.get(readings.size() - 1).value;
			// The list is not empty here, so the average always has a value.
			if (average)
				value = readings.stream().mapToDouble(r -> r.value).average().getAsDouble();
			// Both bounds are inclusive.
			return value >= condition.min && value <= condition.max;
		}
	}

	/** Holds when all its conditions hold ("and"), or any of them. */
	static final class Rule extends ScenarioNode {
		final ScenarioRule rule;
		private final ArrayList<Condition> conditions = new ArrayList<Condition>();

		Rule(ScenarioRule rule) {
			this.rule = rule;
			for (ScenarioCondition c : rule.sources)
				conditions.add(new Condition(c));
		}

		@Override
		boolean holds(long now) {
			// A rule without conditions never holds, even an "and" rule.
			if (conditions.isEmpty())
				return false;
			for (Condition c : conditions) {
				// This stops at the first condition that decides the result: a false one for
				// "and", a true one for "or".
				if (c.holds(now) != rule.and)
					return !rule.and;
			}
			return rule.and;
		}
	}
}
