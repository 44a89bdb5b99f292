package com.seltanex.net;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Narrows the default quirks for a second family of signs: at most 10 changeable messages, no
 * request spanning more than one table, and up to 5 PDUs in flight. Two nested subclasses build on
 * this. XyberteX drops back to one PDU in flight, needs the message state machine and adds six
 * unsupported OIDs, while LPSTANDARDV001 keeps the family limits and adds two. Both report sign
 * type 132 and only font 1 as valid.
 */
public class NtcipWancoQuirks extends NtcipQuirks {
    
    String manufacturer;
    String model; 
    String version; 

    /**
     * Lowers the base limit of 100 to 10.
     */
    @Override
    public int getMaxChangeMsgLimit() { return 10; }

    @Override
    public boolean noMultiTableReqs() { return true;  }
    
    public NtcipWancoQuirks(String manufacturer, String model, String version) {
        super(manufacturer, model, version);
        
    }
    
    @Override
    public int getMaxPdusInFlightLimit() {
        return 5;
    }
    
    public static class NtcipWancoXyberteXQuirks extends NtcipWancoQuirks {

        public NtcipWancoXyberteXQuirks(String manufacturer, String model, String version) {
            super(manufacturer, model, version);
        }
        
        /**
         * Sets the family's limit of 5 back to 1, so only one PDU is outstanding at a time.
         */
        @Override
        public int getMaxPdusInFlightLimit() {
            return 1;
        }
        
        @Override
        public ArrayList<String> getUnsupportedOids() {
            // Starts from the inherited list, which already holds the base class's single entry,
            // and appends six OIDs, so the result has seven entries.
            ArrayList<String> unsupportedOids = super.getUnsupportedOids();
            unsupportedOids.add("1.3.6.1.2.1.1.3.0");
            unsupportedOids.add("1.3.6.1.4.1.1206.4.2.3.4.14.0");
            unsupportedOids.add("1.3.6.1.4.1.1206.4.2.3.9.7.2.0");
            unsupportedOids.add("1.3.6.1.4.1.1206.4.2.3.9.7.4.0");
            unsupportedOids.add("1.3.6.1.4.1.1206.4.2.3.7.9.0");
            unsupportedOids.add("1.3.6.1.4.1.1206.4.2.3.9.7.36.1.3.1");
            return unsupportedOids;
        }

        @Override
        public ArrayList<Integer> getBlacklistedFonts() {
            return super.getBlacklistedFonts();
        }
        @Override
        public ArrayList<Integer> getKnownValidFontNums() {
            ArrayList<Integer> list = new ArrayList<Integer>();
            Collections.addAll(list, 1);
            return list;
        }

        @Override
        public int getSignType() {return 132;}
        
        @Override
        public boolean isMsgStateMachineNeedy() {
            return true;
        }
    }
    
    public static class NtcipWancoLPSTANDARDV001Quirks extends NtcipWancoQuirks {
        
        public NtcipWancoLPSTANDARDV001Quirks(String manufacturer, String model, String version) {
            super(manufacturer, model, version);
            
        }
        @Override
        public int getSignType() {return 132;}
        @Override
        public ArrayList<String> getUnsupportedOids() {
            // Uses the same pattern with two additions, giving three entries; this class keeps the
            // family's 5 PDUs and 10-message limit.
            ArrayList<String> unsupportedOids = super.getUnsupportedOids();
            unsupportedOids.add("1.3.6.1.2.1.1.3.0");
            unsupportedOids.add("1.3.6.1.4.1.1206.4.2.3.9.7.36.1.3.1");
            return unsupportedOids;
        }
        
        @Override
        public ArrayList<Integer> getKnownValidFontNums() {
            ArrayList<Integer> list = new ArrayList<Integer>();
            Collections.addAll(list, 1);
            return list;
        }
        
    }
    
}
