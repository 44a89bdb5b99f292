package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgSetNotifications;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;

/**
    Base class for all notification types. No sort of default notification type
    is included.
*/
@Entity("notifications")
public abstract class NotificationCondition {

    /**
        Type ID strings of the notification types.
    */
    //  These should all be mirrored as strings - see NOTIFICATION_IDS below.
    public static final String NOTIFICATION_ID_DISPLAY_ERROR = "Display Error";
    public static final String NOTIFICATION_ID_LED_FAILURE = "LED Failure";
    public static final String NOTIFICATION_ID_BAD_PHOTOCELL = "Failed Photocell";
    public static final String NOTIFICATION_ID_LOW_BATTERY_VOLTAGE = "Low Battery Voltage";
    public static final String NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME = "Short Projected Runtime";
    public static final String NOTIFICATION_ID_MESSAGE_CHANGED = "Message Changes";
    public static final String NOTIFICATION_ID_UNIT_MOVES = "Unit Moves";
    public static final String NOTIFICATION_ID_LOST_COMMUNICATION = "Lost Communication with Unit";
    public static final String NOTIFICATION_ID_NTCIP = "NTCIP Status Changes";

    public static final String MOBILE_NOTIFICATION_ID_DISPLAY_ERROR = "M Display Error";
    public static final String MOBILE_NOTIFICATION_ID_BAD_PHOTOCELL = "M Failed Photocell";
    public static final String MOBILE_NOTIFICATION_ID_LOW_BATTERY_VOLTAGE = "M Low Battery Voltage";
    public static final String MOBILE_NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME = "M Short Projected Runtime";
    public static final String MOBILE_NOTIFICATION_ID_MESSAGE_CHANGED = "M Message Changes";
    public static final String MOBILE_NOTIFICATION_ID_UNIT_MOVES = "M Unit Moves";
    public static final String MOBILE_NOTIFICATION_ID_LOST_COMMUNICATION = "M Lost Communication with Unit";
    public static final String MOBILE_NOTIFICATION_ID_REGAINED_COMMUNICATION = "M Regained Communication with Unit";
    public static final String MOBILE_NOTIFICATION_ID_POWER_INTERRUPTED = "M Power Interrupted";

    

    /**
     * These IDs are the persisted and exchanged notificationTypeID values, so renaming one orphans
     * stored conditions. New types must be added here and in getCondition.
     */
    public static final String[] NOTIFICATION_IDS = new String[]{
        NOTIFICATION_ID_DISPLAY_ERROR,
        NOTIFICATION_ID_LED_FAILURE,
        NOTIFICATION_ID_BAD_PHOTOCELL,
        NOTIFICATION_ID_LOW_BATTERY_VOLTAGE,
        NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME,
        NOTIFICATION_ID_MESSAGE_CHANGED,
        NOTIFICATION_ID_UNIT_MOVES,
        NOTIFICATION_ID_LOST_COMMUNICATION,
        NOTIFICATION_ID_NTCIP,
        MOBILE_NOTIFICATION_ID_DISPLAY_ERROR,
        MOBILE_NOTIFICATION_ID_BAD_PHOTOCELL,
        MOBILE_NOTIFICATION_ID_LOW_BATTERY_VOLTAGE,
        MOBILE_NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME,
        MOBILE_NOTIFICATION_ID_MESSAGE_CHANGED,
        MOBILE_NOTIFICATION_ID_UNIT_MOVES,
        MOBILE_NOTIFICATION_ID_LOST_COMMUNICATION,
        MOBILE_NOTIFICATION_ID_REGAINED_COMMUNICATION,
        MOBILE_NOTIFICATION_ID_POWER_INTERRUPTED
    };

    /**
     * sendMessage uses membership in this list to route a notice to the mobile notifier instead of
     * the user notifier.
     */
    public static final ArrayList<String> MOBILE_NOTIFICATION_IDS = new ArrayList<>();

    static {
        MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_DISPLAY_ERROR);
        MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_BAD_PHOTOCELL);
        MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_LOW_BATTERY_VOLTAGE);
        MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME);
        MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_MESSAGE_CHANGED);
        MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_UNIT_MOVES);
        MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_LOST_COMMUNICATION);
        MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_REGAINED_COMMUNICATION);
        MOBILE_NOTIFICATION_IDS.add(MOBILE_NOTIFICATION_ID_POWER_INTERRUPTED);
    }

    private static final String LOG_ID = "NotificationCondition";
    

    public String notificationTypeID;

    /**
        This is so we can do database queries to update Notification Types
        when a different object changes.
    */
    @Id public ObjectId mongoID;

    /**
        The time that the condition last sent a notification.
    */
    public long lastTriggered;

    /**
        The string of what notification we last sent. The idea is that if the
        new message is different, then it wasn't the same notification that we
        sent last time.
    */
    public String lastSentNotice;

    /**
        All notifications belong to a user.
    */
    @Indexed public ObjectId userAccountId;


    /**
        If the notification is marked global, it is enabled for all assets that are
        owned by the given user.  If it is not global, assetID is used to identify
        the asset that it is enabled for.
    */
    public boolean global = false;

    /**
        If the notification is not global, this field is the assetID that the
        user specified.
    */
    @Indexed public String assetID;

    /**
        Valid only for mobile notification types - store the user's mobile id here.
    */
    public String clientMobileId = "";


    /**
        Evaluates the current data against this condition's requirements and
        dispatches a notification if data matches a failure condition.

        @param a The asset that this notification is being evaluated for.
        @param fetchDataIfNecessary Whether to fetch data from the unit or not
    */
    abstract void evaluate(Asset a, boolean fetchDataIfNecessary);

    protected void notify(Asset unit, String message, int priority) {
        // Suppresses repeats: the same message as the last one sent is dropped until clear()
        // resets it, so a persisting fault notifies only once.
        if (lastSentNotice != null && (lastSentNotice == message || lastSentNotice.equals(message))) 
            return;
        Log.info(LOG_ID, "Notification generated for %s on %s (%s)", userAccountId, unit.getName(), unit.getMongoID());
        // The timestamp is added only to the outgoing text. The stored lastSentNotice keeps the
        // bare message so the repeat check still matches.
        sendMessage(unit.getName()+": "+message+" ("+new Date()+")", priority);
        lastSentNotice = message;
        lastTriggered = System.currentTimeMillis();
        // Every sent notice persists the condition, so the dedupe state survives a restart.
        save();
    }

    /**
     * Resets the dedupe only if this exact message was the last one sent, so the same fault can
     * notify again later. The condition is saved in either case.
     */
    protected void clear(String message) {
        if (lastSentNotice != null && lastSentNotice.equals(message))
            lastSentNotice = null;
        save();
    }

    private void sendMessage(String message, int priority) {
        if (MOBILE_NOTIFICATION_IDS.contains(notificationTypeID)) {
            SolarNetMobileNotifier.notify(notificationTypeID, clientMobileId, message);
        } else {
            SolarNetNotifier.notify(SolarNetServer.findUserAccount(userAccountId), message, priority);
        }
    }

    protected void save() {
        SolarNetServer
            .getMorphiaDS()
            .save(this);
    }

    /**
        Creates a notification condition checker object based on the string IDs
        defined at the top of this class. Returns null if the requested
        notification type (string parameter) is unknown.
        
        @param ua The user
        @param type The condition that user is watching
        @param integerParameters possible parameters
        @param doubleParameters possible parameters
        @param stringParameters possible parameters
        @param global If it of global scope
        @param clientMobileId The mobile device id
        @return the proper Condition
    */
    public static NotificationCondition getCondition(UserAccount ua, String type, int[] integerParameters, double[] doubleParameters, String[] stringParameters, boolean global, String clientMobileId) {
        // Each branch is guarded by null==c, so only the first match builds a condition. An
        // unknown or null type returns null without touching ua.
        NotificationCondition c = null;

        if( null==c && NotificationCondition.NOTIFICATION_ID_DISPLAY_ERROR.equals(type) ) {
            c = new DisplayErrorNotification();
        }

        if( null==c && NotificationCondition.NOTIFICATION_ID_LED_FAILURE.equals(type) ) {
            c = new LedFailureNotification();
        }

        if( null==c && NotificationCondition.NOTIFICATION_ID_BAD_PHOTOCELL.equals(type) ) {
            c = new BadPhotocellCondition();
        }

        if( null==c && NotificationCondition.NOTIFICATION_ID_LOW_BATTERY_VOLTAGE.equals(type) ) {
            c = new LowBatteryCondition();
        }

        if( null==c && NotificationCondition.NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME.equals(type) ) {
            c = new ShortProjectedRuntimeCondition();
        }

        if( null==c && NotificationCondition.NOTIFICATION_ID_MESSAGE_CHANGED.equals(type) ) {
            c = new MessageChangedCondition();
        }

        if( null==c && NotificationCondition.NOTIFICATION_ID_UNIT_MOVES.equals(type) ) {
            // GpsCondition is the only type built from the given parameters; the others ignore
            // them.
            c = new GpsCondition(doubleParameters);
        }

        if( null==c && NotificationCondition.NOTIFICATION_ID_LOST_COMMUNICATION.equals(type) ) {
            c = new LostCommunicationCondition();
        }

        if( null==c && NotificationCondition.NOTIFICATION_ID_NTCIP.equals(type) ) {
            c = new NtcipCondition();
        }

        if( null==c && NotificationCondition.MOBILE_NOTIFICATION_ID_DISPLAY_ERROR.equals(type) ) {
            c = new DisplayErrorNotification(true);
        }

        if( null==c && NotificationCondition.MOBILE_NOTIFICATION_ID_BAD_PHOTOCELL.equals(type) ) {
            c = new BadPhotocellCondition(true);
        }

        if( null==c && NotificationCondition.MOBILE_NOTIFICATION_ID_LOW_BATTERY_VOLTAGE.equals(type) ) {
            c = new LowBatteryCondition(true);
        }

        if( null==c && NotificationCondition.MOBILE_NOTIFICATION_ID_SHORT_PROJECTED_RUNTIME.equals(type) ) {
            c = new ShortProjectedRuntimeCondition(true);
        }

        if( null==c && NotificationCondition.MOBILE_NOTIFICATION_ID_MESSAGE_CHANGED.equals(type) ) {
            c = new MessageChangedCondition(true);
        }

        if( null==c && NotificationCondition.MOBILE_NOTIFICATION_ID_UNIT_MOVES.equals(type) ) {
            c = new GpsCondition(doubleParameters, true);
        }

        if( null==c && NotificationCondition.MOBILE_NOTIFICATION_ID_LOST_COMMUNICATION.equals(type) ) {
            c = new LostCommunicationCondition(true);
        }

        if( null==c && NotificationCondition.MOBILE_NOTIFICATION_ID_REGAINED_COMMUNICATION.equals(type) ) {
            c = new RegainedCommunicationCondition(true);
        }

        if( null==c && NotificationCondition.MOBILE_NOTIFICATION_ID_POWER_INTERRUPTED.equals(type) ) {
            c = new PowerInterruptedCondition(true);
        }

        if( null!=c ) {
            // Throws if ua is null when the type is known, for example when copy cannot find the
            // owning user.
            c.userAccountId = ua.id;
            c.global = global;
            c.clientMobileId = clientMobileId;
        }

        return c;
    }
    
    
    /**
     * Rebuilds a fresh condition from this one's type, owner and parameters. The mongoID,
     * lastTriggered and lastSentNotice are not carried over, so the copy is a new record with a
     * reset dedupe.
     */
    public static NotificationCondition copy(NotificationCondition c) {
    	return NotificationCondition.getCondition(
    			SolarNetServer.findUserAccount(c.userAccountId), 
    			c.notificationTypeID, 
    			c.getIntegerParameters(), 
    			c.getDoubleParameters(), 
    			c.getStringParameters(), 
    			c.global, 
    			c.clientMobileId);
    }
    
    /**
     * Subclasses with parameters override these getters; copy and getNotification rely on them to
     * round-trip the parameters.
     */
    public int[] getIntegerParameters() {
    	return null;
    }
    
    public double[] getDoubleParameters() {
    	return null;
    }
    
    public String[] getStringParameters() {
    	return null;
    }

    @Override
    public String toString() {
        return notificationTypeID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotificationCondition condition = (NotificationCondition) o;
        // Two conditions with a null userAccountId are never equal, and a null userAccountId on
        // the other side throws. The mongoID, assetID and the dedupe state are ignored.
        return global == condition.global &&
                Objects.equals(notificationTypeID, condition.notificationTypeID) &&
                ((userAccountId != null) && userAccountId.toHexString().equals(condition.userAccountId.toHexString())) &&
                Objects.equals(clientMobileId, condition.clientMobileId);
    }

    @Override
    public int hashCode() {
        // Hashes the hex string of userAccountId to match equals, using an empty string when it is
        // null.
        return Objects.hash(notificationTypeID, (userAccountId != null) ? userAccountId.toHexString() : "", global, clientMobileId);
    }
    
    /**
     * Builds the protocol form of this condition: its type plus whatever parameters the subclass
     * exposes.
     */
    public MsgSetNotifications.NotificationGroup.Notification getNotification() {
    	MsgSetNotifications.NotificationGroup.Notification n = new MsgSetNotifications.NotificationGroup.Notification();
    	n.condition = notificationTypeID;
    	n.intParameters = getIntegerParameters();
    	n.doubleParameters = getDoubleParameters();
    	n.stringParameters = getStringParameters();
    	
    	return n;
    }
}
