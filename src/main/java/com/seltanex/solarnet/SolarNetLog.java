/*
 * Stores log entries for an organization in the datastore and reads them back by filter. Every log
 * overload ends in the six-argument form, which formats the message with String.format and stamps
 * the current time. The queryLogs overloads end in one query builder, passing null and -1 where no
 * filter is wanted.
 */
package com.seltanex.solarnet;

import java.util.List;

import org.mongodb.morphia.query.Query;

public class SolarNetLog
{
    

    public static void log(Organization org, UserAccount account, String template, Object... args)
    {
        log(org, account, null, null, template, args);
    }

    public static void log(Organization org, String tag, String template, Object... args)
    {
        log(org, null, null, tag, template, args);
    }

    public static void log(Asset unit, String tag, String template, Object... args)
    {
        // The entry's organization is taken from the asset itself.
        log(unit.organization, null, unit, tag, template, args);
    }

    public static void log(Organization org, UserAccount account, String tag, String template, Object... args)
    {
        log(org, account, null, tag, template, args);
    }
        
    /**
     * org must not be null because its id is read; a null account or unit is stored as a null
     * field. Formatting runs before the save, so a template that does not match its args throws
     * and nothing is stored.
     */
    public static void log(Organization org, UserAccount account, Asset unit, String tag, String template, Object... args)
    {
        String message = String.format(template, args);
        
        LogEntry entry = new LogEntry();
        entry.date = System.currentTimeMillis();
        entry.organization = org.id;
        entry.account = (account != null) ? account.id : null;
        entry.unit = (unit != null) ? unit.getMongoID() : null;
        entry.tag = tag;
        entry.message = message;
        
        SolarNetServer.getMorphiaDS().save(entry);
    }
    
    
    public static List<LogEntry> queryLogs(Organization org)
    {
        return queryLogs(org, null, null, null, -1, -1);
    }
    

    public static List<LogEntry> queryLogs(Organization org, UserAccount account)
    {
        return queryLogs(org, account, null, null, -1, -1);
    }
    

    public static List<LogEntry> queryLogs(Organization org, String tag)
    {
        return queryLogs(org, null, null, tag, -1, -1);
    }
    

    public static List<LogEntry> queryLogs(Organization org, long startDate)
    {
        return queryLogs(org, null, null, null, startDate, -1);
    }
    
    /**
     * Each non-null argument adds an equality filter. Date bounds apply only when greater than
     * zero and include the bound; for example, startDate 1000 with stopDate -1 keeps entries dated
     * 1000 or later. Results are sorted by ascending date.
     */
    public static List<LogEntry> queryLogs(Organization org, UserAccount account, String unitID, String tag, long startDate, long stopDate)
    {
        Query<LogEntry> query = SolarNetServer.getMorphiaDS().createQuery(LogEntry.class);
        
        query = query.field("organization").equal( org.id );
        
        if(account != null)
        {
            query = query.field("account").equal( account.id );
        }
        
        if(tag != null)
        {
            query = query.field("tag").equal( tag );
        }
        
        if(unitID != null)
        {
            query = query.field("unit").equal( unitID );
        }
        
        if(startDate > 0)
            query = query.field("date").greaterThanOrEq( startDate );
        
        if(stopDate > 0)
            query = query.field("date").lessThanOrEq( stopDate );
        
        
        query = query.order("date");
        
        return query.asList();
    }
}
