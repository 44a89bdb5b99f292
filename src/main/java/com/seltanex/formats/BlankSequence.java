/*
 * Represents a sequence that plays one blank 2000 ms frame. A lazily built SequenceBuffer holding
 * a single Message of an empty string backs the stages, data blocks and serialized form. Display
 * frames come from a cached transient iterator that yields one cleared frame and is rebuilt when
 * consumed, resized, invalidated or disposed. Equality accepts any BlankSequence and any Sequence
 * shaped like this one.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.PictureElement;
import com.seltanex.solarnet.MessageBoardDisplayInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Transient;

/**
 * A sequence that renders as a single, blank frame.  Used to display nothing at all.
 * 
 */
@Entity("messages")
public class BlankSequence
	extends Sequence
{

	/**
	 * Morphia constructor
	 */
	public BlankSequence() {
	}
	
	@Override
	public void save(Datastore ds, ObjectId libraryID) {
		ds.save(this);
	}

	public BlankSequence(int width, int height) {
		
	}

	@Override
	public String getTitle() {
		return "_blank";
	}

	@Override
	public SequenceStage[] getStages() {
		return getBuffer().getStages();
	}

	@Override
	public Sequence[] getDataBlocks() {
		return getBuffer().getDataBlocks();
	}
	
	/**
	 * Null until getBuffer first runs; within this class every buffer-backed method goes through
	 * getBuffer rather than reading the field.
	 */
	SequenceBuffer buffer = null;
	private SequenceBuffer getBuffer() {
		if (buffer == null)
		{
			buffer = new SequenceBuffer("_blank");
			buffer.addStage(new Message(new StaticString(""), "_blank", 2000), 2000, 0);
		}
		return buffer;
	}

	@Override
	public void write(DataOutput out, int formatVersion) throws IOException {
		getBuffer().write(out, formatVersion);
	}

	@Override
	public int getDisplayTime() {
		return 2000;
	}

	@Override
	public void dispose() {
		fi = null;
	}

	@Override
	public String renderingProblem() {
		return null;
	}

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer displayBuffer,
			DisplayFontManager fontManager, OperatingEnvironment op, int drawDelay)
	{
		// Reuses the cached iterator only while its frame is unconsumed and matches the requested
		// size; e.g. after next() has returned the 100x20 frame, the following call builds a fresh
		// one, so the blank frame plays again.
		if (fi == null || !fi.ready || fi.displayFrame.width != width || fi.displayFrame.height != height)
			fi = new FrameIterator(width, height);
		
		return fi;
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * This method rebuilds the blank frame at the current size.
	 */
	@Override
	public void invalidateDisplayCaches() {
		// Rebuilds at the last known size; with no iterator yet there is no size to rebuild at,
		// and frameIterator creates one on demand.
		if (fi != null && fi.displayFrame != null) {
			fi = new FrameIterator(fi.displayFrame.width, fi.displayFrame.height);
		}
	}
	
	@Transient
	private FrameIterator fi;
	
	/**
	 * Iterator over blank images!  Generates them, caches them, and supplies them to the engine as if they were two
	 * second sequences of empty black screen.
	 */
	private final class FrameIterator implements Iterator<DisplayFrame>
	{
		/**
		 * True until next() hands out the frame, so the iterator yields exactly one frame.
		 */
		boolean ready;
		private final DisplayFrame displayFrame;
		
		FrameIterator(int width, int height) {
			this.displayFrame = new DisplayFrame(width, height);
			this.displayFrame.setDisplayTime(2000);
			
			PictureElement[][] pixels = displayFrame.getPixels();
			PictureElement.clear(pixels, width, height);
			
			ready = true;
		}

		@Override
		public boolean hasNext() {
			return ready;
		}

		@Override
		public DisplayFrame next() {
			ready = false;
			return displayFrame;
		}

		@Override
		public void remove() {
			// ignore
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof BlankSequence) {
			return true;
			
		} else if (o instanceof Sequence) {
			Sequence sequence = (Sequence) o;
			// Matches another Sequence shaped like this one: titled "_blank" with exactly one data
			// block, which is a Message.
			if (!"_blank".equals(sequence.getTitle())) {
				return false;
			}
			
			Sequence[] dataBlocks = sequence.getDataBlocks();
			if (dataBlocks.length != 1) {
				return false;
			}
			
			if (!(dataBlocks[0] instanceof Message)) {
				return false;
			}
			
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String getMessageText() {
		return "";
	}
	
	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) {
		return new MultiBuilder().add("");
	}

	@Override
	public String debugAsText() {
		return "[blank]";
	}
	
}
