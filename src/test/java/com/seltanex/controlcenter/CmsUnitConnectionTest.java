/*
 * Drives a CmsUnitManagementPane against a local Sign server on port 1 and checks results only
 * through what the pane reports back: item lists arriving at a LibrarianPacketHandler registered
 * on the pane, and entries appearing in its configurationVariables map. A shared await helper
 * polls for those, and open builds each pane with its own temporary data directory. One test also
 * restarts the sign and closes the pane to check that the pane's connection thread ends without
 * logging in again.
 */
package com.seltanex.controlcenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seltanex.formats.Message;
import com.seltanex.formats.StaticString;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Sign;

/**
 * A unit tab opens its secure session to the sign on 127.0.0.1 (the stand-in, on the unit's port
 * 1) and manages the sign's library and configuration through it.
 */
public class CmsUnitConnectionTest {
	static {
		// Runs when the class loads, before any test builds a pane, so the Swing panes can be
		// created on a machine without a display.
		System.setProperty("java.awt.headless", "true");
	}

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Checks the condition every 50 ms and gives up with an AssertionError after 20 seconds.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(50))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no answer from the sign");
	}

	private CmsUnitManagementPane open(String type) throws Exception {
		// The password must match the one each test gives its Sign, or the pane cannot log in.
		UnitData unit = new UnitData("Exit 9", type, "127.0.0.1", "s3cret", "");
		// The data path ends in a separator because the font directory is built by appending to
		// it.
		unit.unitDataDirectory = tmp.newFolder().getPath() + File.separator;
		unit.unitFontDirectory = unit.unitDataDirectory + "fonts" + File.separator;
		unit.properties = new UnitProperties(new File(unit.unitDataDirectory, "properties.dat"));
		ControlCenter center = new ControlCenter();
		center.libraryPane = new MessageManagementPage(center);
		CmsUnitManagementPane pane = new CmsUnitManagementPane(center, unit, "com1", "9600", false);
		// Returns only once the pane reports it is connected, so callers can send right away.
		await(pane::connected);
		return pane;
	}

	/** The pane stores a message in the sign's library and lists the library back. */
	private static void storeAndList(CmsUnitManagementPane pane, String title) throws Exception {
		// The listener is added before anything is sent, so the item list the sign returns cannot
		// arrive unheard; poll gives null after 20 seconds, which the assertNotNull then reports.
		BlockingQueue<String[]> lists = new LinkedBlockingQueue<>();
		pane.addListener(new LibrarianPacketHandler() {
			public void itemListPacket(LibrarianItemListPacket p) {
				lists.add(p.getItems());
			}
		});
		pane.librarian.sendItem(new Message(new StaticString("LANE CLOSED"), title, 2000));
		pane.librarian.requestItemList();
		String[] items = lists.poll(20, TimeUnit.SECONDS);
		assertNotNull("no item list from the sign", items);
		assertTrue(Arrays.asList(items).contains(title));
	}

	@Test
	public void thePaneKeepsTheSignsLibraryAndConfiguration() throws Exception {
		File folder = tmp.newFolder("sign");
		Sign sign = new Sign("s3cret", folder);
		sign.start(1);
		try {
			CmsUnitManagementPane pane = open(UnitData.CONN_TYPE_SECURE);

			BlockingQueue<String[]> lists = new LinkedBlockingQueue<>();
			pane.addListener(new LibrarianPacketHandler() {
				public void itemListPacket(LibrarianItemListPacket p) {
					lists.add(p.getItems());
				}
			});
			pane.librarian.sendItem(new Message(new StaticString("LANE CLOSED"), "lane", 2000));
			pane.librarian.requestItemList();
			// The list must hold exactly these two items, in this order: the sign's "_blank" item
			// first, then the one just stored.
			assertArrayEquals(new String[] {"_blank", "lane"}, lists.poll(20, TimeUnit.SECONDS));

			pane.sendConfigurationVariable("Power Saving Mode", "on");
			await(() -> "on".equals(pane.configurationVariables.get("Power Saving Mode")));
			// Removing the value the sign has already reported back means the key can only
			// reappear in the map through the sign's answer to the request below.
			pane.configurationVariables.remove("Power Saving Mode");
			pane.requestConfigurationVariable("Power Saving Mode");
			await(() -> pane.configurationVariables.containsKey("Power Saving Mode"));
			assertEquals("on", pane.configurationVariables.get("Power Saving Mode"));
			// The sign restarts, and the pane is closed while it waits to connect again: its
			// connection loop ends instead of logging in again.
			lists.clear();
			// The restarted sign reuses the same folder, and the reassigned variable lets the
			// finally block stop the second sign.
			sign.stop();
			sign = new Sign("s3cret", folder);
			sign.start(1);
			// Gives the pane time to notice the lost connection before it is closed.
			Thread.sleep(2000);
			pane.finish();
			// Waits until no thread whose class name ends in "$ConnectionClass" is still alive,
			// meaning the pane's connection loop has ended.
			await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().endsWith("$ConnectionClass")));
			assertTrue("the closed pane logged in again", lists.isEmpty());
		} finally {
			sign.stop();
		}
	}

	@Test
	public void thePaneOpensTheSignsLibraryOverTheDaemonsOwnConnections() throws Exception {
		for (String type : new String[] {UnitData.CONN_TYPE_INET, UnitData.CONN_TYPE_TCPMUX, UnitData.CONN_TYPE_SECURE}) {
			// The secure type reaches a sign of 1.9-2.0 (TCPMUX only) through its fallback.
			System.setProperty("standin.tcpmuxOnly", Boolean.toString(type.equals(UnitData.CONN_TYPE_SECURE)));
			Sign sign = new Sign("s3cret", tmp.newFolder());
			sign.start(1);
			try {
				CmsUnitManagementPane pane = open(type);
				// Using the type as the title gives each pass a distinct item to look for.
				storeAndList(pane, type);
				pane.disconnect();
				pane.finish();
			} finally {
				sign.stop();
				System.clearProperty("standin.tcpmuxOnly");
			}
		}
	}
}
