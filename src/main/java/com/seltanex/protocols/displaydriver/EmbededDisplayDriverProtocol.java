/*
 * Runs the display-driver protocol as one channel inside a SecureProtocol connection, with no
 * thread or streams of its own. The parent's reading side supplies the input stream and protocol
 * version through setInput. Each send writes one packet on the parent's output stream between
 * startPacket and finishPacket, tagged with this channel's identifier, while holding the parent's
 * sendLock, so packets from different channels do not interleave. Unlike the base class, these
 * sends do not wait for version negotiation; they use whatever version setInput last stored.
 */
package com.seltanex.protocols.displaydriver;

import com.seltanex.formats.Sequence;
import com.seltanex.protocols.secure.SecureProtocol;

import java.io.DataInputStream;
import java.io.IOException;

public class EmbededDisplayDriverProtocol extends DisplayDriverProtocol {
	
	
	/**
	 * The parent connection whose output stream and lock every send uses.
	 */
	final SecureProtocol protocol;
	/**
	 * Passed to startPacket and finishPacket to mark which channel each packet belongs to.
	 */
	final int identifier;
	
	/**
	 * Uses the protected no-argument base constructor, so protocolVersion stays -1 until setInput
	 * is called.
	 */
	public EmbededDisplayDriverProtocol(SecureProtocol sp,int ident) {
		protocol=sp;
		identifier=ident;
	}

	/**
	 * Must be called before any packet is read or sent: it sets the stream readPacket reads from
	 * and the version that sends write with, and it marks the protocol authenticated without any
	 * exchange of its own.
	 */
	public void setInput(DataInputStream in,int version) {
		this.in=in;
		this.protocolVersion=version;
		authenticated=true;
	}

	public int getProtocolVersion() {
		return this.protocolVersion;
	}

	/**
	 * Do not start an EmbededDisplayDriverProtocol, as its parent will be running
	 * the thread needed for it to function.
	 */
	@Override
	public void start() {
		// Reports a stray call by printing a message and a stack trace instead of throwing, so the
		// caller carries on.
		System.out.println("Hey! EmbededDisplayDriverProtocol.start() is not supposed to be run!");
		Thread.dumpStack();
	}

	/**
	 * Do not run an EmbededDisplayDriverProtocol, as its parent will be running
	 * the thread needed for it to function.
	 */
	@Override
	public void run(){
		// Returns at once, because reading happens on the parent's thread.
		return;
	}

	@Override
	public void send(DisplayDriverPacket p) throws IOException {
		// Locks the parent's sendLock, not the inherited one, because the bytes go onto the
		// parent's shared stream between the framing calls.
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			p.write(protocol.out, this.protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendDisplayIntensity(int intensity) throws IOException {
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			// Only the packet bytes are written here; the framing around them comes from
			// startPacket and finishPacket.
			DisplayIntensityPacket.writePacket(protocol.out,protocolVersion,intensity);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void queryDisplayIntensity() throws IOException {
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			(new DisplayIntensityQueryPacket()).write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendSequence(Sequence sequence) throws IOException {
		// Null is rejected before the parent's lock is taken.
		if(sequence==null) throw new IllegalArgumentException("It is illegal to call sendSequence() with a null sequence");
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			SequencePacket.writePacket(protocol.out,protocolVersion,sequence);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void querySequence() throws IOException {
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			(new SequenceQueryPacket()).write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void queryCapabilities() throws IOException {
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			(new CapabilitiesQueryPacket()).write(protocol.out, protocolVersion);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void sendCapabilities(int width,int height,int frameDelay,int bpp,int bpc) throws IOException {
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			// The same field order as the base class, written inside this channel's frame.
			CapabilitiesPacket.writePacket(protocol.out,protocolVersion,width,height,frameDelay,bpp,bpc);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void everythingWorkingPerfectly() throws IOException {
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			EverythingWorkingPerfectlyPacket.writePacket(protocol.out,protocolVersion);
			protocol.finishPacket(identifier);
		}
	}
	@Override
	public void sendSignStatus(int status) throws IOException {
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			SignStatusPacket.writePacket(protocol.out,protocolVersion,status);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void setTestMode(boolean on) throws IOException {

		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			// Like every send here, it runs without waiting for version negotiation.
			SetTestModePacket.writePacket(protocol.out,protocolVersion,on);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void testModule(int row, int column, int pattern) throws IOException {
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			TestModulePacket.writePacket(protocol.out,protocolVersion,row,column,pattern);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public void requestPixelFailureReport(boolean initiateTest) throws IOException {
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			PixelFailureReportRequestPacket.writePacket(protocol.out,protocolVersion,initiateTest);
			protocol.finishPacket(identifier);
		}
	}
	@Override
	public void sendPixelFailureReport(boolean initiatedTest,PixelFailureReportPacket.Report[] reports,PixelFailureReportPacket.Rectangle[] rectangles) throws IOException {
		synchronized(protocol.sendLock) {
			protocol.startPacket(identifier);
			// The arrays go unchanged to the packet's static writer.
			PixelFailureReportPacket.writePacket(protocol.out,protocolVersion,initiatedTest,reports,rectangles);
			protocol.finishPacket(identifier);
		}
	}

	@Override
	public String toString() {
		// Reports the same name as the base protocol.
		return "DisplayDriverProtocol";
	}
}
