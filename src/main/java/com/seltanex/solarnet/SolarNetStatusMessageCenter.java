/*
 * Holds one current status message for the server, stored in the status_messages collection.
 * Setting or clearing it saves the record, calls the collaborator's peer notification and sends it
 * to each local client connection. reloadCurrentStatus replaces it with the newest stored record.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.query.Query;

public class SolarNetStatusMessageCenter
{
    private static final String LOG_ID = "STATUS_MSG_CENTER";
    
    @Entity("status_messages")
    public static class StatusMessage
    {
        @Id public ObjectId id;
        public String message;
        public String tag;
        public long creationDate;
        /**
         * -1 means no expiry; getCurrentMessage treats any value of zero or less the same way.
         */
        public long expirationDate = -1;
        
        @Override
        public String toString()
        {
            return "{\"" + message + "\"}";
        }
    }
    
    static StatusMessage message;
    
    
    public static void intialize()
    {
        reloadCurrentStatus();
    }
    
    
    public static void setCurrentStatus(String status)
    {
        StatusMessage msg = new StatusMessage();
        msg.message = status;
        msg.creationDate = System.currentTimeMillis();
        msg.expirationDate = -1;
        
        SolarNetServer.getMorphiaDS().save(msg);
        
        message = msg;
        notifyEveryone();
    }
    
    private static void notifyEveryone()
    {
        SolarNetServer.solarnetCollaborator.notifyPeersOfstatusMessageChange();
        
        notifyLocalClients();
    }
    
    
    /**
     * Copies the connection list under its lock so sending runs without holding it. A failure for
     * one client is logged and the others still receive the message, which is sent as held, even
     * when expired or null.
     */
    private static void notifyLocalClients()
    {
        ArrayList<ClientCarrierConnection> clients;
        synchronized(SolarNetServer.clientConnections)
        {
            clients = new ArrayList<ClientCarrierConnection>(SolarNetServer.clientConnections);
        }
        
        for(ClientCarrierConnection client : clients)
        {
            try {
                client.sendStatusMessage(message);
            } catch (Exception ex) {
                Log.error(LOG_ID, ex);
            }
        }
    }
    
    /**
     * A current message must exist because it is dereferenced; setting its expiry to now, instead
     * of deleting it, keeps the record.
     */
    public static void clearCurrentStatus()
    {
        
        message.expirationDate = System.currentTimeMillis();
        SolarNetServer.getMorphiaDS().save(message);
            
        notifyEveryone();
    }
    
    public static StatusMessage getCurrentMessage()
    {
        // The message is returned while it has no expiry or its expiry has not passed; for
        // example, right after clearCurrentStatus it is still returned within the same
        // millisecond.
        if(message != null && (message.expirationDate <= 0 || message.expirationDate >= System.currentTimeMillis()))
            return message;
        
        else
            return null;
    }
    
    public static void reloadCurrentStatus()
    {
        // Takes the newest record by creationDate, read from the primary; message becomes null
        // when none is stored.
        Query<StatusMessage> query = SolarNetServer.getMorphiaDS().find(StatusMessage.class);
        query.queryPrimaryOnly();
        query.order("-creationDate");
        message = query.get();
        notifyLocalClients();
        System.out.println("message == " + message);
    }
}
