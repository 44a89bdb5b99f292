package com.seltanex.render;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;

/**
 * Builds the transition out of a frame from the code it carries (a sequence sets it on the last
 * frame of each stage):
 * 0 none, 1 short blank, 2 pixelated morph, 3/4 right/left shudder, 5/6 top-to-bottom and
 * bottom-to-top wipe, 7/8 inside-out and outside-in rectangular wipe, 9/10 left-to-right and
 * right-to-left wipe, 11/12 top-to-bottom and bottom-to-top slide, 13/14 left-to-right and
 * right-to-left slide.
 */
public class SpecialEffects
{
	/** Nominal number of frames of each transition. */
	public static final int[] TRANSITION_FRAME_COUNTS = {0, 1, 8, 6, 6, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13};

	/**
	 * One frame per offset, swinging to alternate sides with shrinking size and ending at 0, so
	 * the last frame is the new frame unshifted.
	 */
	private static final int[] SHUDDER_OFFSETS = {4, -3, 3, -2, 1, 0};

	/** The unit's adaptive blanking level as last reported; the preview does not simulate it. */
	public int powerSaveLevel;

	/**
	 * Never null; empty when there is no frame to leave (from is null) or no transition.
	 */
	public Iterator<DisplayFrame> getEffect(DisplayFrame from, DisplayFrame to, int drawLatency) {
		// The first frame shown has nothing to transition from.
		if(from == null)
			return Collections.emptyIterator();
		// Latency is kept at 1 or more so frameCount never divides by 0. The effect is also kept
		// on the frame it leaves.
		SpecialEffect effect = from.transitionEffect = create(from, to, Math.max(1, drawLatency));
		return effect == null ? Collections.<DisplayFrame>emptyIterator() : effect.frameIterator();
	}

	private static SpecialEffect create(DisplayFrame from, DisplayFrame to, int latency) {
		switch(from.transition) {
			// One blank frame of the new frame's size, shown for the whole half second.
			case 1: return sequence(new ArrayList<DisplayFrame>(Collections.singleton(new DisplayFrame(to.width, to.height))), latency);
			case 2: return morph(from, to, latency);
			case 3: return shudder(to, 1, latency);
			case 4: return shudder(to, -1, latency);
			case 5: return new VerticalWipe(from, to, 1, latency);
			case 6: return new VerticalWipe(from, to, 2, latency);
			case 7: return new RectangularWipe(from, to, 1, latency);
			case 8: return new RectangularWipe(from, to, 2, latency);
			case 9: return wipe(from, to, true, latency);
			case 10: return wipe(from, to, false, latency);
			case 11: return new VerticalSlide(from, to, 1, latency);
			case 12: return new VerticalSlide(from, to, 2, latency);
			case 13: return new ScrollTransition(from, to, 1, latency);
			case 14: return new ScrollTransition(from, to, 2, latency);
			// Code 0 and unknown codes give no transition.
			default: return null;
		}
	}

	/**
	 * Plays the frames in about half a second.
	 */
	private static SpecialEffect sequence(ArrayList<DisplayFrame> list, int latency) {
		for(DisplayFrame f : list) {
			f.disposeAfterCache = true;
			// About 500 ms split over the frames, rounded down, and at least 1 ms: 8 frames at
			// latency 1 show for 62 ms each.
			f.setDisplayTime(Math.max(1, (500 + latency - 1) / list.size()));
		}
		// Each call gives a new iterator over the same list, so the effect can be played again.
		return () -> list.iterator();
	}

	private static int frameCount(int code, int limit, int latency) {
		// The nominal count, cut to limit and to as many frames as the board draws in 500 ms, and
		// at least 1. At latency 100 a morph gets min(8, 5) = 5 frames.
		return Math.max(1, Math.min(limit, Math.min(TRANSITION_FRAME_COUNTS[code], (500 + latency - 1) / latency)));
	}

	/**
	 * Pixels change from the old frame to the new one in a fixed random order.
	 */
	private static SpecialEffect morph(DisplayFrame from, DisplayFrame to, int latency) {
		int count = frameCount(2, Integer.MAX_VALUE, latency);
		// Seeded by board size, so boards of one size always morph in the same order.
		Random random = new Random(to.width * 31 + to.height);
		ArrayList<DisplayFrame> list = new ArrayList<DisplayFrame>();
		int[][] order = new int[to.height][to.width];
		for(int[] row : order)
			for(int j = 0; j < row.length; j++)
				row[j] = random.nextInt(count + 1);
		for(int k = 1; k <= count; k++) {
			DisplayFrame f = new DisplayFrame(to.width, to.height);
			for(int i = 0; i < to.height; i++)
				for(int j = 0; j < to.width; j++)
					f.getPixels()[i][j] = (order[i][j] < k ? to : from).getPixels()[i][j];
			list.add(f);
		}
		return sequence(list, latency);
	}

	/**
	 * The new frame shakes sideways before it settles.
	 */
	private static SpecialEffect shudder(DisplayFrame to, int direction, int latency) {
		ArrayList<DisplayFrame> list = new ArrayList<DisplayFrame>();
		for(int shiftStep : SHUDDER_OFFSETS) {
			DisplayFrame f = new DisplayFrame(to.width, to.height);
			int shift = direction * shiftStep;
			for(int i = 0; i < to.height; i++)
				for(int j = Math.max(0, shift); j < Math.min(to.width, to.width + shift); j++)
					f.getPixels()[i][j] = to.getPixels()[i][j - shift];
			list.add(f);
		}
		return sequence(list, latency);
	}

	/**
	 * A column edge sweeps across and uncovers the new frame.
	 */
	private static SpecialEffect wipe(DisplayFrame from, DisplayFrame to, boolean leftToRight, int latency) {
		// At most width - 1 frames, so each edge moves by at least one column.
		int count = frameCount(9, to.width - 1, latency);
		ArrayList<DisplayFrame> list = new ArrayList<DisplayFrame>();
		for(int k = 1; k <= count; k++) {
			// Edges lie strictly between 0 and width: 48 columns over 13 frames go from 3 to 44.
			int edge = to.width * k / (count + 1);
			DisplayFrame f = new DisplayFrame(to.width, to.height);
			for(int i = 0; i < to.height; i++)
				for(int j = 0; j < to.width; j++)
					f.getPixels()[i][j] = ((leftToRight ? j < edge : j >= to.width - edge) ? to : from).getPixels()[i][j];
			list.add(f);
		}
		return sequence(list, latency);
	}

	/**
	 * Unpacks a first-generation 240-byte image: 40 rows of 48 pixels, each row 6 bytes, most
	 * significant bit leftmost. Returns [row][column] values of 0 or 1.
	 */
	public static int[][] decodeWaghFormat(byte[] data) {
		// data must hold at least 240 bytes.
		int[][] px = new int[40][48];
		for(int i = 0; i < 40; i++)
			for(int j = 0; j < 48; j++)
				px[i][j] = (data[i * 6 + (j >> 3)] >> (7 - (j & 7))) & 1;
		return px;
	}
}
