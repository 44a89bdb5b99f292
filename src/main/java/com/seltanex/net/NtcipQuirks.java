package com.seltanex.net;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Describes the peculiarities of a sign model. This returns the default
 * values for everything, and is subclassed for specific models.
 */

public class NtcipQuirks {
    String manufacturer = "";
    String model = ""; 
    String version = ""; 

    /**
     * Fields default to empty strings, so a quirks object built this way prints as "[, , ]".
     */
    public NtcipQuirks() {}
    
    public NtcipQuirks(String m, String mod, String v) {
        manufacturer = m; 
        model = mod;
        version = v; 
    }

    public int getDefaultChangeableSlot() { return 1;}
    public boolean isTimeSettable() { return true;}
    /**
     * A fresh list is built on each call, so subclasses can take it from super and append their
     * own OIDs. The base list always holds the fake1 definition's OID.
     */
    public ArrayList<String> getUnsupportedOids() {
        ArrayList<String> l = new ArrayList<String>(); 
        l.add(new NtcipObjectDefinitions().fake1.oid);
        return l;
    }
    /**
     * These defaults each return a new empty list, so a caller may change it without affecting
     * later calls.
     */
    public ArrayList<Integer> getKnownValidFontNums()    {return new ArrayList<Integer>();}
    public ArrayList<Integer> getBlacklistedFonts()    {return new ArrayList<Integer>();}
    public ArrayList<Integer> getBlacklistedChangeableMsgs() {return new ArrayList<Integer>();}
    public ArrayList<Integer> getBlacklistedVolatileMsgs() {return new ArrayList<Integer>();}
    public boolean areVolatileCountsReversed() {return false;}
    // Whether the changeable message counts are reported in reverse order.
    public boolean areChangeableCountsReversed() {return false;}
    public int getFontSetupType() {return 0;}
    public int getReplacableFontSlot() { return 0; }
    public int getIllumManControlMethod() { return 0; }
    public boolean getIsClimateControlTestAvailable() { return true; }
    public double getUncertainty() { return 200;}
    public boolean isFieldSupported(int f) { return true; }
    public boolean mayWeReconnect() { return true; }
    public int getSignType() { return 0;}
    public boolean alwaysTrustFonts() { return false; } // usually, default to checking
    public boolean isMsgStateMachineNeedy() { return false; }
    // Maximum number of PDUs that may be outstanding at once.
    public int getMaxPdusInFlightLimit() {return 1;}
    // Whether the base unit's data has changed; false by default.
    public boolean didBaseUnitDataChange(String m, String mo, String v) { return false; }

    
    public String toString() { return "[" + manufacturer + ", " + model + ", " + version + "]"; }
    
    // OID values to use as given instead of reading them from the sign.
    public HashMap<String, Object> getHardCodedOidValues() { return new HashMap<String, Object>(); }
    
    /**
     * Matches only an Object[] laid out as manufacturer, model, version, in that order. It needs
     * at least three elements, and any other argument type is unequal.
     */
    public boolean equals(Object o) {
        if (o instanceof Object[]) {
            Object[] args = (Object[])o; 
            return args[0].equals(manufacturer) && args[1].equals(model) && args[2].equals(version); 
        } else {
            return false; 
        }
    }
    
    /**
     * Every message number gets 255 characters by default, because num is ignored here.
     */
    public int charCount(int num)  {
        return 255;
    }
    
    public ArrayList<Integer> badChars(int num)    {
        return new ArrayList<Integer>();
    }
    
    public int getMaxChangeMsgLimit() { return 100; }
    // Whether requests must avoid spanning more than one table.
    public boolean noMultiTableReqs() { return false;  }
}
