/*
 * Base for packets that serialize themselves through write and dispatch themselves to a handler
 * through runHandler.
 */
package com.seltanex.protocols.librarian;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class LibrarianPacket {

	public abstract void runHandler(LibrarianPacketHandler packetHandler);

	public abstract void write(DataOutputStream out, int version) throws IOException;

}
