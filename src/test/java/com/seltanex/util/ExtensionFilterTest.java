/*
 * Checks that an ExtensionFilter accepts a file by its last extension, ignoring case, whether it
 * is called directly or passed to File.listFiles.
 */
package com.seltanex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtensionFilterTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void acceptsOnlyItsExtensions() throws Exception {
		ExtensionFilter images = new ExtensionFilter("Images", new String[] {"png", "jpg"});
		assertTrue(images.accept(tmp.newFile("logo.PNG")));
		// Only the last extension counts, so photo.tar.jpg matches jpg.
		assertTrue(images.accept(tmp.newFile("photo.tar.jpg")));
		assertFalse(images.accept(tmp.newFile("notes.txt")));
		// A bare name equal to an extension, with no dot before it, is refused.
		assertFalse(images.accept(tmp.newFile("png")));

		tmp.newFile("a.kbd");
		tmp.newFile("b.kbd.bak");
		// Uses the one-extension constructor; b.kbd.bak is left out because its last extension is
		// bak.
		File[] keyboards = tmp.getRoot().listFiles(new ExtensionFilter("Keyboards", "kbd"));
		assertArrayEquals(new File[] {new File(tmp.getRoot(), "a.kbd")}, keyboards);
	}
}
