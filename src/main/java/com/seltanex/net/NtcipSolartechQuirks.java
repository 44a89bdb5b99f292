/*
 * Supplies model-specific answers that replace the default quirk values for one family of signs,
 * as a chain of nested subclasses in which each level inherits everything it does not override.
 * The outer class only raises the in-flight PDU limit from 1 to 5. The Trafix level turns off time
 * setting and the climate control test, limits supported fields to 1 through 13, and sets the font
 * setup type, replaceable font slot, illumination method and sign type. The Trafix3 and Trafix1
 * levels each add their own list of valid font numbers, and Trafix1 also trusts fonts and supplies
 * fixed OID values. Every constructor only forwards the manufacturer, model and version to the
 * base class, which keeps them for toString and equals.
 */
package com.seltanex.net;

import java.util.ArrayList;
import java.util.HashMap;

public class NtcipSolartechQuirks extends NtcipQuirks {
    
    /**
     * Forwards the identifying triple unchanged; no subclass here adds state of its own, so each
     * instance's answers are fixed by its class alone.
     */
    public NtcipSolartechQuirks(String manufacturer, String model, String version) {
        super(manufacturer, model, version);
        
    }
    
    /**
     * Allows up to 5 PDUs to be outstanding at once instead of the base limit of 1; the Trafix
     * classes keep this 5 because none of them override it.
     */
    @Override
    public int getMaxPdusInFlightLimit() {
        return 5;
    }
    
    /**
     * Static nested and extending its enclosing class, so it keeps the limit of 5 and changes only
     * the answers below.
     */
    public static class NtcipSolartechTrafixQuirks extends NtcipSolartechQuirks {
        
        public NtcipSolartechTrafixQuirks(String manufacturer, String model, String version) {
            super(manufacturer, model, version);
        }
        
        @Override
        public boolean isTimeSettable() { return false;}
        
        /**
         * Only field numbers 1 through 13 are reported as supported; any other number, such as 0
         * or 14, reaches the default branch and returns false, whereas the base class accepts
         * every number.
         */
        @Override
        public boolean isFieldSupported(int f) {
            switch(f) {
            case 1: return true;
            case 2: return true;
            case 3: return true;
            case 4: return true;
            case 5: return true;
            case 6: return true;
            case 7: return true;
            case 8: return true;
            case 9: return true;
            case 10: return true;
            case 11: return true;
            case 12: return true;
            case 13: return true;
           default: return false;
           }
        }
        
        /**
         * This overrides the base value of 0 with 1 even without the annotation, because the
         * signature matches.
         */
        public int getFontSetupType() {return 1; }
        
        @Override
        public int getReplacableFontSlot() { return 255; }
        
        @Override
        public int getIllumManControlMethod() { return 5; }
        
        @Override
        public boolean getIsClimateControlTestAvailable() { return false; }

        @Override
        public int getSignType() { return 134;}
        
        /**
         * Inherits every Trafix answer and adds only its own list of font numbers.
         */
        public static class NtcipSolartechTrafix3Quirks extends NtcipSolartechTrafixQuirks {
            
            public NtcipSolartechTrafix3Quirks(String manufacturer, String model, String version) {
                super(manufacturer, model, version);
            }
            
            @Override
            public ArrayList<Integer> getKnownValidFontNums() {
                // Builds a new list on each call from 37 numbers, 1 through 13 and 232 through
                // 255, so a caller can change the result without affecting later calls.
                ArrayList<Integer> goodFontNums = new ArrayList<Integer>();
                int[] nums = {  1,2,3,4,5,6,7,8,9,10,11,12,13,
                                232,233,234,235,236,237,238,239,
                                240,241,242,243,244,245,246,247,
                                248,249,250,251,252,253,254,255       
                            }; 
                for(int i = 0; i < nums.length; i++) {
                    goodFontNums.add(nums[i]);
                }
                return goodFontNums;
            }
            
        }
        
        /**
         * Inherits every Trafix answer, adds a smaller font list, marks fonts as always trusted
         * and supplies fixed OID values.
         */
        public static class NtcipSolartechTrafix1Quirks extends NtcipSolartechTrafixQuirks {
            
            public NtcipSolartechTrafix1Quirks(String manufacturer, String model,
                    String version) {
                super(manufacturer, model, version);
            }

            @Override
            public ArrayList<Integer> getKnownValidFontNums() {
                ArrayList<Integer> goodFontNums = new ArrayList<Integer>();
                // These are 19 numbers: 1, 237 through 245, and 247 through 255. Unlike the
                // Trafix3 list, 246 is left out.
                int[] nums = {  1,
                            237,238,239,
                            240,241,242,243,244,245,247,
                            248,249,250,251,252,253,254,255
                }; 
                for(int i = 0; i < nums.length; i++) {
                    goodFontNums.add(nums[i]);
                }
                return goodFontNums;
            }
            
            @Override
            public boolean alwaysTrustFonts() { return true; }
            
            /**
             * A new map is built on each call. Apart from the first two keys, which end in 242.32,
             * every key ends in a font number from the list above, and each of those fonts gets
             * one entry under the .3, .7 and .4 branches.
             */
            @Override
            public HashMap<String, Object> getHardCodedOidValues() {
                HashMap<String, Object> map = new HashMap<String, Object>();
                
                map.put("1.3.6.1.4.1.1206.4.2.3.3.4.1.2.242.32", new Integer(16));
                map.put("1.3.6.1.4.1.1206.4.2.3.3.4.1.3.242.32", "00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00");
                // For the pixel-named fonts, the .4 entry further down matches the count in this
                // name; for example, font 237 is named 95pxRoadSafety and its .4 value is 95.
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.1","Font 1");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.237","95pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.238","71pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.239","60pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.240","52pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.241","47pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.242","39pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.243","33pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.244","26pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.245","12pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.247","9pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.248","Canadian_French_MTO");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.249","5pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.250","7pxRoadSafety-normal");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.251","7pxRoadSafety-narrow");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.252","7pxRoadSafety-condensed");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.253","7pxRoadSafety-bold");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.254","11pxRoadSafety");
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.3.255","20pxRoadSafety");
                // Apart from font 1 (39516), each .7 value equals 12110 plus the font number; for
                // example, 237 gives 12347 and 255 gives 12365.
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.1", 39516);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.237", 12347);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.238", 12348);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.239", 12349);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.240", 12350);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.241", 12351);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.242", 12352);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.243", 12353);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.244", 12354);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.245", 12355);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.247", 12357);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.248", 12358);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.249", 12359);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.250", 12360);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.251", 12361);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.252", 12362);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.253", 12363);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.254", 12364);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.7.255", 12365);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.1", 7);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.237", 95);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.238", 71);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.239", 60);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.240", 52);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.241", 47);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.242", 39);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.243", 33);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.244", 26);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.245", 12);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.247", 9);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.248", 8);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.249", 5);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.250", 7);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.251", 7);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.252", 7);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.253", 7);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.254", 11);
                map.put("1.3.6.1.4.1.1206.4.2.3.3.2.1.4.255", 20);
                return map;
            }
        }
        
    }

}
