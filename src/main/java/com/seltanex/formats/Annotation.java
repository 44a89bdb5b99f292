/*
 * Holds a numbered annotation with an optional byte payload and converts it to and from a stream
 * record: one type byte, an unsigned 16-bit length, then the payload. Reading picks a subclass by
 * the type byte, and activate and deactivate are no-op hooks for subclasses to override.
 */
package com.seltanex.formats;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.mongodb.morphia.annotations.Embedded;

/**
 * Represents an arbitrary annotation on a sequence buffer.
 * 
 */
@Embedded
public class Annotation {
	
	public static final Annotation[] NULL_ARRAY = {};

	public int type;
	
	private byte[] data;
	
	/**
	 * Morphia constructor
	 */
	public Annotation() {
		super();
	}
	
	public Annotation(int type) {
		this.type = type;
		data = null;
	}
	
	public Annotation(int type, byte[] data) {
		this.type = type;
		this.data = data;
	}
	
	/**
	 * Writes the annotation.
	 */
	public void write(DataOutput out) throws IOException {
		// Only the low 8 bits of type are written; e.g. type 5 with data {1, 2} gives bytes 05 00
		// 02 01 02, and null data gives 05 00 00.
		out.writeByte(type);
		
		if (data == null) {
			out.writeShort(0);
		} else {
			out.writeShort(data.length);
			out.write(data);
		}
	}
	
	public void activate() {
	}
	
	public void deactivate() {
	}

	public Annotation copy() {
		return new Annotation(type, data == null ? null : data.clone());
	}

	public static Annotation read(DataInput in) throws IOException {
		int type = in.readUnsignedByte();
		switch (type) {
		case FlashingBeaconsAnnotation.TYPE:
			return new FlashingBeaconsAnnotation(in);
			
		case 1:
			return new PageFlashAnnotation(in);
			
		default:
			// Reads past the length-prefixed payload so the stream is positioned at the next
			// record.
			final int size = in.readUnsignedShort();
			if (size > 0) {
				byte[] data = new byte[size];
				in.readFully(data);
			}
			return new Annotation(type);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Annotation) {
			Annotation other = (Annotation) obj;
			return type == other.type && (data == other.data || (data != null && other.data != null && Arrays.equals(data, other.data)));
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		if (data == null) {
			return type;

		} else {
			int code = type;
			for (byte b : data) {
				// Bytes are sign-extended before mixing; e.g. type 1 with data {3} gives 1 ^ (256
				// ^ 0 ^ 3) = 258.
				code ^= (code << 8) ^ (code >>> 8) ^ b;
			}
			return code;
		}
	}

	
}
