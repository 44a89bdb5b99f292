package com.seltanex.render;

/**
 * One frame of LED pixels, indexed [row][column], and how long it is shown.
 */
public class DisplayFrame
{
	/**
	 * Fixed at construction; pixels always has height rows of width columns.
	 */
	public final int width, height;

	/** Set once the frame has been drawn unchanged to its board. */
	public boolean cacheValid;
	/** Frames used only once (effects, animation steps) may be dropped after drawing. */
	public boolean disposeAfterCache;
	/** The transition code (see SpecialEffects) leading away from this frame. */
	public int transition;
	/** The effect last built out of this frame, if any. */
	public SpecialEffect transitionEffect;

	private final PictureElement[][] pixels;
	private int displayTime;
	/**
	 * -1 means not counted since creation or the last blank.
	 */
	private int pixelDensity = -1;

	public DisplayFrame(int width, int height) {
		this.width = width;
		this.height = height;
		pixels = new PictureElement[height][width];
		// Starts all black, so every pixel is non-null for getIntensity.
		PictureElement.clear(pixels, width, height);
	}

	/**
	 * Wraps the given pixels, or a snapshot of them when copy is set.
	 */
	public DisplayFrame(PictureElement[][] px, boolean copy) {
		height = px.length;
		// An empty array gives a 0 by 0 frame.
		width = height > 0 ? px[0].length : 0;
		if(copy) {
			pixels = new PictureElement[height][];
			// Rows are cloned, so later edits to rows of px don't reach this frame. The pixel
			// objects themselves are shared.
			for(int i = 0; i < height; i++)
				pixels[i] = px[i].clone();
		} else
			pixels = px;
	}

	/**
	 * A frame of intensities; values above 127 are lit.
	 */
	public DisplayFrame(int[][] intensities) {
		// Every row must be at least as long as the first. Values of 127 or less stay black.
		this(intensities.length > 0 ? intensities[0].length : 0, intensities.length);
		for(int i = 0; i < height; i++)
			for(int j = 0; j < width; j++)
				if(intensities[i][j] > 127)
					pixels[i][j] = GrayscalePictureElement.WHITE;
	}

	public PictureElement[][] getPixels() {return pixels;}
	public void setDisplayTime(int ms) {displayTime = ms;}
	public int getDisplayTime() {return displayTime;}

	public void blank() {
		PictureElement.clear(pixels, width, height);
		pixelDensity = -1;
	}

	/**
	 * Counts the lit pixels now.
	 */
	public int getPixelDensity() {
		int count = 0;
		for(PictureElement[] row : pixels)
			for(PictureElement p : row)
				if(p.getIntensity() > 127)
					count++;
		// Kept for getCachedPixelDensity.
		return pixelDensity = count;
	}

	/**
	 * The lit-pixel count from the last getPixelDensity, counting only the first time.
	 */
	public int getCachedPixelDensity() {
		return pixelDensity < 0 ? getPixelDensity() : pixelDensity;
	}

	public void toIntensityArray(int[][] dst) {
		// Copies only the overlap of the two sizes; other cells of dst keep their values.
		int h = Math.min(height, dst.length);
		for(int i = 0; i < h; i++) {
			int w = Math.min(width, dst[i].length);
			for(int j = 0; j < w; j++)
				dst[i][j] = pixels[i][j].getIntensity();
		}
	}
}
