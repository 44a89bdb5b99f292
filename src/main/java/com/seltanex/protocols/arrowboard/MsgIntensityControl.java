package com.seltanex.protocols.arrowboard;

public class MsgIntensityControl extends ArrowBoardPacket {
	/**
	 * Wire type byte; must differ from the other arrow board message IDs.
	 */
	public static final int ID = 1;

	@Override public int getID() { return ID; }
	
	public int intensity;
	
	/**
	 * When true, the intensity will not actually be set. Only the current intensity is returned.
	 */
	public boolean query;

	/**
	 * Routes to intensityControl so one handler class can serve every message type.
	 */
	@Override public void invoke(ArrowBoardPacketHandler h) {
		h.intensityControl(this);
	}
}
