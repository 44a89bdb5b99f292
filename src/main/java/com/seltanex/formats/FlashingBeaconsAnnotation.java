/*
 * Marks a sequence as needing the flashing beacons and stores one pattern byte as an Annotation
 * record of type 0x00. activate and deactivate turn the "Flashing Beacons" setting on or off, but
 * only while "Flashing Beacons Control" is "auto", and they log any error instead of throwing it.
 */
package com.seltanex.formats;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.mongodb.morphia.annotations.Embedded;

/**
 * An annotation indicating that the flashing beacons should be turned on.
 */
@Embedded
public final
class FlashingBeaconsAnnotation
	extends Annotation
{
	public static final int TYPE = 0x00;
	
	/**
	 * A single 4-byte record buffer is shared by all instances; write locks it so concurrent
	 * writers do not interleave their bytes.
	 */
	private static final byte[] data = new byte[4];
	
	private
	final
	int pattern;

	public static final int PATTERN_DEFAULT = 0;
	
	private static final String LOG_ID = "FlashingBeaconsAnnotation";

	public FlashingBeaconsAnnotation()
	{
		super(TYPE);
		pattern = PATTERN_DEFAULT; 
	}
	
	public FlashingBeaconsAnnotation(int pattern)
	{
		super(TYPE);
		this.pattern = pattern;
	}

	public FlashingBeaconsAnnotation(DataInput in)
		throws IOException
	{
		super(TYPE);
		
		// Annotation.read has already consumed the type byte; this skips the length and reads one
		// pattern byte.
		in.readUnsignedShort(); // skip the data length
		
		pattern = in.readUnsignedByte();
	}
	
	@Override
	public
	void write(DataOutput out)
		throws IOException
	{
		synchronized (data)
		{
			data[0] = TYPE;
			data[1] = 0x00; // 16-bit data length...
			data[2] = 0x01;
			
			// Only the low 8 bits are kept and read back unsigned, so patterns 0 to 255
			// round-trip; 300 would come back as 44.
			data[3] = (byte) pattern;

			out.write(data);
		}
	}
	
	@Override
	public Annotation copy()
	{
		return new FlashingBeaconsAnnotation(pattern);
	}
	
	@Override
	public
	void activate()
	{
		try {
			if ("auto".equals(InformationDaemon.getConfiguration("Flashing Beacons Control"))) {
				InformationDaemon.setConfiguration("Flashing Beacons", "on");
			}
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	@Override
	public
	void deactivate()
	{
		try {
			if ("auto".equals(InformationDaemon.getConfiguration("Flashing Beacons Control"))) {
				InformationDaemon.setConfiguration("Flashing Beacons", "off");
			}
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FlashingBeaconsAnnotation)) {
			return false;
		}
		
		FlashingBeaconsAnnotation other = (FlashingBeaconsAnnotation) o;
		return pattern == other.pattern;
	}
	
	@Override
	public int hashCode() {
		// TYPE is 0, so this is pattern * 256; e.g. pattern 3 gives 768.
		return type ^ (pattern << 8);
	}
	
}
