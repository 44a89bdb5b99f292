/*
 * Collects stages and the distinct blocks they point at. Writing, saving, playing, text, MULTI
 * conversion, equality and hashing all go to a NestedSequence that is built from this buffer on
 * demand and cached. addStage, setTitle and dispose dispose the cached one and drop it, so the
 * next use rebuilds it from the current stages. renderingProblem and invalidateDisplayCaches only
 * act on a NestedSequence that already exists and never build one.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Transient;

/**
 * A sequence being put together stage by stage. It is written, stored and played as the
 * NestedSequence of its stages, which is what a reader gets back.
 */
@Entity("messages")
public class SequenceBuffer extends Sequence
{
	@Embedded
	private ArrayList<SequenceStage> stages = new ArrayList<SequenceStage>();
	@Embedded
	private ArrayList<Sequence> blocks = new ArrayList<Sequence>();
	@Transient
	private NestedSequence nested;

	public SequenceBuffer() {
		this("");
	}

	public SequenceBuffer(String title) {
		this.title = title;
	}

	/**
	 * Adds a stage showing the target; a target added before is shared, not stored again.
	 */
	public void addStage(Sequence target, int displayTime, int transitionEffect) {
		// The search compares by identity, not equals. Adding A, B, A gives blocks [A, B] and
		// stage indexes 0, 1, 0, while an equal but separate object gets its own block.
		int index = 0;
		while(index < blocks.size() && blocks.get(index) != target)
			index++;
		if(index == blocks.size())
			blocks.add(target);
		stages.add(new SequenceStage(target, index, displayTime, transitionEffect));
		// The cached nested form no longer matches the stages, so it is dropped.
		changed();
	}

	public void setTitle(String title) {
		this.title = title;
		changed();
	}

	/**
	 * Disposes the old nested form before dropping it.
	 */
	private void changed() {
		if(nested != null)
			nested.dispose();
		nested = null;
	}

	private NestedSequence nested() {
		if(nested == null)
			nested = new NestedSequence(this);
		return nested;
	}

	@Override
	public String getTitle() {return title;}
	@Override
	public SequenceStage[] getStages() {return stages.toArray(new SequenceStage[0]);}
	@Override
	public Sequence[] getDataBlocks() {return blocks.toArray(new Sequence[0]);}

	@Override
	public int getDisplayTime() {
		// The sum of the stage display times; a buffer with no stages gives 0.
		int time = 0;
		for(SequenceStage s : stages)
			time += s.getDisplayTime();
		return time;
	}

	@Override
	public void write(DataOutput out, int formatVersion) throws IOException {
		// The nested form is written, so reading the stream back gives a NestedSequence, not a
		// SequenceBuffer.
		nested().write(out, formatVersion);
	}

	@Override
	public void save(Datastore ds, ObjectId libraryID) {
		// The nested form is stored, not this object, and it takes the library ID.
		nested().save(ds, libraryID);
	}

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		return nested().frameIterator(width, height, buffer, fontManager, env, drawDelay);
	}

	@Override
	public String renderingProblem() {
		// Null when no nested form has been built since the last change.
		return nested == null ? null : nested.renderingProblem();
	}

	@Override
	public void invalidateDisplayCaches() {
		if(nested != null)
			nested.invalidateDisplayCaches();
	}

	@Override
	public void dispose() {
		changed();
	}

	@Override
	public String getMessageText() {return nested().getMessageText();}
	@Override
	public String debugAsText() {return nested().debugAsText();}

	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException {
		return nested().toMulti(mbDisplayInfo);
	}

	@Override
	public boolean equals(Object o) {
		// After the identity check, o is compared with the nested form, which is built first if
		// needed.
		return o == this || nested().equals(o);
	}

	@Override
	public int hashCode() {
		// Taken from the nested form, so equal objects hash alike.
		return nested().hashCode();
	}

	@Override
	public String toString() {
		return title;
	}
}
