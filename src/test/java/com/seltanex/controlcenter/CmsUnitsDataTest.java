/*
 * Stores units with CmsUnitsData, then opens new CmsUnitsData instances on the same directory to
 * prove the data is written to disk and read back. An empty password leaves no password required;
 * after setPassword, a wrong password makes construction throw an IOException, and the right one
 * gives back every field of the unit.
 */
package com.seltanex.controlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The units store keeps the units across runs, behind its password once it has one. */
public class CmsUnitsDataTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void passwordGuardsTheStoredUnits() throws Exception {
		String dir = tmp.getRoot().getPath();
		CmsUnitsData units = new CmsUnitsData(dir, "");
		units.addCmsUnit(new UnitData("North Gate", UnitData.CONN_TYPE_SECURE, "203.0.113.7", "s3cret", "Exit 12"));
		assertFalse(CmsUnitsData.needPassword(dir));
		// A fresh instance on the same directory still finds the unit, so addCmsUnit saved it to
		// disk.
		assertEquals("203.0.113.7", new CmsUnitsData(dir, "").getCmsUnit("North Gate").connectionAddress);

		units.setPassword("open sesame");
		assertTrue(CmsUnitsData.needPassword(dir));
		try {
			// Off by one character from the real password.
			new CmsUnitsData(dir, "open sesam");
			fail("a wrong password opened the units");
		}
		catch(IOException ex) {
			assertEquals("Incorrect password!", ex.getMessage());
		}
		UnitData read = new CmsUnitsData(dir, "open sesame").getCmsUnit("North Gate");
		assertEquals(UnitData.CONN_TYPE_SECURE, read.connectionType);
		assertEquals("s3cret", read.password);
		assertEquals("Exit 12", read.description);
	}
}
