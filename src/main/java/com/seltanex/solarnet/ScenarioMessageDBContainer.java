/*
 * Stores scenario messages in MongoDB through Morphia, one document per organization and scenario.
 * The document id joins organizationID, "::::" and scenarioID, so a given scenario is found by id
 * and re-storing it replaces the old document. organizationID is indexed separately so
 * getScenarios can list one organization's scenarios; reads use the primary except
 * getAllScenarios, which reads the nearest member.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;

import java.util.ArrayList;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
public class ScenarioMessageDBContainer
{
	/**
	 * Composite key, e.g. organization "org1" and scenario "s7" give "org1::::s7".
	 */
	@Id
	public String mongoID;
	
	@Indexed
	public String organizationID;
	
	public MsgScenarioList.ScenarioMsg message;
	
	/**
	 * Returns null when no document has that key.
	 */
	public static ScenarioMessageDBContainer getScenarioContainer(String organizationID, String scenarioID) {
		String key = organizationID+"::::"+scenarioID;
		Query<ScenarioMessageDBContainer> query = SolarNetServer.getMorphiaDS().createQuery(ScenarioMessageDBContainer.class);
		query.filter("_id =", key);
		query.useReadPreference(ReadPreference.primary());
		return query.get();
	}
	
	public static MsgScenarioList.ScenarioMsg getScenario(String organizationID, String scenarioID) {
		ScenarioMessageDBContainer container = getScenarioContainer(organizationID, scenarioID);
		if(container!=null)
			return container.message;
		return null;
	}
	
	/**
	 * Returns an empty array when the organization has no scenarios.
	 */
	public static MsgScenarioList.ScenarioMsg[] getScenarios(String organizationID) {
		Query<ScenarioMessageDBContainer> query = SolarNetServer.getMorphiaDS().createQuery(ScenarioMessageDBContainer.class);
		query.filter("organizationID =",organizationID);
		query.useReadPreference(ReadPreference.primary());
		ArrayList<MsgScenarioList.ScenarioMsg> scenarios = new ArrayList<MsgScenarioList.ScenarioMsg>();
		for(ScenarioMessageDBContainer s : query.fetch()) {
			scenarios.add(s.message);
		}
		return scenarios.toArray(new MsgScenarioList.ScenarioMsg[scenarios.size()]);
	}
	
	/**
	 * Zero-length array handed to toArray only to set the result type.
	 */
	public static final ScenarioMessageDBContainer[] NULL_ARRAY = new ScenarioMessageDBContainer[0];
	public static ScenarioMessageDBContainer[] getAllScenarios() {
		Query<ScenarioMessageDBContainer> query = SolarNetServer.getMorphiaDS().createQuery(ScenarioMessageDBContainer.class);
		query.useReadPreference(ReadPreference.nearest());
		return query.asList().toArray(NULL_ARRAY);
	}
	
	/**
	 * save replaces any stored document with the same key, so storing a scenario twice keeps only
	 * the latest message.
	 */
	public static void storeScenario(String organizationID, MsgScenarioList.ScenarioMsg message) {
		ScenarioMessageDBContainer container = new ScenarioMessageDBContainer();
		container.mongoID = organizationID+"::::"+message.scenarioID;
		container.organizationID = organizationID;
		container.message = message;
		SolarNetServer.getMorphiaDS().save(container);
	}
	
	/**
	 * Deleting a key that is not stored removes nothing.
	 */
	public static void removeScenario(String organizationID, String scenarioID) {
		String id = organizationID+"::::"+scenarioID;
		SolarNetServer.getMorphiaDS().delete(SolarNetServer.getMorphiaDS().createQuery(ScenarioMessageDBContainer.class).filter("_id =", id));
	}

	@Override
	public String toString()
	{
		return message.toString();
	}
}
