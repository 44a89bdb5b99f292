package com.seltanex.render;

import java.util.Iterator;

/**
 * This class creates a vertical wipe special effect. The wipe can be up or down.
 *
 */
final public class VerticalWipe implements SpecialEffect
{
	private final int width, height;
	private final DisplayFrame initialFrame, finalFrame;
	private final int direction;
	private final int frameCount;
	DisplayFrame[] frames;
	
	/**
	 * Creates a new vertical wipe special effect.
	 * @param _initialFrame Frame containing the original data.
	 * @param _finalFrame The frame that will made visible by the special effect.
	 * @param direction The direction of the wipe (up or down).
	 * @param drawTime Time per frame in milliseconds, used to size the frame count.
	 */
	public VerticalWipe(DisplayFrame _initialFrame, DisplayFrame _finalFrame, int direction, int drawTime)
	{
	    width = _finalFrame.width;
	    height = _finalFrame.height;
		initialFrame = _initialFrame;
		finalFrame = _finalFrame;
		this.direction = direction;
		
		// We need at least three frames, but no more than height-1.
		frameCount = Math.min(height-1, Math.max(3,((500+drawTime-1)/drawTime)));
		
		frames = new DisplayFrame[frameCount];
		
		PictureElement[][] initialFramePixels = _initialFrame.getPixels();
		PictureElement[][] finalFramePixels = _finalFrame.getPixels();
		
		// Direction 1 starts from the top, any other direction from the bottom
        int stageHeight = direction == 1 ? 0 : height;
		int heightConsumed = 0;
		
		for(int i=0; i<frameCount; ++i) {
			frames[i] = new DisplayFrame(width, height);
			frames[i].disposeAfterCache = true;
			PictureElement[][] framePixels = frames[i].getPixels();
			int lineRow = 0;

			// Calculate how many lines to wipe off during this frame.
			int thisStageHeight = Math.max(1, (height-heightConsumed)/(frameCount+1-i));
			heightConsumed += thisStageHeight;
            // stageHeight is the boundary row: with direction 1 it grows from the top, otherwise
            // it shrinks from the bottom.
            stageHeight = (direction == 1) ? stageHeight + thisStageHeight : stageHeight - thisStageHeight;
			
			int targetStage = (frameCount - i);
			
			if (direction == 1)
			{
				for(int j=0; j<height; ++j) 
				{
				    PictureElement[] currentLine = framePixels[j];
				    PictureElement[] origLine = initialFramePixels[j];
				    PictureElement[] finalLine = finalFramePixels[j];
				    
				    // Rows at or below the boundary still show the initial frame; rows above it
				    // show the final one.
				    if (j >= stageHeight)
				    {
                        for(int k=0; k<width; ++k) 
                        {
                            currentLine[k] = origLine[k];
                        }
				    }
				    else
				    {
                        for(int k=0; k<width; ++k) 
                        {
                            currentLine[k] = finalLine[k];
                        }
				    }
				}
				
				lineRow = stageHeight;
			}
			else
			{
				for(int j=0; j<height; ++j) 
				{
					PictureElement[] currentLine = framePixels[j];
					PictureElement[] origLine = initialFramePixels[j];
					PictureElement[] finalLine = finalFramePixels[j];
					
                    // Rows above the boundary keep the initial frame; the final frame is revealed
                    // from the bottom upward.
                    if (j < stageHeight)
                    {
                        for(int k=0; k<width; ++k) 
                        {
                            currentLine[k] = origLine[k];
                        }
                    }
                    else
                    {
                        for(int k=0; k<width; ++k) 
                        {
                            currentLine[k] = finalLine[k];
                        }
                    }
				}
				
				lineRow = stageHeight;
			}

			// 500 ms plus one draw time, shared over the frame count, never under 1 ms; e.g.
			// drawTime 40 gives 13 frames of 41 ms.
			frames[i].setDisplayTime(Math.max(1, (500+drawTime-1)/frameCount));
		}
	}

	public  final Iterator<DisplayFrame> frameIterator()
	{
		if ( itr == null ) 
			itr = new FrameIterator();
		else
			itr.reset();
		return itr;
	}
		
	private FrameIterator itr = null;
	
	final class FrameIterator implements Iterator
	{
		int stage = 0;
		
		public FrameIterator() {}
		private void reset()
		{
			stage = 0;
		}
		public boolean hasNext() {
			// Uses frames.length, which equals frameCount after construction.
			if ( stage < frames.length ) 
				return true;
			return false;
		}
		
		public Object next() {
			return frames[stage++];
		}
		
		@Override public void remove(){}
	}
}
