/*
 * Shared sentinels and status texts for SNMP request results. fails gathers the ones that mean
 * failure, so a result can be tested against it; SET_SUCCESS and COMPLETE are left out.
 */
package com.seltanex.util;

/**
 * Magic values for ui messengers.
 *
 */

public class MagicValues {  
  
    /**
     * -12345 marks a missing int or long value.
     */
    public static final int NO_VALUE_INT = -12345;
    public static final long NO_VALUE_LONG = -12345L;
     
    public static final String SET_SUCCESS = "SNMP set request successful.";
    public static final String PDUERROR = "PDU error";
    public static final String NULLRESP_DISCONN = "No response; the sign is disconnected.";
    public static final String NOMATCHINGREQ   = "No matching request for this response."; 
    public static final String COMPLETE   = "all done";

    public static final String NO_GOOD_OIDS    = "Discarding request. No valid OIDs.";
    public static final String MSG_EXCEP   = "Request failed. Message Exception.";
    public static final String FAILEDREQUEST   = "Request failed. ";
    public static final String DONT_REQUEST_ME    = "hard-coded value";
    public static final String NULLRESP_UNSUPPOBJ = "No response; the request contained an unsupported object.";
    public static final String BAD_OID = "This object is not supported by the sign: ";
    
    /**
     * NO_VALUE_INT is boxed as an Integer and NO_VALUE_LONG as a Long, and equals does not match
     * across the two types, so an Integer -12345 matches only the first.
     */
    public static final Object fails[] = { NO_VALUE_INT,  NO_VALUE_LONG,  PDUERROR,  NULLRESP_DISCONN,  NOMATCHINGREQ,  NO_GOOD_OIDS,  MSG_EXCEP,  FAILEDREQUEST, DONT_REQUEST_ME, NULLRESP_UNSUPPOBJ, BAD_OID};
}
