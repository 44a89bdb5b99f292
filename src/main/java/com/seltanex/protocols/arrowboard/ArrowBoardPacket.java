/*
 * Each arrow-board message supplies its wire ID and calls its handler callback.
 */
package com.seltanex.protocols.arrowboard;

public abstract class ArrowBoardPacket {
	public abstract int getID();
	public abstract void invoke(ArrowBoardPacketHandler h);
}
