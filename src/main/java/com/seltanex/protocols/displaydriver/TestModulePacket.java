/*
 * Asks for a test pattern on one module, addressed by row and column, as three unsigned bytes
 * after the type byte. The fields are package-visible and mutable through setters. The no-argument
 * constructor leaves row, column and pattern at 0, and whatever values are set later go out on the
 * next write.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TestModulePacket extends DisplayDriverPacket
{

	public static final int PACKET_TYPE = 10;

	int row;
	int column;
	int pattern;
	
	public TestModulePacket(DataInputStream in) throws IOException {
		byte [] data = new byte [3];
		// The read order is row, column, pattern, matching writePacket, and each value is 0 to
		// 255.
		row = in.readUnsignedByte();
		column = in.readUnsignedByte();
		pattern = in.readUnsignedByte();
	}
	
	public TestModulePacket(int row, int column, int pattern) {
		this.row = row;
		this.column = column;
		this.pattern = pattern;
	}
	
	public TestModulePacket() {
	}
	
	public int getRow() {
		return row;
	}
	
	public void setRow(int row) {
		this.row = row;
	}
	
	public int getColumn() {
		return column;
	}
	
	public void setColumn(int column) {
		this.column = column;
	}
	
	public int getPattern() {
		return pattern;
	}
	
	public void setPattern(int pattern) {
		this.pattern = pattern;
	}

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		TestModulePacket.writePacket(out, version, row, column, pattern);
	}

	/**
	 * writeByte keeps only the low 8 bits, so values above 255 wrap: a row of 260 is sent as 4.
	 */
	public static void writePacket(DataOutputStream out, int version, int row, int column, int pattern) throws IOException
	{
		out.writeByte(PACKET_TYPE);
		out.writeByte(row);
		out.writeByte(column);
		out.writeByte(pattern);
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.testModulePacket(this);		
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof TestModulePacket))
			return false;
		TestModulePacket o = (TestModulePacket) o1;
		// All three fields must match; the pattern counts as much as the address.
		return o.column == column && o.row == row && o.pattern == pattern;
	}
	
	@Override
	public String toString() {
		return "{ row " + row + " column " + column + " pattern " + pattern + "}";		
	}
	
}
