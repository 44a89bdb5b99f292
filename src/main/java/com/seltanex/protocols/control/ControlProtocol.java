/*
 * Reads control packets from an input stream and sends them on a secure channel. readPacket reads
 * one type byte, builds the matching packet class from the rest of the stream, and dispatchPacket
 * hands it to each registered handler in order. Each send helper holds protocol.sendLock while it
 * calls startPacket, writes the packet and calls finishPacket, so packets from different threads
 * cannot interleave. setInput must be called before readPacket, and handlers must be added before
 * packets arrive or those packets reach no one.
 */
package com.seltanex.protocols.control;

import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.security.AuthCredential;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ControlProtocol implements SecureProtocol.Channel
{
    /**
     * Passed to every packet writer; readPacket's switch has only a default branch, so every
     * version is decoded the same way.
     */
    private int protocolVersion;
    
    final SecureProtocol protocol;
    /**
     * Passed to startPacket and finishPacket to mark which channel each packet belongs to.
     */
    final int identifier;

    /**
     * Guarded by its own monitor during add, remove and dispatch, so the list is not changed while
     * a packet is being delivered.
     */
    protected ArrayList<ControlPacketHandler> listeners = new ArrayList<ControlPacketHandler>();
    
    protected DataInputStream in;
    
    public ControlProtocol(SecureProtocol sp, int ident)
    {
        protocol = sp;
        identifier = ident;
    }
    
    /**
     * Set the input stream for the protocol to read packets from, along with the
     * version of the protocol specification in use.
     */
    public void setInput(DataInputStream in, int version)
    {
        this.in = in;
        protocolVersion = version;
    }
    
    public int getProtocolVersion()
    {
        return protocolVersion;
    }
    
    /**
     * The list allows duplicates, so a handler added twice receives each packet twice, and
     * removeListener removes only one copy.
     */
    public synchronized void addListener(ControlPacketHandler handler)
    {
        synchronized (listeners)
        {
            listeners.add(handler);
            handler.setProtocolHandler(this);
        }
    }
    
    public synchronized void removeListener(ControlPacketHandler handler)
    {
        synchronized (listeners)
        {
            listeners.remove(handler);
        }
    }
    
    /**
     * Blocks until a whole packet is read. End of stream or a short read surfaces as an
     * IOException, and an unknown type byte throws after that byte has been consumed.
     */
    public void readPacket() throws IOException
    {
        switch (protocolVersion)
        {
            default:
                int id = in.readUnsignedByte();

                switch (id)
                {
                case 0:
                    dispatchPacket(new ControlSwitchUserPacket(in));
                    break;
                    
                case 1:
                    dispatchPacket(new ControlAuthenticationPacket(in));
                    break;

                case 2:
                    dispatchPacket(new ControlResultPacket(in));
                    break;
                    
                case 3:
                    dispatchPacket(new ControlCreateUserPacket(in));
                    break;
                    
                case 4:
                    dispatchPacket(new ControlDestroyUserPacket(in));
                    break;
                    
                case 5:
                    dispatchPacket(new ControlListUserPacket(in));
                    break;
                    
                case 6:
                    dispatchPacket(new ControlUserListPacket(in));
                    break;
                    
                case 7:
                    dispatchPacket(new ControlLoggingTagPacket(in));
                    break;

                case 8:
                    dispatchPacket(new ControlUserRoleQueryPacket(in));
                    break;

                case 9:
                    dispatchPacket(new ControlUserRolePacket(in));
                    break;

                default:
                    throw new IOException("Unrecognized Packet Type ("+id+")");
                }
                             
            break;
        }
                
    }
    
    /**
     * Calls each listener in the order it was added while holding the listeners lock, so add and
     * remove calls from other threads wait until dispatch finishes.
     */
    public void dispatchPacket (ControlPacket packet)
    {
        synchronized (listeners)
        {
            for (ControlPacketHandler l : listeners)
            {
                try
                {
                    packet.runHandler(l);
                }
                catch (Exception ex)
                {
                    // Each failure is printed and delivery goes on to the next listener.
                    ex.printStackTrace();
                }                
            }
        }
    }

    
    
    
    
    /*
     * Packet Helper Functions
     */
    
    
    
    
    
    public void switchUser(String user) throws IOException
    {
        // Holding sendLock across all three steps keeps them together as one packet on the shared
        // output.
        synchronized (protocol.sendLock)
        {
            protocol.startPacket(identifier);
            ControlSwitchUserPacket.writePacket(protocol.out, protocolVersion, user);            
            protocol.finishPacket(identifier);
        }
    }
    
    public void authenticate(String user, String password) throws IOException
    {
        synchronized (protocol.sendLock)
        {
            protocol.startPacket(identifier);
            ControlAuthenticationPacket.writePacket(protocol.out, protocolVersion, user, password);
            protocol.finishPacket(identifier);
        }
    }
    
    /**
     * Codes sent in a result packet as one byte.
     */
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
    public static final int ERROR = 2;
    
    public void sendResults(int result) throws IOException
    {
        synchronized (protocol.sendLock)
        {
            protocol.startPacket(identifier);
            ControlResultPacket.writePacket(protocol.out, protocolVersion, result);
            protocol.finishPacket(identifier);
        }
    }

    /**
     * Sends a type-3 packet, which peers receive through createUserPacket.
     */
    public void updateUser(String user, String password, String[] roles, String[] annotationNames, String[] annotations) throws IOException
    {
        synchronized (protocol.sendLock)
        {
            protocol.startPacket(identifier);
            ControlCreateUserPacket.writePacket(protocol.out, protocolVersion, user, password, roles, annotationNames, annotations);
            protocol.finishPacket(identifier);
        }
    }

    public void destroyUser(String user) throws IOException
    {
        synchronized (protocol.sendLock)
        {
            protocol.startPacket(identifier);
            ControlDestroyUserPacket.writePacket(protocol.out, protocolVersion, user);
            protocol.finishPacket(identifier);
        }
    }
    
    public void requestUserList() throws IOException
    {
        synchronized (protocol.sendLock)
        {
            protocol.startPacket(identifier);
            ControlListUserPacket.writePacket(protocol.out, protocolVersion);
            protocol.finishPacket(identifier);
        }
    }

    /**
     * Passwords are not part of the list layout; see ControlUserListPacket for the format.
     */
    public void sendUserList(AuthCredential.Pass[] p) throws IOException
    {
        synchronized (protocol.sendLock)
        {
            protocol.startPacket(identifier);
            ControlUserListPacket.writePacket(protocol.out, protocolVersion, p);
            protocol.finishPacket(identifier);
        }
    }

    public void setLoggingTag(String tag) throws IOException
    {
        synchronized (protocol.sendLock)
        {
            protocol.startPacket(identifier);
            ControlLoggingTagPacket.writePacket(protocol.out, protocolVersion, tag);
            protocol.finishPacket(identifier);
        }
    }
    
    public void queryRole(String user) throws IOException
    {
        synchronized (protocol.sendLock)
        {
            protocol.startPacket(identifier);
            ControlUserRoleQueryPacket.writePacket(protocol.out, protocolVersion, user);
            protocol.finishPacket(identifier);
        }
    }

    public void sendRoles(String user, String[] roles) throws IOException
    {
        synchronized (protocol.sendLock)
        {
            protocol.startPacket(identifier);
            ControlUserRolePacket.writePacket(protocol.out, protocolVersion, user, roles);
            protocol.finishPacket(identifier);
        }
    }
}
