package com.seltanex.render;

import java.util.Iterator;

/**
 * A SpecialEffect to get from one frame to another.
 * 
 * With this special effect, the first frame scrolls sideways until it has
 * been replaced with the final frame.
 * 
 */
public final class ScrollTransition implements SpecialEffect {
	private final int width, height;
	private final DisplayFrame initialFrame, finalFrame;
	private final int direction;
	private final int frameCount;
	private final int stageWidth;

	DisplayFrame[] frames;

	// The duration, in milliseconds, used to work out the number of transition frames.
	private static final int transitionDuration = 2000;

	/**
	 * Create a new ScrollTransition, moving from left to right or right to left.
	 */
	public ScrollTransition(DisplayFrame initialFrame, DisplayFrame finalFrame, int direction, int drawLatency) {
		this.width = finalFrame.width;
		this.height = finalFrame.height;
		this.initialFrame = initialFrame;
		this.finalFrame = finalFrame;
		this.direction = direction;
		// Use enough frames to fill transitionDuration at the given draw latency.

		frameCount = Math.min((width >> 1) - 1, Math.max(3, (transitionDuration + drawLatency - 1) / drawLatency));

		// Each step moves the content by width/(frameCount+1) columns. For example, width 96 with
		// 5 frames gives 16 columns per step.
		stageWidth = width / (frameCount + 1);

		frames = new DisplayFrame[frameCount];

		for (int stage = 0; stage < frameCount; stage++) {
			frames[stage] = new DisplayFrame(width, height);

			frames[stage].disposeAfterCache = true;

			PictureElement[][] framePixels = frames[stage].getPixels();
			PictureElement[][] initialFramePixels = initialFrame.getPixels();
			PictureElement[][] finalFramePixels = finalFrame.getPixels();

			// Convert the image from direction and stage into an orientation.
			int orientation = frameCount - stage;

			// Calculate the coordinates of the current stage of the effect.
			int stopPoint = direction == 1 ? (stage+1)*stageWidth : orientation*stageWidth;

			for (int i = 0; i < height; i++) {
				for (int j = 0; j < width; j++) {
					if (direction == 1) {
						if(j >= stopPoint) {
							// The initial frame shifts right by stopPoint, so column j reads from
							// column j-stopPoint, which is always at least 0 in this branch.
							framePixels[i][j] = initialFramePixels[i][j-stopPoint];
						} else {
							// Here orientation*stageWidth+j <
							// (frameCount-stage)*stageWidth+(stage+1)*stageWidth =
							// (frameCount+1)*stageWidth, which is at most width, so the index
							// stays in bounds.
							framePixels[i][j] = finalFramePixels[i][orientation*stageWidth+j];
						}
					} else {
						if(j < stopPoint) {
							framePixels[i][j] = initialFramePixels[i][j+width-stopPoint];
						} else {
							framePixels[i][j] = finalFramePixels[i][j-orientation*stageWidth];
						}
					}
				}
			}

			frames[stage].setDisplayTime(
					Math.max(1, (500 + drawLatency - 1) / frameCount));
		}
	}

	FrameIterator itr = null;

	/**
	 * Get an iterator over the frames, reusing and resetting the previous one.
	 */
	@Override
	public final Iterator<DisplayFrame> frameIterator() {

		// One iterator is reused and rewound on each call. An earlier caller's iterator is reset
		// as well.
		if (itr == null)
			itr = new FrameIterator();
		else
			itr.reset();

		return itr;
	}

	final class FrameIterator implements java.util.Iterator {
		int stage;

		public FrameIterator() {

			reset();
		}

		public void reset() {
			stage = 0;
		}

		@Override
		public boolean hasNext() {
			if (stage < frameCount)
				return true;
			else
				return false;
		}

		@Override
		public Object next() {
			return frames[stage++];
		}

		@Override
		public void remove() {
		}
	} // class FrameIterator

}
