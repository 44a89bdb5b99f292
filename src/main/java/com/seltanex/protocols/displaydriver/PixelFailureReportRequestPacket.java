/*
 * Requests a pixel failure report, carrying one flag byte after the type byte that says whether a
 * test should be initiated. runHandler hands the packet to the handler's
 * pixelFailureReportRequestPacket callback.
 */
package com.seltanex.protocols.displaydriver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PixelFailureReportRequestPacket extends DisplayDriverPacket
{
	public static final int PACKET_TYPE = 11;

	
	public final boolean initiateTest;

	private boolean initiatedTest;
	
	public PixelFailureReportRequestPacket(DataInputStream in) throws IOException {
		// Only a byte of exactly 1 sets the flag. Zero and every other value, including negatives
		// from the signed read, leave it false.
		int test = in.readByte();
		initiateTest = test == 1;
	}

	public PixelFailureReportRequestPacket(boolean initiateTest) {
		this.initiateTest = initiateTest;
	}	

	@Override
	public void write(DataOutputStream out, int version) throws IOException {
		PixelFailureReportRequestPacket.writePacket(out, version, initiateTest);
	}

	/**
	 * Writes the type byte, then 1 or 0; version does not change the layout.
	 */
	public static void writePacket(DataOutputStream out, int version, boolean initiateTest) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeByte(initiateTest ? 1 : 0);
	}

	@Override
	public int packetType() {
		return PACKET_TYPE;
	}

	@Override
	public void runHandler(PacketHandler packetHandler) {
		packetHandler.pixelFailureReportRequestPacket(this);
	}
	
	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof PixelFailureReportRequestPacket))
			return false;
		PixelFailureReportRequestPacket o = (PixelFailureReportRequestPacket) o1;
		return o.initiateTest == initiateTest;
	}
	
	@Override
	public String toString() {
		return "{PixelFailureReportRequestPacket, initiateTest: " + initiateTest + "}";
	}
}
