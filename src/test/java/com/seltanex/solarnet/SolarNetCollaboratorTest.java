/*
 * Covers two static rules of SolarNetCollaborator. chooseLeader returns the first server name in
 * sort order, or null for no servers. assignOrganizations takes the organizations, the previous
 * assignment and the servers present, and returns a new assignment. The test checks that
 * assignment by its string form.
 */
package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/** The pool's rules: which server leads, and which server each organization is assigned to. */
public class SolarNetCollaboratorTest {
	@Test
	public void theFirstServerByNameLeads() {
		// The input is unsorted, yet "sn1" wins as the least name.
		assertEquals("sn1", SolarNetCollaborator.chooseLeader(Arrays.asList("sn2", "sn1", "sn3")));
		assertNull(SolarNetCollaborator.chooseLeader(Collections.<String>emptyList()));
	}

	@Test
	public void organizationsAreSharedAndFollowTheServersThatStay() {
		List<String> orgs = Arrays.asList("o1", "o2", "o3", "o4");
		Map<String, String> alone = new TreeMap<String, String>();
		for (String o : orgs)
			alone.put(o, "sn1");
		// Four organizations on sn1 alone are split two and two when sn2 joins: o3 and o4 move,
		// while o1 and o2 stay.
		Map<String, String> two = SolarNetCollaborator.assignOrganizations(orgs, alone, Arrays.asList("sn1", "sn2"));
		assertEquals("{o1=sn1, o2=sn1, o3=sn2, o4=sn2}", two.toString());
		// Existing assignments are kept, and the new o5 goes to sn1.
		Map<String, String> five = SolarNetCollaborator.assignOrganizations(Arrays.asList("o1", "o2", "o3", "o4", "o5"), two, Arrays.asList("sn1", "sn2"));
		assertEquals("{o1=sn1, o2=sn1, o3=sn2, o4=sn2, o5=sn1}", five.toString());
		// With sn1 gone, all five of its and sn2's organizations end up on sn2.
		Map<String, String> left = SolarNetCollaborator.assignOrganizations(five.keySet(), five, Arrays.asList("sn2"));
		assertEquals("{o1=sn2, o2=sn2, o3=sn2, o4=sn2, o5=sn2}", left.toString());
	}
}
