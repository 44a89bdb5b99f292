/*
 * Represents a titled sequence with nothing to show: no frames, stages or data blocks, zero
 * display time and an empty serialized form. Saving records the library ID on the entity before
 * storing it.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;

@Entity("messages")
public
final class EmptySequence
	extends Sequence
{
	public EmptySequence(String title)
	{
		// getTitle returns this value; the no-argument constructor uses an empty string instead.
		this.title = title;
	}
	
	/**
	 * Morphia constructor
	 */
	public EmptySequence() {
		this.title = "";
	}

	@Override
	public void save(Datastore ds, ObjectId libraryID) {
		this.libraryID = libraryID;
		ds.save(this);
	}
	
	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer displayBuffer,
		DisplayFontManager fontManager, OperatingEnvironment op, int drawDelay)
	{
		// Returns a new iterator on each call; it has no frames, so hasNext is false from the
		// start.
		return new EmptyIterator();
	}

	private final
	class EmptyIterator
		implements Iterator<DisplayFrame>
	{
		public EmptyIterator() {
		}

		@Override
		public
		final
		boolean hasNext() {
			return false;
		}

		@Override
		public
		final
		DisplayFrame next()
		{
			return null;
		}

		@Override
		public
		final
		void remove() {
			// ignore
		}
	}

	@Override
	public
	int getDisplayTime() {
		// Zero, matching the absence of any frame to display.
		return 0;
	}

	@Override
	public
	String getTitle() {
		return title;
	}

	@Override
	public
	String renderingProblem() {
		return null;
	}

	@Override
	public
	void invalidateDisplayCaches() {
		// ignore
	}

	@Override
	public
	SequenceStage[] getStages()
	{
		return new SequenceStage[0];
	}

	@Override
	public
	Sequence[] getDataBlocks()
	{
		// The empty NestedSequence array is returned as Sequence[]; with zero length nothing can
		// be stored in it.
		return new NestedSequence[0];
	}

	/**
	 * Produces zero bytes for any formatVersion.
	 */
	@Override
	public
	void write(DataOutput out, int formatVersion) throws IOException
	{
		// do nothing
	}

	@Override
	public
	void dispose() {
		// ignore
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
		return "[empty]";
	}
}
