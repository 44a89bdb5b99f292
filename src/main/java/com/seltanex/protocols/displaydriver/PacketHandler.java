/*
 * Receives decoded display-driver packets through one callback per packet kind. Each packet shown
 * here has a runHandler that calls the matching method with itself, so a subclass overrides only
 * the kinds it needs. The empty default bodies silently drop every other kind.
 */
package com.seltanex.protocols.displaydriver;

public abstract class PacketHandler
{

	public void setProtocolHandler(DisplayDriverProtocol protocol)
	{
	}
	
	public void sequencePacket(SequencePacket packet)
	{
	}

	public void sequenceQueryPacket(SequenceQueryPacket packet)
	{
	}

	public void capabilitiesQueryPacket(CapabilitiesQueryPacket packet_in)
	{
	}

	public void capabilitiesPacket(CapabilitiesPacket packet_in)
	{
	}

	public void displayIntensityPacket(DisplayIntensityPacket packet_in)
	{
	}

	public void displayIntensityQueryPacket(DisplayIntensityQueryPacket packet_in)
	{
	}

	public void signShutdownPacket(SignShutdownPacket packet)
	{
	}

	public void signStatusPacket(SignStatusPacket packet)
	{
	}

	public void everythingWorkingPerfectlyPacket(EverythingWorkingPerfectlyPacket packet)
	{
	}

	public void setTestModePacket(SetTestModePacket packet) {
	}

	public void testModulePacket(TestModulePacket packet) {		
	}
	public void pixelFailureReportRequestPacket(PixelFailureReportRequestPacket packet) {
	}

	public void pixelFailureReportPacket(PixelFailureReportPacket packet) {
	}
	
	/**
	 * Carries no packet. Like every other callback here, its default body does nothing until a
	 * subclass overrides it.
	 */
	public void displayDriverConnectionClosed() {}

}
