/*
 * Carries a user record (name, password, roles and annotation name/value pairs) under type byte 3;
 * ControlProtocol.updateUser sends it and handlers receive it through createUserPacket. The reader
 * and writer share one layout: two strings, a one-byte role count and the roles, then a one-byte
 * annotation count followed by interleaved name and value strings.
 */
package com.seltanex.protocols.control;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class ControlCreateUserPacket extends ControlPacket
{
    public static final int PACKET_ID = 3;
    
    public String username;
    public String password;
    public String[] roles;
    public String[] annotationNames;
    public String[] annotations;
    
    public ControlCreateUserPacket(String username, String password, String[] roles, String[] annotationNames, String[] annotations)
    {
        this.username = username;
        this.password = password;
        this.roles = roles;
        this.annotationNames = annotationNames;
        this.annotations = annotations;
    }

    public ControlCreateUserPacket(DataInput in) throws IOException
    {
        username = in.readUTF();
        password = in.readUTF();
        
        // Read as an unsigned byte, so at most 255 roles, and zero gives an empty array.
        int count = in.readUnsignedByte();
        
        roles = new String[count];
        
        for (int i = 0; i < count; ++i)
        {
            roles[i] = in.readUTF();
        }
        
        count = in.readUnsignedByte();
        
        annotationNames = new String[count];
        // Both arrays have the same length and are paired by index.
        annotations = new String[count];
        
        for (int i = 0; i < count; ++i)
        {
            annotationNames[i] = in.readUTF();
            annotations[i] = in.readUTF();
        }
    }

    
    @Override
    public void runHandler(ControlPacketHandler packetHandler)
    {
        packetHandler.createUserPacket(this);
    }
    
    @Override
    public void write(DataOutputStream out, int version) throws IOException
    {
        writePacket(out, version, username, password, roles, annotationNames, annotations);
    }
    
    
    
    
    public static void writePacket(DataOutputStream out, int protocolVersion, String username, String password, String[] roles, String[] annotationNames, String[] annotations) throws IOException
    {
        out.writeByte(PACKET_ID);
        out.writeUTF(username);
        out.writeUTF(password);
        // The reader takes this as an unsigned byte, so roles must hold at most 255 entries for
        // the count and the strings that follow to stay in step.
        out.writeByte(roles.length);
        for( String role : roles )
            out.writeUTF(role);
        
        out.writeByte(annotationNames.length);
        // Uses annotationNames.length for both lists, so annotations must be at least as long;
        // each name is written right before its value, matching the reader's interleaved order.
        for ( int i = 0; i < annotationNames.length; ++i )
        {
            out.writeUTF(annotationNames[i]);
            out.writeUTF(annotations[i]);
        }
    }
}
