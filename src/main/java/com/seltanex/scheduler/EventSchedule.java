package com.seltanex.scheduler;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

/**
 * Shows a sequence for a duration whenever a data source reports a value within a range. It is
 * armed from the start and never ends. Written as scheduler packet 4 (unterminated event): u8 4,
 * u8 priority, UTF source id, int minimum, int maximum, int duration, UTF title.
 */
public class EventSchedule extends Schedule
{
	private final String sourceID, sequenceTitle;
	private final int minimum, maximum, duration;

	public EventSchedule(int priority, String sourceID, int minimum, int maximum, int duration, String sequenceTitle) {
		super(priority);
		this.sourceID = sourceID;
		this.minimum = minimum;
		this.maximum = maximum;
		this.duration = duration;
		this.sequenceTitle = sequenceTitle;
	}

	@Override
	public void write(DataOutput out, int requestedVersion) throws IOException {
		// The field order and widths are the packet layout. Priority goes out as its low 8 bits,
		// and requestedVersion does not change the layout.
		out.writeByte(4);
		out.writeByte(priority);
		out.writeUTF(sourceID);
		out.writeInt(minimum);
		out.writeInt(maximum);
		out.writeInt(duration);
		out.writeUTF(sequenceTitle);
	}

	@Override
	public String getScheduleType() {return "Event";}
	@Override
	public int getDuration() {return duration;}
	@Override
	public boolean isDataDriven() {return true;}
	@Override
	public boolean isDataInRange(int data) {return minimum <= data && data <= maximum;}
	@Override
	public String getSourceID() {return sourceID;}
	@Override
	public int getDataRangeMinimum() {return minimum;}
	@Override
	public int getDataRangeMaximum() {return maximum;}

	/**
	 * Events of one source conflict when their ranges overlap.
	 */
	@Override
	protected boolean myConflicts(Schedule s) {
		// Inclusive overlap: ranges 10 to 20 and 20 to 30 of one source conflict. Kinds other than
		// events never conflict with an event here.
		return s instanceof EventSchedule && sourceID.equals(s.getSourceID()) && minimum <= s.getDataRangeMaximum() && s.getDataRangeMinimum() <= maximum;
	}

	@Override
	public boolean isActive(long time) {return true;}
	@Override
	public String getScheduledSequence() {return sequenceTitle;}
	@Override
	protected int order() {return 0;}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof EventSchedule))
			return false;
		EventSchedule s = (EventSchedule)o;
		// Priority takes part, so one event at two priorities counts as two schedules.
		return priority == s.priority && sourceID.equals(s.sourceID) && minimum == s.minimum && maximum == s.maximum && duration == s.duration && sequenceTitle.equals(s.sequenceTitle);
	}

	@Override
	public int hashCode() {
		return Objects.hash(priority, sourceID, minimum, maximum, duration, sequenceTitle);
	}

	@Override
	public String toString() {
		return "\"" + sequenceTitle + "\" when " + sourceID + " is " + minimum + " to " + maximum;
	}
}
