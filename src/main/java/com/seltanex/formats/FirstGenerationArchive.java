package com.seltanex.formats;

import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.render.SpecialEffects;

public class FirstGenerationArchive
{

	public static SequenceBuffer convert(byte [] archive)
	{
		// First we need to figure out how many messages are in the archive so we can
		// parse it correctly.
		
		int index = 0;
		// The archive holds count 240-byte images then a 70-byte trailer; e.g. 550 bytes gives
		// (550-70)/240 = 2 images.
		int count = (archive.length - 70) / 240;
		
		if(count == 0)
			throw new IllegalArgumentException("The archive is not big enough to contain any messages.");
		
		
		StringBuffer title = new StringBuffer(40);
		// Only 8 slots, so an archive with more than 8 images throws here.
		int[] times = new int[8];
	
		// Times start after the images; the loop adds 2 before each read, so the first time is at
		// 240*count+3.
		index = 240 * count + 1; // 240  == size of an uncompressed image.  
		
		
		
		for(int i = 0; i < count; i++)
		{
			index+= 2; // advance to the next 16-bit time value
			// Little-endian 16-bit value in tenths of a second; e.g. bytes 0x14,0x00 give 20*100 =
			// 2000 ms.
			times[i] = (((int)archive[index] & 0xff) | (((int)archive[index+1] & 0xff)<<8)) * 100; // multiply by 100 for our milliseconds
		}
		
		index = 240 * count + 34; // SKIP to start name 
		
		char c;
		// Bounded by the array length too, so a missing terminator ends the title at the end of
		// the archive.
		while(index < archive.length && (c = (char)archive[index++]) != '\0') // short archive name, null-byte terminated 
		{
			title.append(c);
		}
		
		SequenceBuffer buffer = new SequenceBuffer(title.toString());
		
		byte [] data = new byte[240];
		
		for(int i = 0; i < count; i++)
		{
			System.arraycopy(archive, i*240, data, 0, 240);
			
			int[][] pixels = SpecialEffects.decodeWaghFormat(data);

			PictureElement[][] px = GrayscalePictureElement.getMonochromePixels(pixels);
			
			buffer.addStage(new Message(new Image(px, 1, 1, new TextAreaBlock[0]),"", times[i]), times[i], 0);
		}
		
		return buffer;
	}

}
