/*
 * Links two display-driver endpoints inside one process without any stream. Each overridden send
 * builds the packet object and passes it straight to the sibling's dispatchPacket, so the
 * sibling's listeners and log run on the sender's thread. Nothing is serialised, no lock is taken,
 * and no version negotiation happens. One end is created with the boolean constructor, then the
 * other is created with the first passed in, which links both directions.
 */
package com.seltanex.protocols.displaydriver;

import com.seltanex.formats.Sequence;

import java.io.IOException;

public class LocalDisplayDriverProtocol extends DisplayDriverProtocol {
	/**
	 * Must be set before any send, since each override calls through it.
	 */
	public LocalDisplayDriverProtocol sibling;
	/**
	 * Only stored here; none of the code below reads it.
	 */
	public boolean isClient;

	public LocalDisplayDriverProtocol(LocalDisplayDriverProtocol sibling, boolean client) {
		super();
		this.sibling=sibling;
		// Writes the back-link into the given protocol, replacing any sibling it had, so a null
		// argument throws NullPointerException.
		sibling.sibling=this;
		isClient=client;
	}

	public LocalDisplayDriverProtocol(boolean client) {
		super();
		sibling=null;
		isClient=client;
	}

	/**
	 * Do not start a LocalDisplayDriverProtocol; packets are handed
	 * directly to its sibling.
	 */
	@Override
	public void start() {
		System.out.println("Hey! LocalDisplayDriverProtocol.start() is not supposed to be run!");
		Thread.dumpStack();
	}

	/**
	 * Do not run a LocalDisplayDriverProtocol; packets are handed
	 * directly to its sibling.
	 */
	@Override
	public void run(){
		return;
	}

	@Override
	public void sendDisplayIntensity(int intensity) throws IOException {
		// Packets reach the sibling as objects, so the range limits of the wire format do not
		// apply; an intensity of 300 arrives as 300.
		sibling.dispatchPacket(new DisplayIntensityPacket(intensity));
	}

	@Override
	public void queryDisplayIntensity() throws IOException {
		sibling.dispatchPacket(new DisplayIntensityQueryPacket());
	}

	@Override
	public void sendSequence(Sequence sequence) throws IOException {
		if(sequence==null) throw new IllegalArgumentException("It is illegal to call sendSequence() with a null sequence");
		// The packet is built straight from the sequence, which is why null is rejected first.
		sibling.dispatchPacket(new SequencePacket(sequence));
	}

	@Override
	public void querySequence() throws IOException {
		sibling.dispatchPacket(new SequenceQueryPacket());
	}

	@Override
	public void queryCapabilities() throws IOException {
		sibling.dispatchPacket(new CapabilitiesQueryPacket());
	}

	@Override
	public void sendCapabilities(int width,int height,int frameDelay,int bpp,int bpc) throws IOException {
		// The values keep their full int range because they are never written to a stream.
		sibling.dispatchPacket(new CapabilitiesPacket(width,height,frameDelay,bpp,bpc));
	}

	@Override
	public void everythingWorkingPerfectly() throws IOException {
		sibling.dispatchPacket(new EverythingWorkingPerfectlyPacket());
	}
	@Override
	public void sendSignStatus(int status) throws IOException {
		sibling.dispatchPacket(new SignStatusPacket(status));
	}
	@Override
	public void setTestMode(boolean on) throws IOException {
		sibling.dispatchPacket(new SetTestModePacket(on));
	}
	@Override
	public void testModule(int row, int column, int pattern) throws IOException {
		sibling.dispatchPacket(new TestModulePacket(row,column,pattern));
	}
	@Override
	public void requestPixelFailureReport(boolean initiateTest) {
		// Declares no IOException, since nothing here performs I/O.
		sibling.dispatchPacket(new PixelFailureReportRequestPacket(initiateTest));
	}
	@Override
	public void sendPixelFailureReport(boolean initiatedTest,PixelFailureReportPacket.Report[] reports,PixelFailureReportPacket.Rectangle[] rectangles) {
		// The arrays are passed straight to the packet constructor.
		sibling.dispatchPacket(new PixelFailureReportPacket(initiatedTest,reports,rectangles));
	}
	@Override
	public String toString() {
		return "LocalDisplayDriverProtocol";
	}
}
