/*
 * Empty callbacks, one per arrow-board message type; subclasses override the ones they need.
 */
package com.seltanex.protocols.arrowboard;

public class ArrowBoardPacketHandler {
	
	public void pattern(MsgPattern msg) {
	}
	
	public void intensityControl(MsgIntensityControl msg) {
	}
	
	public void error(MsgArrowBoardError msgError) {
	}

}
