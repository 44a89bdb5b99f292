package com.seltanex.formats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.mongodb.morphia.annotations.Embedded;

/*
 * Page Flash Annotation
 * 
 * Describes a page flash: the text is shown and blanked with the given on- and off-times, which are
 * written to the stream divided by 10.  The order field (ON_FIRST or OFF_FIRST) tells whether the
 * text or the blank "page" is put up first.
 */


@Embedded
public final class PageFlashAnnotation extends Annotation
{
	public static final int TYPE = 1;
	
	public static final int ON_FIRST = 0; 
	public static final int OFF_FIRST = 1; 

	public int order;
	public int on_time;
	public int off_time;
	
	
	public PageFlashAnnotation() {
		super(TYPE);
	}
	
	public PageFlashAnnotation(int order, int on, int off)
	{
		super(TYPE);
		this.order = order;
		this.on_time = on;
		this.off_time = off;
	}
	
	
	/**
	 * The payload length is skipped because it is always 3 here. Times are stored in tens, so 125
	 * reads back as 1250.
	 */
	public PageFlashAnnotation(DataInput in) throws IOException
	{
		super(TYPE);
		// payload length
		in.readUnsignedShort();
		order = in.readUnsignedByte();
		on_time = in.readUnsignedByte() * 10;
		off_time = in.readUnsignedByte() * 10;
	}
	
	
	/**
	 * One static buffer is shared by all instances, so writes lock on it.
	 */
	private static final byte[] data = new byte[6];
	public void write(DataOutput out) throws IOException
	{
		synchronized(data) {
			data[0] = TYPE;
			// Bytes 1–2 hold the big-endian payload length, 3.
			data[1] = 0;
			data[2] = 3;
			data[3] = (byte)order;
			// Times lose their last digit and must stay at or below 2550 to fit a byte: 1255 is
			// written as 125 and reads back as 1250.
			data[4] = (byte)( on_time  / 10);
			data[5] = (byte)(off_time  / 10);
			
			out.write(data);
		}
	}
	

	public Annotation copy()
	{
		return new PageFlashAnnotation(order, on_time, off_time);
	}
	
	
	public void activate() {}
	public void deactivate() {}
	
	
	public boolean equals(Object o)
	{
		if(!(o instanceof PageFlashAnnotation))
			return false;
		PageFlashAnnotation a = (PageFlashAnnotation)o;
		return order == a.order && on_time == a.on_time && off_time == a.off_time;
	}
	
	public int hashCode()
	{
		return type ^ (order>>8) ^ on_time ^ (off_time>>16);
	}

}
