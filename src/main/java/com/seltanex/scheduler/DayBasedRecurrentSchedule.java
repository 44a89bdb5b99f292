/*
 * Describes a schedule that recurs either daily, on chosen weekdays, or on one weekday of a chosen
 * week of each month, between a start and a stop time of day. It either names a sequence directly
 * or wraps another schedule whose activity, data range and sequence it limits to that window.
 * isActive matches a time against the window and then defers to the wrapped schedule. myConflicts
 * tests overlap with other recurring schedules, with one-off SingletonSchedule spans, or, through
 * a wrapped data-driven schedule, with event schedules. write serializes the recurrence followed
 * by the sequence or wrapped schedule.
 */
package com.seltanex.scheduler;

import com.seltanex.protocols.scheduler.SchedulerDayBasedRecurrentPacket;
import com.seltanex.protocols.scheduler.SchedulerSequencePacket;
import com.seltanex.util.TimeUtilities;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Calendar;

public class DayBasedRecurrentSchedule extends Schedule implements Comparable<Schedule> {

    public static final int DAILY = 0; // cycleData is don't care
    public static final int WEEKLY = 1; // cycleData is a bit-mask of weekdays
    public static final int MONTHLY = 2; // cycleData is the weekday plus 7 times the week ordinal
    /**
     * Indexed directly by cycleType in getScheduleType and toString, so cycleType must be 0, 1 or
     * 2 there.
     */
    private static final String[] CYCLE_TYPES = {"daily","weekly","monthly"};    
    
    public int startHour,  stopHour; // 24 hr
    public int startMinute, stopMinute;
    public int cycleType;
    /**
     * For MONTHLY the second Tuesday is 2 + 7*2 = 16, and for WEEKLY Monday to Friday is bits 1 to
     * 5, or 62.
     */
    public int cycleData;
    
    /**
     * Read only when no schedule is embedded; the second constructor sets it to an empty string
     * rather than null.
     */
    public String sequenceTitle;
    
    /** 
     * This constructor creates a schedule that has a sequence directly imbedded
     * in it
     */
    public DayBasedRecurrentSchedule(int importance, int _cycleType, int _cycleData, int _startH, int _startM, int _stopH, int _stopM, String _sq)
    {
        super(importance);
        cycleType = _cycleType;
        cycleData = _cycleData;
        startHour = _startH;
        startMinute = _startM;
        stopHour = _stopH;
        stopMinute = _stopM;
        sequenceTitle = _sq;
        embededSchedule = null;
    }

    /** 
     * This constructor creates a schedule that has another instead of a sequence
     * imbedded in it
     */
    public DayBasedRecurrentSchedule(int importance, int _cycleType, int _cycleData, int _startH, int _startM, int _stopH, int _stopM, Schedule refSchedule)
    {
        super(importance);
        cycleType = _cycleType;
        cycleData = _cycleData;
        startHour = _startH;
        startMinute = _startM;
        stopHour = _stopH;
        stopMinute = _stopM;
        sequenceTitle = "";
        embededSchedule = refSchedule;
    }

    @Override
    public String getScheduleType()
    {
        // For cycleType WEEKLY this gives "weekly Repeating".
        return CYCLE_TYPES[cycleType]+" Repeating";
    }
    
    Calendar c = Calendar.getInstance(); // Shared instance, so isActive isn't safe for use by multiple threads.
    /**
     * Converted weekday numbers are also the bit positions of a WEEKLY mask and the weekday part
     * of a MONTHLY cycleData; index 0 is never read, since DAY_OF_WEEK runs from 1 to 7.
     */
    private final static int D_O_W_CONVERSION[] = new int[8];
    static 
    {
        // Calendar.DAY_OF_WEEK (1 = Sunday) to a 0-based day index
        D_O_W_CONVERSION[1] = 0;
        D_O_W_CONVERSION[2] = 1;
        D_O_W_CONVERSION[3] = 2;
        D_O_W_CONVERSION[4] = 3;
        D_O_W_CONVERSION[5] = 4;
        D_O_W_CONVERSION[6] = 5;
        D_O_W_CONVERSION[7] = 6;
    }
    
    @Override
    public boolean isActive(long time)
    {
        // The time is taken as seconds since the epoch and scaled to milliseconds; the fields
        // below come out in the default time zone.
        c.setTimeInMillis(1000L * time);
        boolean active = false;
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int day = D_O_W_CONVERSION[c.get(Calendar.DAY_OF_WEEK)]; // 0 = Sunday
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        int weekOrdinal = (dayOfMonth + 6) / 7; // days 1-7 give 1
        // Numbers the day the same way MONTHLY cycleData does: Thursday the 10th has weekday 4 and
        // ordinal (10+6)/7 = 2, giving 18.
        int cycleDayOfMonth = day + 7 * weekOrdinal;
        // Compared in minutes of the day with both ends inclusive, so a 9:00 to 17:30 window still
        // matches at 17:30.
        int sTime = 60*startHour + startMinute;
        int eTime = 60*stopHour + stopMinute;
    	int now = 60*hour + minute;
        switch (cycleType)
        {

            case DAILY: // time within range
                if ( sTime <= now && now <= eTime)  active = true;
                break;
            case WEEKLY: // weekday within mask && time within range
                // Bit n of the mask is weekday n, so with cycleData 62 a Sunday (bit 0) never
                // matches.
                if (((cycleData & (1<<day)) == (1<<day)) && sTime<=now && now<=eTime) active = true;
                break;
            case MONTHLY: // weekOfMonth equal && time within range
                if (cycleData == cycleDayOfMonth && sTime<=now && now<=eTime) active = true;
                break;
        }
        
        // A matching window is not enough when a schedule is embedded: the embedded one must also
        // be active at the same time, so the result is the AND of both.
        if (active)
        {
            if (embededSchedule == null) return true;
            return embededSchedule.isActive( time);
        } else 
            return false;
    }

    @Override
    public boolean isDataInRange(int data)
    {
        // With nothing embedded there is no data to test, so every value is out of range.
        if (embededSchedule == null) return false;
        return embededSchedule.isDataInRange( data);
    }
    /**
     * Kept apart from c; myConflicts decodes singleton start and end times into it.
     */
    Calendar cal = Calendar.getInstance();

    @Override
    protected final boolean myConflicts(Schedule s)
    {
        // For two recurring schedules, the time-of-day windows (in seconds of the day) must
        // overlap first, and then their day rules must meet.
        if (s instanceof DayBasedRecurrentSchedule)
        {
            DayBasedRecurrentSchedule other = (DayBasedRecurrentSchedule)s;
            int sTime = 3600*other.startHour+60*other.startMinute;
            int eTime = 3600*other.stopHour+60*other.stopMinute;
            int startTime = 3600*this.startHour + 60*this.startMinute;
            int stopTime = 3600*this.stopHour+ 60*this.stopMinute;
            if (doesDayConflict( sTime, eTime, startTime, stopTime))
            {
                // A daily cycle meets any day, and two masks meet if they share a bit. A monthly
                // cycleData modulo 7 is its weekday, so 16 (second Tuesday) meets a mask with bit
                // 2 set. Two monthly cycles meet only when equal.
                if (this.cycleType == DAILY || other.cycleType == DAILY) 
                    return true;
                else if ((this.cycleType == WEEKLY) && (other.cycleType == WEEKLY))
                    return (this.cycleData & other.cycleData) == 0?false:true;
                else if ((this.cycleType == WEEKLY) && (other.cycleType == MONTHLY))
                    return (this.cycleData & (1 << (other.cycleData % 7))) == 0?false:true;
                else if ((other.cycleType == WEEKLY)) // And this.cycleType != DAILY, WEEKLY
                    return (other.cycleData & (1 << (this.cycleData % 7))) == 0?false:true;
                else // else this.cycleType != DAILY, MONTHLY; other.cycleType == MONTHLY
                    return this.cycleData == other.cycleData;
            } else return false;
        }
        else if (s instanceof SingletonSchedule)
        {
            // Singleton start and end are in seconds; a span of zero or negative length never
            // conflicts.
            SingletonSchedule other = (SingletonSchedule)s;
            long start = other.getStartDate();
            long end = other.getEndDate();
            long length = end-start;
            if (length > 0)
            {
                // Length of this window in seconds, counting the stop minute: 9:00 to 17:30 gives
                // 3600*8 + 60*31 = 30660.
                int duration = 3600*(stopHour-startHour)+60*(stopMinute-startMinute+1);
                if (duration > length)
                {
                    // For a span shorter than the window, only its two endpoints are tested
                    // through isActive, which also consults any embedded schedule.
                    return isActive(start) || isActive(end);
                }
                else
                {
                    
                    // Both ends are decoded on the one cal, so every start value is read before
                    // cal is moved to the end time.
                    cal.setTimeInMillis(1000L*start);
                    int sHour = cal.get(Calendar.HOUR_OF_DAY);
                    int sMinute = cal.get(Calendar.MINUTE);
                    int sDayOfWeek = D_O_W_CONVERSION[cal.get(Calendar.DAY_OF_WEEK)];
                    int sDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                    int sWeekOrdinal = (sDayOfMonth + 6) / 7; // days 1-7 give 1
                    int sCycleDayOfMonth = sDayOfWeek + 7 * sWeekOrdinal;
                    
                    cal.setTimeInMillis(1000L*end);
                    int eHour = cal.get(Calendar.HOUR_OF_DAY);
                    int eMinute = cal.get(Calendar.MINUTE);
                    int eDayOfWeek = D_O_W_CONVERSION[cal.get(Calendar.DAY_OF_WEEK)];
                    int eDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                    int eWeekOrdinal = (eDayOfMonth + 6) / 7; // days 1-7 give 1
                    int eCycleDayOfMonth = eDayOfWeek + 7 * eWeekOrdinal;
                    int sTime = 3600*sHour+60*sMinute; //start of singletonSchedule
                	int eTime = 3600*eHour+60*eMinute; //end of singletonSchedule
                    int startTime = 3600*this.startHour+60*this.startMinute; //start of recurrentSchedule
                    int stopTime = 3600*this.stopHour+60*this.stopMinute; //end of recurrentSchedule
                    switch (cycleType)
                    {
                        case DAILY: // shorter than a day: compare the times of day
                            // Under a day, the span's times of day are compared; a span crossing
                            // midnight has sTime greater than eTime and takes the wrapping branch
                            // of doesDayConflict.
                            if (length < 24*60*60)
                                return doesDayConflict(sTime, eTime, startTime, stopTime);
                            else    // length >= a day? then it'll overlap
                                return true;
                        case WEEKLY: // day/time conflicts
                            if (length < 7*24*60*60) // length < week
                            {
                                // The span does not pass Saturday into Sunday. A masked day
                                // strictly between the start and end weekdays conflicts outright.
                                // The end day is checked from midnight to eTime. The start day is
                                // checked from sTime to midnight, or from sTime to eTime when both
                                // ends fall on the same day.
                                if (sDayOfWeek <= eDayOfWeek)
                                {
                                    for (int i = 0; i < 7; i++)
                                    {
                                        if (((cycleData & (1<<i)) == (1<<i))) // from weekmask
                                        {
                                            if ((length > 6*24*60*60) && i != sDayOfWeek) return true; // more than six days covers every other weekday
                                            if (sDayOfWeek < i)
                                            {
                                                
                                                if (i < eDayOfWeek) return true; 
                                                else if (i == eDayOfWeek) if (doesDayConflict(0, eTime, startTime,stopTime)) return true;
                                            } else if (sDayOfWeek == i)
                                            {
                                                
                                                if (sDayOfWeek == eDayOfWeek)
                                                {
                                                    if (doesDayConflict(sTime,eTime,startTime,stopTime))
                                                    {
                                                    	return true;
                                                    }
                                                } else
                                                    if (doesDayConflict(sTime, 24*60*60, startTime, stopTime))
                                                    {
                                                    	return true;
                                                    }
                                            }
                                        }
                                    }
                                } else // sDayOfWeek > eDayOfWeek: wraps around the end of the week
                                {
                                    // Masked days before the end weekday or after the start
                                    // weekday conflict outright, the two boundary days check only
                                    // their partial hours, and days strictly between the end and
                                    // start weekdays are skipped. Friday 20:00 to Tuesday 08:00
                                    // conflicts with a Saturday or Sunday bit but not with
                                    // Wednesday.
                                    for (int i = 0; i < 7; i++)
                                    {
                                        
                                        if (((cycleData & (1<<i)) == (1<<i))) // from weekmask
                                        {
                                            if (i < eDayOfWeek) return true; 
                                            else if (i == eDayOfWeek)
                                            {
                                                if (doesDayConflict(0, eTime, startTime,stopTime)) return true;
                                            }
                                            else if (i > sDayOfWeek) return true; 
                                            else if (i == sDayOfWeek) if (doesDayConflict(sTime, 24*60*60, startTime, stopTime)) return true;
                                        }
                                    }
                                }
                                // Reached only when no masked day met the span.
                                return false;
                            } else
                                return true; // length >= week
                        case MONTHLY: // day of month and time conflicts
                            // Spans of 31 days or more always conflict; shorter ones compare the
                            // cycle-day numbers of start, end and cycleData as plain integers.
                            if (length < (31*24*60*60)) // length < 31d (max possible)
                            {
                                // The start's day of month is not after the end's. cycleData equal
                                // to the start's cycle day is checked from sTime, cycleData equal
                                // to the end's is checked up to eTime, and a value strictly
                                // between them conflicts outright.
                                if (sDayOfMonth <= eDayOfMonth)
                                {
                                    if (sCycleDayOfMonth <= cycleData)
                                    {
                                        
                                        if (sCycleDayOfMonth == cycleData)
                                        {
                                            
                                            if (sCycleDayOfMonth == eCycleDayOfMonth)
                                            {
                                            	
                                                return doesDayConflict(sTime, eTime, startTime, stopTime);
                                            }
                                            return doesDayConflict(sTime,24*60*60,startTime,stopTime);
                                        } else if (cycleData < eCycleDayOfMonth)
                                        {
                                            System.out.println("true 1!!!!!!!!");
                                            return true;
                                        } else if (cycleData == eCycleDayOfMonth)
                                        {
                                            return doesDayConflict(0, eTime, startTime,stopTime);
                                        } else return false;
                                    } else return false;
                                } else
                                {
                                    // The day of month went back, so the span crossed into another
                                    // month. cycleData above the start's cycle day or below the
                                    // end's conflicts outright, and equality with either end
                                    // checks only that day's partial hours.
                                    if (sCycleDayOfMonth < cycleData)
                                    {
                                        System.out.println("true 2!!!!!!!!!!1");
                                        return true;
                                    }
                                    else if (cycleData < eCycleDayOfMonth)
                                    {
                                        System.out.println("true 3!!!!!!!!!!1");
                                        return true;
                                    }
                                    else if (sCycleDayOfMonth == cycleData)
                                    {
                                        if (eCycleDayOfMonth == cycleData)
                                        {
                                            return doesDayConflict(sTime,eTime,startTime,stopTime);
                                        }
                                        else
                                        {
                                            return doesDayConflict(sTime,24*60*60,startTime,stopTime);
                                        }
                                    }
                                    else if(eCycleDayOfMonth == cycleData)
                                    {
                                        return doesDayConflict(0, eTime, startTime, stopTime);
                                    }
                                    else return false;
                                }
                            } else
                            {
                                System.out.println("true 4!!!!!!!!!!");
                                return true;
                            }
                        // An unknown cycleType never conflicts with a singleton.
                        default: return false;
                    }
                }
            } else
                return false;
        }
        else if (!(s instanceof RecurrentSchedule) && this.embededSchedule != null && this.embededSchedule.isDataDriven() && s instanceof EventSchedule) return this.embededSchedule.conflicts(s);
        else return false;
    }
    
    /**
     * Checks whether [sTime, eTime] and [startTime, stopTime] overlap, ends inclusive, by testing
     * whether either range starts inside the other. When sTime > eTime, the first range wraps past
     * midnight and overlaps unless the second lies wholly in the gap: 22:00 to 02:00 against 10:00
     * to 12:00 returns false.
     */
    private final static boolean doesDayConflict(int sTime, int eTime, int startTime, int stopTime)
    {
        if (sTime <= eTime)
        {
            return (sTime <= startTime) && (startTime <= eTime) ||
                    (startTime <= sTime) && (sTime <= stopTime);
        } else if (!((sTime > stopTime) && (startTime > eTime)))
            return true;
        return false;
    }

    @Override
    public Schedule getEmbededSchedule() 
    {
        return embededSchedule;
    }
    /**
     * This and the accessors below forward to the embedded schedule, falling back to false, an
     * empty string, 0, 0 and a duration of 1 when nothing is embedded.
     */
    @Override
    public boolean isDataDriven() {
        if (embededSchedule == null) return false;
        return embededSchedule.isDataDriven();
    }
    @Override
    public String getSourceID() {
        if (embededSchedule == null) return "";
        return embededSchedule.getSourceID();
    }
    @Override
    public int getDataRangeMinimum() {
        if (embededSchedule == null) return 0;
        return embededSchedule.getDataRangeMinimum();
    }
    @Override
    public int getDataRangeMaximum() {
        if (embededSchedule == null) return 0;
        return embededSchedule.getDataRangeMaximum();
    }

    @Override
    public int getDuration() {
        if (embededSchedule == null) return 1;
        return embededSchedule.getDuration();
    }

    @Override
    public boolean completed(long time) {
        // A recurring schedule never finishes, whatever the time.
        return false;
    }

    @Override
    public  String getScheduledSequence()
    {
        // Gives the title from the first constructor, or, when a schedule is embedded, whatever
        // sequence that schedule reports.
        if (this.embededSchedule == null)
        {
            return this.sequenceTitle;
        } else return this.embededSchedule.getScheduledSequence();
    }

    @Override
    public  void deployPayload(Scheduler scheduler) {
        // do nothing
    }
    @Override
    public  boolean embedsSchedule() {
        if (embededSchedule == null) return false;
        return true;
    }

    @Override
    public  void write(DataOutput out, int requestedVersion) throws IOException {

        // The recurrence packet always comes first, followed by exactly one body: either the
        // sequence title packet or the embedded schedule's own serialization, which may nest
        // further.
        SchedulerDayBasedRecurrentPacket.writePacket(out,requestedVersion,priority,cycleType,cycleData,startHour,startMinute,stopHour,stopMinute);
        if (embededSchedule == null)
        {
            SchedulerSequencePacket.writePacket(out,requestedVersion,sequenceTitle);
        } else
        {
            embededSchedule.write(out, requestedVersion);
        }
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof DayBasedRecurrentSchedule)
        {
            DayBasedRecurrentSchedule schedule = (DayBasedRecurrentSchedule) o;
            // The sequence title is compared only when this object embeds nothing; otherwise the
            // embedded schedules decide, through their own equals.
            return this.priority == schedule.getPriority() &&
                    this.startHour == schedule.startHour &&
                    this.stopHour == schedule.stopHour &&
                    this.startMinute == schedule.startMinute &&
                    this.stopMinute == schedule.stopMinute &&
                    this.cycleType == schedule.cycleType &&
                    this.cycleData == schedule.cycleData &&
                    (this.embededSchedule == null ? this.sequenceTitle.equals(schedule.sequenceTitle):
                        this.embededSchedule.equals(schedule.embededSchedule));
                        
        }
        return false;
    }
    
    public int compareTo(Schedule o)
    {
        // Orders by priority first. For two schedules of this class it then orders by start time
        // of day ascending (8:00 against 9:30 gives 480 - 570 = -90), then by cycleType and
        // cycleData descending, then by sequence name. Against a SingletonSchedule this one sorts
        // first, and against any other class it sorts after.
        int diff = priority - o.getPriority();
        if (diff != 0) return diff;
        else if (this.equals(o)) return 0;
        else if (o instanceof DayBasedRecurrentSchedule)
        {
            DayBasedRecurrentSchedule schedule = (DayBasedRecurrentSchedule)o;
            diff = 60*startHour+startMinute - (60*schedule.startHour+schedule.startMinute);
            if (diff != 0) return diff;
            else
            {
                diff = schedule.cycleType - cycleType;
                if (diff != 0) return diff;
                else
                {
                    diff = schedule.cycleData-cycleData;
                    if (diff != 0) return diff;
                    else
                    {
                        return this.getScheduledSequence().compareTo(schedule.getScheduledSequence());
                    }
                }
            }
        } else if (o instanceof SingletonSchedule) return -1;
        else return 1;
    }

	/**
	 * Indexed by cycleData - 7, so it covers cycleData 7 (first Sunday) through 34 (fourth
	 * Saturday).
	 */
	private static final String MONTHLY_LABEL[] = {
		"first Sunday","first Monday","first Tuesday","first Wednesday","first Thursday","first Friday","first Saturday",		
		"second Sunday","second Monday","second Tuesday","second Wednesday","second Thursday","second Friday","second Saturday",		
		"third Sunday","third Monday","third Tuesday","third Wednesday","third Thursday","third Friday","third Saturday",		
		"fourth Sunday","fourth Monday","fourth Tuesday","fourth Wednesday","fourth Thursday","fourth Friday","fourth Saturday"};
  
	public String toString()
	{
        String data = "";
        String prefix = "";
        if(embededSchedule != null) {
            // Produces text such as the embedded schedule's own description, then " restricted to
            // weekly repeating schedule (Monday Friday ) from", followed by the formatted times.
            prefix = embededSchedule + " restricted to ";
        }        

        switch(cycleType) {
            case DAILY:
            	data = "";
            	break;
            case WEEKLY:
            	
            	data = "(" + 
					((cycleData & (1<<0)) == (1<<0) ? "Sunday " : "") +
            		((cycleData & (1<<1)) == (1<<1) ? "Monday " : "") +
            		((cycleData & (1<<2)) == (1<<2) ? "Tuesday " : "") +
            		((cycleData & (1<<3)) == (1<<3) ? "Wednesday " : "") +
            		((cycleData & (1<<4)) == (1<<4) ? "Thursday " : "") +
            		((cycleData & (1<<5)) == (1<<5) ? "Friday " : "") +
            		((cycleData & (1<<6)) == (1<<6) ? "Saturday " : "") +
            		")";
            	break;
            case MONTHLY:
            	data = "every " + MONTHLY_LABEL[cycleData-7] + " of the month";
            	break;
        }
        return prefix + CYCLE_TYPES[cycleType]+" repeating schedule " + data + " from " + 
                TimeUtilities.formatTime(startHour, startMinute) + " to "+ 
                TimeUtilities.formatTime(stopHour, stopMinute) + " ";
		
	}
     public int hashCode()
     {
        // Combines the fields that equals compares with the 17 and 37 multipliers, taking the
        // title's hash or the embedded schedule's hash by the same null test.
        int result = 17;
        result = 37*result + priority;
        result = 37*result + cycleType;
        result = 37*result + cycleData;
        result = 37*result + startHour;
        result = 37*result + startMinute;
        result = 37*result + stopHour;
        result = 37*result + stopMinute;
        if (embededSchedule == null)
        {
            result = 37*result + sequenceTitle.hashCode();
        } else
        {
            result = 37*result + embededSchedule.hashCode();
        }
        return result;
     }
        
}
