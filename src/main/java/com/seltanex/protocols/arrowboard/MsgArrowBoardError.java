/*
 * Message with ID 2, carrying a pattern number and error text; it dispatches to the handler's
 * error callback.
 */
package com.seltanex.protocols.arrowboard;

public class MsgArrowBoardError extends ArrowBoardPacket {
	public static final int ID = 2;
	
	@Override public int getID() { return ID; }
	
	public int pattern;
	public String error;

	@Override public void invoke(ArrowBoardPacketHandler h) {
		h.error(this);
	}
}
