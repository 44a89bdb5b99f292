/*
 * Carries a username in a request for that user's role; on the wire it is the id byte 8 followed
 * by the name as a length-prefixed modified UTF-8 string, and a received packet is passed to the
 * handler's role-query callback.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/** This is a request to get a user's role. */

public class ControlUserRoleQueryPacket extends ControlPacket {
	public static final int PACKET_ID = 8;

	public String username;

	public ControlUserRoleQueryPacket(String user) {
		username =user;
	}

	/**
	 * Reads only the name, so whoever calls this must already have consumed the id byte that
	 * writePacket emits first.
	 */
	public ControlUserRoleQueryPacket(DataInput in) throws IOException {
		username=in.readUTF();
	}

	public void runHandler(ControlPacketHandler packetHandler) {
		packetHandler.userRoleQueryPacket(this);
	}

	public void write(DataOutputStream out,int version) throws IOException {
		writePacket(out,version,username);
	}

	/**
	 * Static so a caller can send the request without building a packet object.
	 */
	static public void writePacket(DataOutputStream out,int version,String username) throws IOException {
		out.writeByte(PACKET_ID);
		out.writeUTF(username);
	}
	
}
