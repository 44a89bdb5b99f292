/*
 * Each packet type routes itself to its matching handler method through runHandler and writes its
 * own type byte and fields through write.
 */
package com.seltanex.protocols.control;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class ControlPacket
{
    public abstract void runHandler(ControlPacketHandler handler);
    
    public abstract void write(DataOutputStream out, int version) throws IOException;
    
    
}
