package com.seltanex.render;

import java.util.Arrays;

import org.mongodb.morphia.annotations.Embedded;

/**
 * One pixel of a frame.
 */
@Embedded
public abstract class PictureElement
{
	/**
	 * Brightness from 0 (off) to 255 (full); above 127 counts as lit.
	 */
	public abstract int getIntensity();

	/**
	 * Fills only the first width cells of the first height rows; each row must be at least width
	 * long.
	 */
	public static void clear(PictureElement[][] px, int width, int height) {
		for(int i = 0; i < height; i++)
			Arrays.fill(px[i], 0, width, GrayscalePictureElement.BLACK);
	}
}
