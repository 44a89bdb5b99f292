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
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * Anything a board can show: a single message or a sequence of them. Written to streams as a
 * block type byte (0 message, 1 nested sequence) then the block; a format version of 0 is the
 * old layout without annotations, -1 (written as 255) the newest.
 */
@Entity("messages")
public abstract class Sequence
{
	/**
	 * Morphia stores this as the document's _id in the "messages" collection.
	 */
	@Id
	public ObjectId mongoID;
	/**
	 * Passed to save(); the Morphia mapping of the subclasses decides where it is stored.
	 */
	protected ObjectId libraryID;
	protected String title;

	public abstract Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay);
	public abstract int getDisplayTime();
	public abstract String getTitle();
	public abstract String renderingProblem();
	public abstract void invalidateDisplayCaches();
	public abstract SequenceStage[] getStages();
	public abstract Sequence[] getDataBlocks();
	/**
	 * A formatVersion of 0 must leave out annotations so older readers can parse the block.
	 */
	public abstract void write(DataOutput out, int formatVersion) throws IOException;
	public abstract void dispose();
	public abstract String getMessageText();
	public abstract MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException;
	public abstract String debugAsText();
	public abstract void save(Datastore ds, ObjectId libraryID);

	/**
	 * Sequences without annotations all return the same shared array, so callers must not write
	 * into it.
	 */
	public Annotation[] getAnnotations() {
		return Annotation.NULL_ARRAY;
	}
}
