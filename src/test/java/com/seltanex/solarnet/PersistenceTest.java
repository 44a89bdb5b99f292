/*
 * Saves records through the server, removes them from its in-memory maps and checks that the
 * lookups load them again from the database. Each reloaded object must be a new instance that
 * carries the same ids, name and password check. A board that is made inactive must no longer be
 * found by its address.
 */
package com.seltanex.solarnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** What the server's queries find again after its records are saved. */
public class PersistenceTest {
	@BeforeClass
	public static void database() throws Exception {
		TestDatabase.start();
	}

	@Test
	public void organizationFoundByItsName() {
		// Trailing spaces and mixed case; it is later found as "ROAD WORKS", so the lookup goes
		// through the standardized name.
		Organization org = TestDatabase.organization("Road Works  ");
		// Both caches are cleared so the next lookup cannot return the cached object.
		synchronized (SolarNetServer.organizationsByName) {
			SolarNetServer.organizationsByName.remove(org.getStandardizedName());
		}
		synchronized (SolarNetServer.organizations) {
			SolarNetServer.organizations.remove(org.id.toString());
		}
		Organization found = SolarNetServer.getOrganizationByName("ROAD WORKS");
		assertNotSame(org, found);
		assertEquals(org.id, found.id);
		assertEquals(org.library.id, found.library.id);
		// The reloaded account still checks passwords: non-null for "pw", null for anything else.
		assertNotNull(found.authenticate("admin", "pw"));
		assertNull(found.authenticate("admin", "wrong"));
	}

	@Test
	public void messageBoardFoundByAddressAndSolarCommID() {
		Organization org = TestDatabase.organization("Boards");
		UserAccount admin = org.findUserByUsername("admin");
		MsgCreateUnit msg = new MsgCreateUnit();
		msg.organization = org.id.toString();
		msg.name = "Exit 12";
		msg.connectionType = "secure";
		msg.connectionAddress = "127.0.0.1:9";
		msg.solarcommID = "ST-77";
		msg.active = true;
		MessageBoard mb = MessageBoard.createOrModify(msg, false, admin);
		assertEquals(mb, SolarNetServer.findUnitByAddress("127.0.0.1:9"));
		assertEquals(mb, org.getAsset(mb.getMongoID()));

		// Removing both cache entries forces findBySolarCommID to read the database.
		SolarNetServer.units.remove(mb.getMongoID());
		SolarNetServer.unitsBySolarCommID.remove("ST-77");
		Asset found = MessageBoard.findBySolarCommID("ST-77");
		assertNotSame(mb, found);
		assertEquals(mb.getMongoID(), found.getMongoID());
		assertEquals("Exit 12", found.getName());

		// Setting the id makes createOrModify update the existing board, and active false takes it
		// out of the address lookup.
		msg.id = mb.getMongoID();
		msg.active = false;
		MessageBoard.createOrModify(msg, false, admin);
		assertNull(SolarNetServer.findUnitByAddress("127.0.0.1:9"));
	}
}
