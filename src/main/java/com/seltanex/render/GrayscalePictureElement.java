/*
 * A pixel with a fixed intensity level, plus a helper turning an int grid into the shared black
 * and white pixels.
 */
package com.seltanex.render;

import org.mongodb.morphia.annotations.Embedded;

@Embedded
public class GrayscalePictureElement extends PictureElement
{
	/**
	 * Grids share these two instances by reference; a level above 127, as WHITE has, is what
	 * frames count as lit.
	 */
	public static final GrayscalePictureElement BLACK = new GrayscalePictureElement(0);
	public static final GrayscalePictureElement WHITE = new GrayscalePictureElement(255);

	private int level;

	/**
	 * Morphia constructor
	 */
	public GrayscalePictureElement() {
	}

	public GrayscalePictureElement(int level) {
		this.level = level;
	}

	@Override
	public int getIntensity() {
		return level;
	}

	/**
	 * Any non-zero value becomes a lit pixel.
	 */
	public static PictureElement[][] getMonochromePixels(int[][] pixels) {
		PictureElement[][] px = new PictureElement[pixels.length][];
		for(int i = 0; i < px.length; i++) {
			// Each row takes its input row's length, so ragged input stays ragged; a value of 1 or
			// -3 gives WHITE, and only 0 gives BLACK.
			px[i] = new PictureElement[pixels[i].length];
			for(int j = 0; j < px[i].length; j++)
				px[i][j] = pixels[i][j] != 0 ? WHITE : BLACK;
		}
		return px;
	}
}
