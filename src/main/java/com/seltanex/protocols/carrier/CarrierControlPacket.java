package com.seltanex.protocols.carrier;

/**
 * Base of carrier control messages; the blob hooks let a message carry raw bytes beside its normal
 * fields.
 */
public abstract class CarrierControlPacket {
	public abstract int getID();
	public abstract void invoke(CarrierControlPacketHandler h);
	
	/**
	 * Only packets that need a binary blob should override this.
	 * @return true if this packet carries a binary blob.
	 */
	public boolean needBinaryBlob() { return false; }
	
	/**
	 * Only packets that have a binary blob should override this.
	 */
	public void readBinaryBlob(byte[] bytes) { }
	
	/**
	 * Only packets that have to send a binary blob across must override this.
	 */
	public byte[] getBinaryBlob() { return null; }
	
}
