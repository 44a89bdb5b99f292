/*
 * Runs a transition from a fresh frame to an all-white one and requires each frame it yields to
 * light strictly more pixels than the one before, without ever lighting all 1296. A null source
 * frame must yield no frames.
 */
package com.seltanex.render;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

public class SpecialEffectsTest {
	@Test
	public void wipeGoesThroughFramesMixingBothPictures() {
		DisplayFrame from = new DisplayFrame(48, 27), to = new DisplayFrame(48, 27);
		for (PictureElement[] row : to.getPixels())
			java.util.Arrays.fill(row, GrayscalePictureElement.WHITE);
		// Sets the source frame's transition value before it is handed to getEffect.
		from.transition = 9;
		Iterator<DisplayFrame> effect = new SpecialEffects().getEffect(from, to, 40);
		assertTrue(effect.hasNext());
		int last = 0;
		while (effect.hasNext()) {
			int lit = effect.next().getPixelDensity();
			// lit must rise strictly from 0 and stay below 48 * 27 = 1296, so the first frame
			// already lights something and no frame equals the target.
			assertTrue(lit > last && lit < 48 * 27);
			last = lit;
		}
		assertFalse(new SpecialEffects().getEffect(null, to, 40).hasNext());
	}
}
