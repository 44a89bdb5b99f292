package com.seltanex.render;

import java.util.Iterator;

/**
 * A SpecialEffect to get from one frame to another.
 * 
 * With this special effect, a box is drawn in the center of the display.
 * The edges of this box expand to show more of the new frame.
 */
public final class RectangularWipe implements SpecialEffect{
    private final int width, height;
    private final DisplayFrame initialFrame, finalFrame;
    private final int direction;
    private final int frameCount;

    private int stageWidth = 0, stageHeight = 0;

    DisplayFrame[] frames;

    // There are lots of ways to transit from one frame to the next.
    // Each one has an associated number.  Each number has an "opposite"
    // number, which accomplishes the same effect, but in a different
    // direction.
     
    // The rectangular wipe that starts in the center and expands
    // to the outer edges of the board.
    public final static int ITO_FRAME_COUNT = SpecialEffects.TRANSITION_FRAME_COUNTS[7]; 

    // The rectangular wipe that starts on the outer edges of the
    // board and collapses toward the center.
    public final static int OTI_FRAME_COUNT = SpecialEffects.TRANSITION_FRAME_COUNTS[8];

    /**
     * Create a new RectangularWipe, allowing the display to transition from one
     * frame to the next using a rectangular box pattern.
     * A direction of 1 expands the box from the center outwards.
     */
    public RectangularWipe(
	    DisplayFrame initialFrame,
	    DisplayFrame finalFrame,
	    int direction,
	    int drawLatency) {
	this.width = finalFrame.width;
	this.height = finalFrame.height;
	this.initialFrame = initialFrame;
	this.finalFrame = finalFrame;
	this.direction = direction;

	// Frame count targets about 500 ms of transition at the given latency, rounded up, with at
	// least 3 frames and at most half the height. For example, a latency of 40 ms and a height of
	// 32 give min(16, max(3, 13)) = 13 frames.
	frameCount = Math.min(height >> 1, Math.max(3,(500+drawLatency-1) / 
		drawLatency));

	// Expanding starts from an empty box and collapsing starts from the full board. Each stage
	// then moves the box a fraction of the way toward its end size.
	if(direction == 1) {
	    stageWidth = 0;
	    stageHeight = 0;
	}
	else {
	    stageWidth = width;
	    stageHeight = height;
	}

	frames = new DisplayFrame[frameCount];

	for(int stage=0; stage<frameCount; stage++) {
	    frames[stage] = new DisplayFrame(width, height);

	    frames[stage].disposeAfterCache = true;
	    // Every frame shows for the same share of roughly 500 ms, and never less than 1 ms.
	    frames[stage].setDisplayTime(Math.max(1,(500+drawLatency-1) / 
		    frameCount));

	    PictureElement[][] framePixels = frames[stage].getPixels();
	    PictureElement[][] initialFramePixels = initialFrame.getPixels();
	    PictureElement[][] finalFramePixels = finalFrame.getPixels();

	    // Convert the image from direction and stage into an orientation.
	    int orientation =
		direction == 1 ?
			stage :
			frameCount - stage;

			// Calculate the coordinates of the current stage of the effect.
			int divisor = frameCount-stage;
			if(direction == 1) {
			    // Expanding adds 1/divisor of the remaining gap. With width 96 and 4 frames, the
			    // widths run 24, 48, 72 and then 96.
			    stageWidth += (width - stageWidth) / divisor;
			    stageHeight += (height - stageHeight) / divisor;
			}
			else {
			    // Collapsing removes 1/divisor of the current size, so the last stage always
			    // reaches 0.
			    stageWidth -= stageWidth / divisor;
			    stageHeight -= stageHeight / divisor;
			}

			// The edges are clamped to rows and columns 1 through size-1. This keeps the border
			// lines, including the column at right, inside the pixel arrays.
			int left  = Math.max(1,(width  - stageWidth) >> 1);
			int right = Math.min(width-1,width - left);
			int top   = Math.max(1,(height - stageHeight) >> 1);
			int bottom = Math.min(height-1,height - top);

			for(int i=0; i<height; i++) {
			    PictureElement[] frameRow = framePixels[i];
			    PictureElement[] initialRow = initialFramePixels[i];
			    PictureElement[] finalRow = finalFramePixels[i];
			    for(int j=0; j<width; j++) {
				if(direction == 1) {
				    // Strict comparisons keep the border rows and columns out of the interior. The
				    // outline drawn below then overwrites them.
				    if(i > top && j < right && i < bottom && j > left) {
					// The frame holds references to the source pixel elements, not copies of them.
					frameRow[j] = finalRow[j];
				    }
				    else {
					frameRow[j] = initialRow[j];
				    }
				}
				else {
				    if(i > top && j < right && i < bottom && j > left) {
					frameRow[j] = initialRow[j];
				    }
				    else {
					frameRow[j] = finalRow[j];
				    }
				}
			    }
			}

			// Draw the rectangle.
			PictureElement[] frameRow = framePixels[top];
			for(int i=left; i<right; i++) {
			    frameRow[i] = GrayscalePictureElement.WHITE;
			}
			frameRow = framePixels[bottom];
			for(int i=left; i<right; i++) {
			    frameRow[i] = GrayscalePictureElement.WHITE;
			}
			for(int i=top; i<bottom; i++) {
			    framePixels[i][left] = framePixels[i][right] = GrayscalePictureElement.WHITE;
			}
	}
    }

    /**
     * Get an iterator over the frames of the effect.
     */
    @Override
    public final Iterator<DisplayFrame> frameIterator() {
	return new FrameIterator();
    }


    /**
     * Each call to frameIterator returns a fresh iterator. All of them walk the same prebuilt
     * frames array.
     */
    final class FrameIterator implements java.util.Iterator {

	int stage = 0;

	public FrameIterator() {
	}

	@Override
	public boolean hasNext() {
	    if(stage < frameCount) return true;
	    else return false;
	}

	@Override
	public Object next() {
	    // Calling next past the end throws ArrayIndexOutOfBoundsException, so callers must check
	    // hasNext first.
	    return frames[stage++];
	}

	@Override
	public void remove() {
	}
    } // class FrameIterator


}
