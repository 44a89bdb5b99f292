/*
 * Describes a display board's width, height, frame delay and colour depth, as packet type 3 on the
 * display-driver link. The stream constructor reads these fields in the same order that
 * writePacket writes them after the type byte: three unsigned 16-bit values, then two unsigned
 * bytes, nine bytes in all including the type.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CapabilitiesPacket extends DisplayDriverPacket {
	public static final int PACKET_TYPE=3;
	
	public final int 
		boardWidth,
		boardHeight,
		frameDelay,
		bitsPerPixel,
		bitsPerColor;

	/**
	 * The type byte has already been consumed by the reader's dispatch; readUnsignedShort yields
	 * 0..65535 and readUnsignedByte yields 0..255.
	 */
	public CapabilitiesPacket (DataInputStream in) throws IOException {
		boardWidth=in.readUnsignedShort();
		boardHeight=in.readUnsignedShort();
		frameDelay=in.readUnsignedShort();
		bitsPerPixel=in.readUnsignedByte();
		bitsPerColor=in.readUnsignedByte();
	}

	public CapabilitiesPacket(int width, int height, int frameDelay,int bitsPerPixel, int bitsPerColor) {
		this.boardWidth=width;
		this.boardHeight=height;
		this.frameDelay=frameDelay;
		this.bitsPerPixel=bitsPerPixel;
		this.bitsPerColor=bitsPerColor;
	}

	public void write(DataOutputStream out,int version) throws IOException {
		writePacket(out,version,boardWidth,boardHeight,frameDelay,bitsPerPixel,bitsPerColor);
	}

	/**
	 * The layout is the same for every protocol version. writeShort keeps only the low 16 bits and
	 * writeByte only the low 8, so a width of 70000 goes out and reads back as 4464, and a
	 * bitsPerPixel of 256 reads back as 0.
	 */
	static public void writePacket(DataOutputStream out,int version,int boardWidth,int boardHeight,int frameDelay,int bitsPerPixel,int bitsPerColor) throws IOException { 
		out.writeByte(PACKET_TYPE);
		out.writeShort(boardWidth);
		out.writeShort(boardHeight);
		out.writeShort(frameDelay);
		out.writeByte(bitsPerPixel);
		out.writeByte(bitsPerColor);
	}
	
	public int packetType() { return PACKET_TYPE; }
	
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.capabilitiesPacket(this);
	}

	public String toString() {
		return "{"+boardWidth+", "+boardHeight+", "+frameDelay+", "+bitsPerPixel+", "+bitsPerColor+"}";
	}
	
	/**
	 * Two packets are equal only when all five fields match.
	 */
	public boolean equals(Object obj) {
		if(!(obj instanceof CapabilitiesPacket)) return false;
		CapabilitiesPacket other = (CapabilitiesPacket)obj;
		return boardWidth==other.boardWidth && boardHeight==other.boardHeight && frameDelay==other.frameDelay &&
			bitsPerPixel==other.bitsPerPixel && bitsPerColor==other.bitsPerColor;
	}

}
