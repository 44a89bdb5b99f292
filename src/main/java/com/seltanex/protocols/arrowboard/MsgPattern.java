package com.seltanex.protocols.arrowboard;

public class MsgPattern extends ArrowBoardPacket {
	
	/**
	 * Wire type byte 0; readPacket switches on this value to choose the class Gson builds from the
	 * JSON.
	 */
	public static final int ID = 0;

	@Override public int getID() { return ID; }
	
	/**
	 * The pattern value to set the arrow board to. Or just returned.
	 */
	public int pattern;
	
	
	/**
	 * When true, the pattern will not actually be set. Only the current pattern is returned.
	 */
	public boolean query;

	/**
	 * Double dispatch: each subclass selects its own handler method, so the caller needs no type
	 * checks.
	 */
	@Override public void invoke(ArrowBoardPacketHandler h) {
		h.pattern(this);
	}

	@Override
	public String toString() {
		return "{MsgPattern query:" + query + ", pattern:" + pattern + "}";
	}
	
	
}
