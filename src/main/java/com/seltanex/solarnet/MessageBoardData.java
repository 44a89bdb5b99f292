package com.seltanex.solarnet;

import com.seltanex.formats.EmptySequence;
import com.seltanex.formats.Sequence;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.GpsPosition;

import java.util.ArrayList;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * Holds the high bandwidth data of a message board (programmedCurrentMessage and
 * programmedOverrideMessage) in its own object.
 *
 */
@Entity
public class MessageBoardData {

    @Id ObjectId id;

    /**
     * This is the sign configuration information (num x, num y, etc..) given to us by the
     * sign. This implies that the information is kept updated by the sign when its configuration
     * changes
     */
    public SignPanelDescription[] signPanelDescriptions = {
        new SignPanelDescription(),
        new SignPanelDescription(),
        new SignPanelDescription(),
        new SignPanelDescription() 
    };



        // This is a mirror of what the sign told us last we spoke.  We use this to figure out what to send to it based on changes.
    public Sequence programmedCurrentMessage[];
    public Sequence programmedOverrideMessage[];

    public GpsPosition lastKnownGpsPosition;
    public ArrayList<GpsPosition> recentGpsPositions = new ArrayList<GpsPosition>();

    public byte[] fontsDigest;
    public ArrayList<FontDescriptionBlock> fonts = new ArrayList<FontDescriptionBlock>();

    
    // Date/Time that this unit lost communication (milliseconds)
    public long lostConnectionTime = System.currentTimeMillis();
    
    // Date/Time of the last attempted connection
    public long lastConnectionAttemptTime = 0;

    /**
     * Creates a record whose current and override message mirrors start as four EmptySequence
     * slots, matching the four panel descriptions, and saves it at once so the id is assigned
     * before the caller uses it.
     */
    public static MessageBoardData createNew(Datastore ds) {
        MessageBoardData d = new MessageBoardData();

	// Filled here rather than in field initializers, so a record loaded from the database is not
	// given placeholder sequences before its stored ones are read.
	d.programmedCurrentMessage = new Sequence[] { new EmptySequence(), new EmptySequence(), new EmptySequence(), new EmptySequence() };
	d.programmedOverrideMessage = new Sequence[] { new EmptySequence(), new EmptySequence(), new EmptySequence(), new EmptySequence() };

        ds.save(d);
        
        return d;
    }

}
