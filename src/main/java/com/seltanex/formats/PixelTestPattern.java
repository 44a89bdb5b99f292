/*
 * Builds a test sequence of count full-size frames. Each frame is black except for one vertical
 * white band of width w/count, and the band moves one position right per frame; a blank stage
 * follows the last frame.
 */
package com.seltanex.formats;

import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;

public class PixelTestPattern
{
    public static Sequence get(int width, int height)
	{
		SequenceBuffer buf = new SequenceBuffer("Pixel Test Pattern");
		
		PictureElement[][] px;
		int w = width;
		int h = height;
		
		int index;
		// Defaults to 8 bands. Each matching rule below overrides the earlier ones, so the last
		// match wins: for 96 by 48 the rules give 3, then 6, then 8.
		int count = 8;
		
		if(w==12)
			count = 2;
		
		if(w==56)
			count = 7;
		
		if(w % 32 == 0 && h % 24 == 0)
			count = w / 32;

		if(w % 24 == 0 && h % 32 == 0)
			count = w / 24;
			
		if(w % 16 == 0 && h % 12 == 0)
			count = w / 16;
			
		if(w % 12 == 0 && h % 16 == 0)
			count = w / 12;
			
		
		for(index = 0; index < count; index++)
		{
			px = new PictureElement[h][w];
			
			int start, stop;
			
			for(int i = 0; i < h; i++)
            {
				for(int j = 0; j < w; j++) {
					px[i][j] =  GrayscalePictureElement.BLACK;
				}
                
				// Integer division on index*w; for example, width 56 with 7 bands gives bands 8
				// columns wide.
				start = index * w/count;
	            stop = (index * w/count) + w/count;
                
	            for (int j = start; j < stop; j++) {
                    px[i][j] = GrayscalePictureElement.WHITE;
                }
	        }

	        buf.addStage(new Message(new Image(px, 1, 1, TextAreaBlock.NULL_ARRAY), "", 1000),1000,0);
		}
		
		
        buf.addStage(new Message(new StaticString("")), 200, 0);
		
		return buf;
	}
}
