/*
 * Persists a message board's configuration as a Morphia entity in the message_board_info
 * collection. It extends the shared asset record with the sign panel layout, keep-alive time,
 * software upgrade targets, slot preferences and connectionless transport parameters. After
 * Morphia loads an instance, childPostLoad fetches its font information if a datastore is
 * available. getFontInfo then serves that cached, non-persisted value, re-reading it once it is
 * over a minute old and creating and saving a record if none exists. toUnitData flattens the
 * entity into a UnitData, and equals compares the stored configuration field by field.
 */
package com.seltanex.solarnet;

import com.seltanex.controlcenter.UnitData;
import com.seltanex.util.Utilities;

import java.util.Arrays;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Transient;

@Entity("message_board_info")
public final class MessageBoardInfo extends AssetInfo {
	private static final String LOG_ID = "MessageBoardInfo";

	/**
	 * Database identity. Font information is looked up by it, and toUnitData exposes its string
	 * form as solarnetID.
	 */
	@Id public ObjectId id;
	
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

    /** The timestamp of when we last received a signCheck.
     */
    public long keepAliveTime = -1;

    /** A way to fetch font information without incurring a database hit.
     */

    @Transient
    public UnitFontInformation fontInfo;

    /** The moment [as given by System.nanoTime()] we last did a fetch.
     */
    @Transient
    long fontInfoFetchTime;


    public boolean initalSoftwareUpgrade = false;

    
    public long unitID = 0;
    
    public String targetSoftwareVersion;
    public int targetSoftwareVersionAttempts;
    
    /** full matrix, letter matrix, bar, etc
        */
        public String messageBoardType = "fullmatrix";  

    /** Message slot order preferences we received from the sign
        */
    public int[] userMsgSlotPrefs = null;
    
    /**
     * Connectionless transport parameters
     */
    public boolean useConnectionlessProtocol = false;
    /**
     * These three arrays are handed to UnitData by reference in both copyInto and toUnitData, so a
     * change made to an array through either object is visible in the other.
     */
    public byte[] connectionlessKey = null;
    public byte[] connectionlessIV = null;
    public byte[] connectionlessSigningKey = null;

    /* Does this unit use a SmartZone sensor? */
    public boolean smartzoneSensor = false;
    
    @Override
	protected void childPostLoad() {
		// When no datastore is set, the font lookup and the dependent structures are skipped,
		// leaving fontInfo null until getFontInfo fills it.
		if (SolarNetServer.getMorphiaDS() != null)
		{
			fontInfo = UnitFontInformation.getFontInformation(id);
    		ensureDependentDataStructures();
		}
	}
    
    @Override
	public void ensureDependentDataStructures() {
    	super.ensureDependentDataStructures();
	}

    /**
     * Carefully retrieve the current font information. Usually
     * this will just be a dirty read, but it will catch refreshes
     * taking place in the background.
     */
    public UnitFontInformation getFontInfo() {
        // Refetch when nothing is cached or when more than 60,000,000,000 ns (60 seconds) have
        // passed since the last fetch. Differences of nanoTime are used, so changes to the wall
        // clock do not affect the age.
        if (fontInfo == null || System.nanoTime() - fontInfoFetchTime > 60000000000L) {
            fontInfo =  UnitFontInformation.getFontInformation(id);
            // No stored record yet: create one tied to this board's id and save it so the next
            // fetch finds it.
            if (fontInfo == null) {
              fontInfo = new UnitFontInformation();
                fontInfo.unitID = id;
                fontInfo.save();
            }
            // The time is stamped only after a fetch, so within the 60-second window the cached
            // object is returned without a query.
            fontInfoFetchTime = System.nanoTime();
        }
        return fontInfo;
    }

    /**
     * Replaces the cached value without touching fontInfoFetchTime, so the age check still counts
     * from the last fetch.
     */
    public void setFontInfo(UnitFontInformation fontInfo) {
        this.fontInfo = fontInfo;
    }

	/**
	 * copyInto fills the shared asset fields first, then this method sets the identity,
	 * connection, descriptive and type fields. The board's name becomes d.id and the database id
	 * becomes solarnetID, so id must be non-null here.
	 */
	public UnitData toUnitData() {
		UnitData d = new UnitData();
		copyInto(d);
		
		d.id = name;
		d.solarnetID = id.toString();
		d.connectionType = connectionType;
		d.connectionAddress = address;
		d.password = password;
		
		d.description = description;
		d.active = active;
	
		d.ntcipTransportType = ntcipTransportType;
		d.mockUnitType = mockUnitType;
		
		d.manufacturer = manufacturer;
		d.model = model;
		d.version = version;
		d.signType = signType;
		d.mbType = messageBoardType;
		
		// Each getFontInfo call may query the database if the cached value is stale, so the font
		// set id can come from a freshly read record.
		d.fontSetId = getFontInfo()!=null?getFontInfo().fontSetId:1;
		
		d.useConnectionlessProtocol = useConnectionlessProtocol;
		d.connectionlessKey = connectionlessKey;
		d.connectionlessIV = connectionlessIV;
		d.connectionlessSigningKey = connectionlessSigningKey;
		
		return d;
	}
	
	@Override
	public void copyInto(UnitData d) {
		super.copyInto(d);
		
		d.useConnectionlessProtocol = useConnectionlessProtocol;
		d.connectionlessKey = connectionlessKey;
		d.connectionlessIV = connectionlessIV;
		d.connectionlessSigningKey = connectionlessSigningKey;
	}
    
	@Override
	public String toString()
	{
	    return "{"+name+"<"+id+">: o="+this.organizationID+", s="+solarcommID+", a="+address+", sni="+initializationDate+", sns="+serviceRenewalDate+"}";
	}

    /**
     * Two boards are equal when their own configuration fields and the inherited asset fields
     * match; panel descriptions and slot preferences are compared element by element. The database
     * id, font cache, targetSoftwareVersion and connectionless key material are not compared, so a
     * copy saved under a new id still equals the original.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof MessageBoardInfo)
        {
            MessageBoardInfo mbi = (MessageBoardInfo) o;

            return keepAliveTime == mbi.keepAliveTime
            &&
            Arrays.equals(signPanelDescriptions, mbi.signPanelDescriptions)
            &&
            initalSoftwareUpgrade == mbi.initalSoftwareUpgrade
            && 
            unitID == mbi.unitID
            && 
            targetSoftwareVersionAttempts == mbi.targetSoftwareVersionAttempts
            && 
            Utilities.safeEquals(messageBoardType, mbi.messageBoardType)
            && 
            Arrays.equals(userMsgSlotPrefs, mbi.userMsgSlotPrefs)
            && 
            useConnectionlessProtocol == mbi.useConnectionlessProtocol
            && 
            smartzoneSensor == mbi.smartzoneSensor
            && Utilities.safeEquals(organizationID, mbi.organizationID)
            && this.active == mbi.active
            && this.deleted == mbi.deleted
            && Utilities.safeEquals(this.name, mbi.name)
            && Utilities.safeEquals(this.description, mbi.description)
            && Utilities.safeEquals(this.address, mbi.address)
            && Utilities.safeEquals(this.connectionType, mbi.connectionType)
            && Utilities.safeEquals(this.password, mbi.password)
            && Utilities.safeEquals(this.assetDataID, mbi.assetDataID)
            && this.fixedLocation == mbi.fixedLocation
            && Utilities.safeEquals(this.solarcommID, mbi.solarcommID)
            && Utilities.safeEquals(this.factorySerialNumber, mbi.factorySerialNumber)
            && Utilities.safeEquals(this.ntcipTransportType, mbi.ntcipTransportType)
            && Utilities.safeEquals(this.manufacturer, mbi.manufacturer)
            && Utilities.safeEquals(this.model, mbi.model)
            && Utilities.safeEquals(this.version, mbi.version)
            && this.initializationDate == mbi.initializationDate
            && this.serviceRenewalDate == mbi.serviceRenewalDate
            && this.servicePeriod == mbi.servicePeriod;
        }

        return false;
    }
}
