package com.seltanex.render;

import java.util.Iterator;

/**
 * This class creates a vertical slide special effect. The slide can be up or down.
 */
public final class VerticalSlide implements SpecialEffect
{
    /** Width and height of frame **/
    private final int width,height;

    /** Reference to initial frame for the effect. **/
	private final DisplayFrame initialFrame;

    /** Reference to final frame for the effect. **/
	private final DisplayFrame finalFrame;

    /** Direction of the effect transition. **/
	private final int direction;
	
    // Amount of frames the effect is composed of.
	private final int frameCount;

    // Holds the current line height of the logical window, which changes during the slide.
	private int lineHeight;

    // Holds the frames of the effect.
	DisplayFrame[] frames;
	
	/**
	 * Creates a new vertical slide special effect.
	 * @param _initialFrame Frame containing the original data.
	 * @param _finalFrame The frame that will made visible by the special effect.
	 * @param direction The direction of the slide (up or down).
	 * @param drawTime Time per frame in milliseconds, used to size the frame count.
	 */
	public VerticalSlide(DisplayFrame _initialFrame, DisplayFrame _finalFrame, int direction, int drawTime)
	{
	    width = _finalFrame.width;
	    height = _finalFrame.height;
		initialFrame = _initialFrame;
		finalFrame = _finalFrame;
		this.direction = direction;
		
		// We need at least three frames, but no more than height-1.
		frameCount = Math.min(height-1, Math.max(3,(500+drawTime-1)/drawTime));

		// Roughly spread the time between frames evenly so the entire effect lasts about 500 ms.
		int frameTime = Math.max(1, (500+drawTime-1)/frameCount);
		
		lineHeight = height;
		
		frames = new DisplayFrame[frameCount];

		for(int stage=0; stage<frameCount; ++stage) {
			frames[stage] = new DisplayFrame(width, height);
			frames[stage].disposeAfterCache = true;
			PictureElement[][] framePixels = frames[stage].getPixels();
			PictureElement[][] initialFramePixels = _initialFrame.getPixels();
			PictureElement[][] finalFramePixels = _finalFrame.getPixels();

            // Calculate how many lines to slide during this frame.
            lineHeight -= Math.max(1, lineHeight/(frameCount+1-stage));
            
			// Lines of the final frame that the next stage would reveal; with direction 1 they are
			// also shown now, so the old content has moved off the top by that much.
			int nextStageHeight = lineHeight / (frameCount+1-stage);
			// For direction 1 rows above linePosition take the final frame, otherwise rows from
			// lineHeight down do; e.g. height 16, lineHeight 12, next 3 gives linePosition 1.
			int linePosition = direction == 1 ? height-(lineHeight+nextStageHeight) : lineHeight;


			int offset = 0;

			int targetStage = (frameCount - stage);

			for(int i=0; i<height; ++i)
			{
				for (int j=0; j<width;j++)
				{
					if (direction == 1)
					{
						if (i >= linePosition)
						{
						    framePixels[i][j] = initialFramePixels[i][j];
						}
						else
						{
							// Reads row lineHeight+i of the final frame, so only rows
							// 0..linePosition-1 may be written here or the index passes height-1.
							framePixels[i][j] = finalFramePixels[lineHeight+offset+i][j];
						}
					}
					else
					{
						if (i < lineHeight)
						{
						    framePixels[i][j] = initialFramePixels[i][j];
						}
						else
						{
    						   // The final frame enters from below: row lineHeight shows its row
    						   // 0.
    						   framePixels[i][j] = finalFramePixels[i-lineHeight][j];
						}
					}
				}
			}
			
			// Every stage gets the same time, so the whole slide lasts roughly 500 ms however many
			// frames there are.
			frames[stage].setDisplayTime(frameTime);
		}
	}

	public  final Iterator<DisplayFrame> frameIterator()
	{
		// One iterator is shared and rewound on each call, so two walks of the same effect cannot
		// overlap.
		if ( itr == null )
			itr = new FrameIterator();
        else
            itr.reset();
		return itr;
	}
		
    FrameIterator itr = null;
	
    final class FrameIterator implements Iterator
    {
		int stage = 0;
	
		public FrameIterator() {}
        public void reset()
        {
            stage = 0;
        }
		public boolean hasNext() {
			if ( stage < frameCount ) 
				return true;
			return false;
		}
		
		public Object next() {
			// Throws ArrayIndexOutOfBoundsException when called past the last frame; check hasNext
			// first.
			return frames[stage++];
		}
		
        public void remove(){}
    }
}
