package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.OperatingEnvironment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * One step of a sequence: which of its blocks to show, for how long, and the transition code
 * (see SpecialEffects) into the next step. Written as int target index, int display time in
 * milliseconds, u8 transition.
 */
@Embedded
public class SequenceStage
{
	/**
	 * Written as one byte and read back unsigned, so only 0 to 255 round-trip.
	 */
	public int transitionEffect;
	private int displayTime;
	private int targetIndex;

	/**
	 * Never persisted. After read() or a Morphia load it is null until the owner resolves
	 * targetIndex, and frameIterator and invalidateDisplayCaches need it set.
	 */
	@Transient
	private Sequence target;

	/**
	 * Morphia constructor
	 */
	public SequenceStage() {
	}

	/**
	 * Copies all but the target, which the copy's owner sets.
	 */
	public SequenceStage(SequenceStage stage) {
		this(null, stage.targetIndex, stage.displayTime, stage.transitionEffect);
	}

	SequenceStage(Sequence target, int targetIndex, int displayTime, int transitionEffect) {
		this.target = target;
		this.targetIndex = targetIndex;
		this.displayTime = displayTime;
		this.transitionEffect = transitionEffect;
	}

	public static SequenceStage read(DataInput in, int formatVersion) throws IOException {
		// Java evaluates arguments left to right, so this matches the write order: index, time,
		// transition.
		return new SequenceStage(null, in.readInt(), in.readInt(), in.readUnsignedByte());
	}

	public void write(DataOutput out, int formatVersion) throws IOException {
		out.writeInt(targetIndex);
		out.writeInt(displayTime);
		out.writeByte(transitionEffect);
	}

	public int getTargetIndex() {return targetIndex;}
	public Sequence getTarget() {return target;}
	public void setTarget(Sequence target) {this.target = target;}
	public int getDisplayTime() {return displayTime;}

	/**
	 * A message target is shown for this stage's time rather than its own.
	 */
	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		// A Message's own display time is ignored here; its data runs for the stage's displayTime.
		if(target instanceof Message)
			return ((Message)target).getData().frameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
		return target.frameIterator(width, height, buffer, fontManager, env, drawDelay);
	}

	public void invalidateDisplayCaches() {
		target.invalidateDisplayCaches();
	}

	@Override
	public boolean equals(Object o) {
		// The target is not compared. Stages with the same index, time and transition are equal
		// even if their targets differ.
		if(!(o instanceof SequenceStage))
			return false;
		SequenceStage s = (SequenceStage)o;
		return targetIndex == s.targetIndex && displayTime == s.displayTime && transitionEffect == s.transitionEffect;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals().
		return (targetIndex * 31 + displayTime) * 31 + transitionEffect;
	}
}
