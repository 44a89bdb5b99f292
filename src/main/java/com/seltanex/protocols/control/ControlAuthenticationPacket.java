/*
 * Carries a username and a password as two modified-UTF strings after type byte 1.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlAuthenticationPacket extends ControlPacket
{
    private static final int PACKET_ID = 1;

    public String username;
    public String password;
    
    public ControlAuthenticationPacket(String user, String pass)
    {
        username = user;
        password = pass;        
    }

    /**
     * Reads only the two strings, because ControlProtocol.readPacket has already consumed the type
     * byte.
     */
    public ControlAuthenticationPacket(DataInput in) throws IOException
    {
        username = in.readUTF();
        password = in.readUTF();
    }

    
    @Override
    public void runHandler(ControlPacketHandler packetHandler)
    {
        packetHandler.authenticationPacket(this);
    }
    
    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        writePacket(out, version, username, password);
    }
    
    /**
     * Static so that ControlProtocol.authenticate can send without building a packet object.
     */
    public static void writePacket(DataOutputStream out, int version, String username, String password) throws IOException
    {
        out.writeByte(PACKET_ID);
        out.writeUTF(username);
        out.writeUTF(password);
    }
}
