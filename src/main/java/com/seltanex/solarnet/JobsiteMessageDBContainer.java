/*
 * Persists JobsiteMsg objects in MongoDB, one document per organization and jobsite, under a
 * composite string key built as organizationID + "::::" + jobsiteID. storeJobsite writes a record,
 * while getJobsiteContainer, getJobsite and removeJobsite rebuild the same key to find one.
 * getJobsites lists an organization's jobsites through the indexed organizationID field. Every
 * place that builds a key must use the same separator, or records become unreachable.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList.JobsiteMsg;

import java.util.ArrayList;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

// Stores a JobsiteMsg in the mongoDB

@Entity(noClassnameStored=true)
public class JobsiteMessageDBContainer
{
	/**
	 * Example: organization "A" and jobsite "7" give the id "A::::7".
	 */
	@Id
	public String mongoID;

	@Indexed
	public String organizationID;

	public JobsiteMsg message;

	// statics

	public final static JobsiteMessageDBContainer[] NULL_ARRAY = new JobsiteMessageDBContainer[0];

	// Records are keyed by organizationID + "::::" + jobsiteID, so both IDs are needed to look one up.
	
	public static JobsiteMessageDBContainer getJobsiteContainer(String organizationID, String jobsiteID)
	{
		String key = organizationID + "::::" + jobsiteID;
		
		Query<JobsiteMessageDBContainer> query = SolarNetServer.getMorphiaDS().createQuery(JobsiteMessageDBContainer.class);
		query.filter("_id =", key);
		query.useReadPreference(ReadPreference.primary());
		return query.get();
	}

	/**
	 * Unwraps the container and returns null when no record exists for the pair.
	 */
	public static JobsiteMsg getJobsite(String organizationID, String jobsiteID)
	{
		JobsiteMessageDBContainer container = getJobsiteContainer(organizationID, jobsiteID);
		if(container != null)
			return container.message;
		else
			return null;
	}
	
	/**
	 * Returns an empty array when the organization has no jobsites.
	 */
	public static JobsiteMsg[] getJobsites(String organizationID)
	{
		Query<JobsiteMessageDBContainer> query = SolarNetServer.getMorphiaDS().createQuery(JobsiteMessageDBContainer.class);
		query.filter("organizationID =", organizationID);
		query.useReadPreference(ReadPreference.primary());

		ArrayList<JobsiteMsg> jobsites = new ArrayList<JobsiteMsg>();

		for(JobsiteMessageDBContainer j : query.fetch())
		{
			jobsites.add(j.message);
		}
		
		return jobsites.toArray(new JobsiteMsg[jobsites.size()]);
	}
	
	/**
	 * Reads from the nearest member, so very recent stores or removals may not show yet.
	 */
	public static JobsiteMessageDBContainer[] getAllJobsites()
	{
		Query<JobsiteMessageDBContainer> query = SolarNetServer.getMorphiaDS().createQuery(JobsiteMessageDBContainer.class);
		query.useReadPreference(ReadPreference.nearest());
		return query.asList().toArray(NULL_ARRAY);
	}
	
	public static void storeJobsite(String organizationID, JobsiteMsg message)
	{
		JobsiteMessageDBContainer container = new JobsiteMessageDBContainer();
		// The key comes from message.jobsiteID, so the message must carry its jobsite ID. Saving
		// with an existing key replaces that record.
		container.mongoID = organizationID + "::::" + message.jobsiteID;
		container.organizationID = organizationID;
		container.message = message;
		SolarNetServer.getMorphiaDS().save(container);
	}
	
	public static void removeJobsite(String organizationID, String jobsiteID)
	{
		String id = organizationID + "::::" + jobsiteID;
		
		// Builds the same composite key as storeJobsite and deletes the matching document.
		SolarNetServer.getMorphiaDS().delete(SolarNetServer.getMorphiaDS().createQuery(JobsiteMessageDBContainer.class).filter("_id =", id));
	}
}
