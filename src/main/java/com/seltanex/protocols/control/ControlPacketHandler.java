/*
 * Receives decoded control packets through one method per packet type. Each method does nothing by
 * default, so subclasses override only the types they care about.
 */
package com.seltanex.protocols.control;

public abstract class ControlPacketHandler
{
    /**
     * Set by ControlProtocol.addListener so that a handler can send replies on the same channel.
     */
    protected ControlProtocol protocol;
    
    public void setProtocolHandler(ControlProtocol p)
    {
        protocol = p;
    }
    
    public void switchUserPacket(ControlSwitchUserPacket p){}
    public void authenticationPacket(ControlAuthenticationPacket p){}
    public void resultPacket(ControlResultPacket p){}
    public void createUserPacket(ControlCreateUserPacket p){}
    public void destroyUserPacket(ControlDestroyUserPacket p){}
    public void listUserPacket(ControlListUserPacket p){}
    public void userListPacket(ControlUserListPacket p){}
    public void loggingTagPacket(ControlLoggingTagPacket p){}
    public void userRoleQueryPacket(ControlUserRoleQueryPacket p){}
    public void userRolePacket(ControlUserRolePacket p){}
}
