/*
 * Carries jobsites in three arrays (a full list, updates and deleted IDs) plus a query flag.
 * getJobsiteByTitle searches only the full list, and invoke routes the message to the handler's
 * jobsiteList method.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

//Note: This is something of almost a hybrid between an object and a message. It is sometimes sent in its entirety and sometimes sent incrementally.
public class MsgJobsiteList extends SolarNetControlMessage
{
	public static final int ID = 38;

	public boolean query = false; // false means it's a response
	public JobsiteMsg[] jobsites;
	public JobsiteMsg[] updates;
	public String[] deletes;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.jobsiteList(this);
	}
	
	/**
	 * Searches linearly for an exact title and returns the first match, or null if none matches.
	 * jobsites must be non-null and every title checked must be non-null, or a
	 * NullPointerException is thrown.
	 */
	public JobsiteMsg getJobsiteByTitle( String title )
	{
		for (JobsiteMsg checkthis: jobsites)
			if (checkthis.title.equals(title))
				return checkthis;
		
		return null;
	}

	public static final class JobsiteMsg
	{
		public String jobsiteID;
		public long revision = 0;
		public String title;
		public String[] sensors;
		public String[] messageBoards;
		public String[] arrowBoards;
		public String[] rsts;
		public String[] cameras;
		public String description;
		public long dateCreated;

		String userAccountID;
		
		/**
		 * Appends message boards, arrow boards, RSTs, cameras and then sensors, in that order, and
		 * keeps duplicates. Every array must be non-null, because Collections.addAll throws on a
		 * null array.
		 */
		public ArrayList<String> getAllUnitNames()
		{
			ArrayList<String> all = new ArrayList<String>();
			Collections.addAll(all, messageBoards);
			Collections.addAll(all, arrowBoards);
			Collections.addAll(all, rsts);
			Collections.addAll(all, cameras);
			Collections.addAll(all, sensors);
			return all;
		}
		
		public String toString()
		{
			return String.format("{JOBSITE: \"%s\", [%s], [%s], [%s], [%s], [%s]}", title, Arrays.asList(sensors), Arrays.asList(messageBoards), Arrays.asList(arrowBoards), Arrays.asList(rsts), Arrays.asList(cameras));
		}
	}
}
