/*
 * Holds a sequence as an ordered list of stages, each pointing by index at one content block,
 * where a block is either a Message or another NestedSequence, so sequences can nest. Content
 * comes from Morphia storage, from a copy of another Sequence or from a binary stream; each path
 * builds the blocks first and only then links each stage to blocks[targetIndex]. Playback goes
 * through one cached inner iterator that walks the stages in order, pulls frames from each stage's
 * own iterator and stamps the stage's transition effect on its final frame. The text, MULTI and
 * debug outputs likewise visit the stage targets in stage order.
 */
package com.seltanex.formats;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.PostLoad;
import org.mongodb.morphia.annotations.Transient;

@Entity("messages")
public final class NestedSequence extends Sequence
{
	public static final String LOG_ID = "NEST_SEQ";
	
	/**
	 * Play order; each stage stores an index into blocks and is linked to the block at that index
	 * after loading.
	 */
	@Embedded
	private SequenceStage[] stages;
	
	@Embedded
	private Sequence[] blocks;

	/**
	 * Empty annotations use the shared NULL_ARRAY; when both sides hold the same array, equals
	 * skips the element comparison.
	 */
	@Embedded
	Annotation[] annotations = Annotation.NULL_ARRAY;
	
	
	/**
	 * Morphia calls this after loading; the stored stages carry only target indexes, so each is
	 * relinked to the loaded block at that index, and every index must lie within blocks.
	 */
	@PostLoad
	private void morphiaPostLoad()
	{
		if(stages != null) {
			for (SequenceStage stage : stages) {
				stage.setTarget(blocks[stage.getTargetIndex()]); 
			}
		}
	}
	
	/**
	 * Sets the inherited libraryID first so the saved document carries it.
	 */
	public void save(Datastore ds, ObjectId libraryID) {
		this.libraryID = libraryID;
		ds.save(this);
	}
	
	public NestedSequence() {
	    super();
	}
	
	/**
	 * Deep copy of any Sequence: blocks are copied first because each new stage is linked to the
	 * copied block at the same index, not to the source's block. Message blocks use Message's copy
	 * constructor, and every other block type is rebuilt as a NestedSequence.
	 */
	public NestedSequence(Sequence seq)
	{
		SequenceStage[] stagesToCopy = seq.getStages();
		Sequence[] blocksToCopy = seq.getDataBlocks();
		
		title = seq.getTitle();
		stages = new SequenceStage[stagesToCopy.length];
		blocks = new Sequence[blocksToCopy.length];
		
		for(int i = 0; i < blocks.length; i++) {
			if(blocksToCopy[i] instanceof Message)
				blocks[i] = new Message((Message)blocksToCopy[i]);
			else
				blocks[i] = new NestedSequence(blocksToCopy[i]);
		}
		
		for(int i = 0; i < stages.length; i++) {
			stages[i] = new SequenceStage(stagesToCopy[i]);
			stages[i].setTarget(blocks[stagesToCopy[i].getTargetIndex()]);
		}
		
		Annotation[] seq_annotations = seq.getAnnotations();
		if(seq_annotations.length > 0) {
			annotations = new Annotation[seq_annotations.length];
			for(int i = 0; i < seq_annotations.length; i++)
				annotations[i] = seq_annotations[i].copy();
		} else
			annotations = Annotation.NULL_ARRAY;
	}
	
	/**
	 * Does not read the leading block-type byte that write emits; the switch below consumes it for
	 * nested blocks before calling this constructor. Then reads the version byte, the UTF title,
	 * an annotation count byte and the annotations when the version is above 0, the stage and
	 * block counts, an extra int for version 0, the stages, and the blocks, each preceded by a
	 * type byte.
	 */
	public NestedSequence(DataInput in) throws IOException
	{		
		int formatVersion = in.readUnsignedByte();
		title = in.readUTF();
		
		if(formatVersion > 0) {
			int count = in.readUnsignedByte();
			if(count > 0) {
				annotations = new Annotation[count];
				for(int i = 0; i < count; i++)
					annotations[i] = Annotation.read(in);
			} else
				annotations = Annotation.NULL_ARRAY;
		} else
			annotations = Annotation.NULL_ARRAY;
		
		stages = new SequenceStage[in.readInt()];
		blocks = new Sequence[in.readInt()];
		
		// format version 0 carries an unused annotation count
		if(formatVersion == 0)
			in.readInt();
		
		// Stages are read before the blocks exist, so their targets are linked only after the
		// block loop.
		for(int i = 0; i < stages.length; i++)
			stages[i] = SequenceStage.read(in, formatVersion);
	
		for(int i = 0; i < blocks.length; i++) {
			int blockType = in.readUnsignedByte();
			switch(blockType)
			{
				case 0: // message
					blocks[i] = new Message(in);
					break;
				case 1: // nested sequence
					blocks[i] = new NestedSequence(in);
					break;
				default:
					throw new IOException("Unknown sequence block type ("+blockType+")");
			}
		}
		
		for(int i = 0; i < stages.length; i++)
			stages[i].setTarget(blocks[stages[i].getTargetIndex()]);
	}
	
	
	/**
	 * Writes the type byte 1 that the reader's switch maps back to a NestedSequence, then the
	 * fields in the order the DataInput constructor expects; nested blocks are written with the
	 * same formatVersion and write their own type byte.
	 */
	public void write(DataOutput out, int formatVersion) throws IOException
	{
		out.writeByte(1); // block type: nested sequence
		out.writeByte(formatVersion);
		out.writeUTF(title);
		
		if(formatVersion != 0) {
			out.writeByte(annotations.length);
			for(Annotation a : annotations)
				a.write(out);
		}
			
		
		out.writeInt(stages.length);
		out.writeInt(blocks.length);
		if(formatVersion==0)
			out.writeInt(0);
		
		for(SequenceStage stage : stages)
			stage.write(out, formatVersion);

		for(Sequence block : blocks)
			block.write(out, formatVersion);
	}
	
	
	public void invalidateDisplayCaches() {
		for (SequenceStage stage : stages) {
			stage.invalidateDisplayCaches();
		}
	}
	
	public void dispose() {
		itr = null;
		for(int i = 0; i < blocks.length; i++)
			blocks[i].dispose();
	}
	
	public SequenceStage[] getStages() {return stages;}
	public Sequence[] getDataBlocks() {return blocks;}
	public String getTitle() {return title;}
	public void setTitle(String newTitle) {title = newTitle;}
	public Annotation[] getAnnotations() {return annotations;}

	/**
	 * Total of the stages' display times; for example, stages of 1000 and 200 give 1200, and no
	 * stages give 0.
	 */
	public int getDisplayTime()
	{
		int dt = 0;
		for(int i = 0; i < stages.length; i++)
			dt += stages[i].getDisplayTime();
		return dt;
	}
	

	/**
	 * Returns null until frameIterator has created the cached iterator; after that it returns the
	 * first non-null problem reported by a stage target, checked in stage order.
	 */
	public String renderingProblem() {
		if (itr == null) return null;
		for(int i = 0; i < stages.length; i++) {
			String ret = stages[i].getTarget().renderingProblem();
			if (ret != null) return ret;
		}
		
		return null;
	}

	/**
	 * Cached across calls and not persisted; dispose clears it.
	 */
	@Transient
	SequenceFrameIterator itr = null;
	/**
	 * The first call builds the iterator with these arguments. Later calls only rewind the same
	 * object to stage 0, so they keep the first call's size, buffer, fonts, environment and delay,
	 * and every caller shares one iterator position.
	 */
	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		if (itr == null) {
			return itr = new SequenceFrameIterator(width, height, buffer, fontManager, env, drawDelay);
		}
		itr.reset();
		return itr;
	}
	
	private class SequenceFrameIterator implements Iterator<DisplayFrame>
	{
		final DisplayFontManager fontManager;
	
		final int width;
		final int height;
		final int drawDelay;
		
		final OperatingEnvironment env;
		final DisplayBuffer buffer;
		
		int stage;
		Iterator<DisplayFrame> iterator;
		
		public SequenceFrameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
			this.width = width;
			this.height = height;
			
			this.buffer = buffer;
			
			this.fontManager = fontManager;
			
			this.env = env;
			
			this.drawDelay = drawDelay;
		
			reset();
		}
		
		/**
		 * Rewinds to stage 0 and opens that stage's frame iterator; with no stages it only logs,
		 * leaving iterator as it was.
		 */
		public void reset() {
			stage = 0;
			if(stages.length>0) {
				iterator = stages[stage].frameIterator(width, height, buffer, fontManager, env, drawDelay);
			}
			else {
				Log.warn(LOG_ID, "Sequence "+title+" has a stage length of "+stages.length);
			}
		}
		
		/**
		 * Returns true while any later stage remains, even if the current stage is exhausted,
		 * because next opens the following stage itself; on the last stage it defers to that
		 * stage's iterator.
		 */
		public boolean hasNext()
		{
			if(stage < stages.length - 1)
				return true;
			
			if(stages.length>0) {
				return iterator != null && iterator.hasNext();
			}
			else
				return false;
		}

		/**
		 * Takes frames from the current stage until it is exhausted, then advances one stage and
		 * returns that stage's first frame at once. A frame after which its stage's iterator has
		 * nothing left gets that stage's transition effect. For example, stage A with two frames
		 * and stage B with one yield A1, A2 carrying A's transition, then B1 carrying B's, after
		 * which hasNext is false.
		 */
		public DisplayFrame next()
		{
			DisplayFrame next = null;
			
			if(iterator.hasNext())
			{
				next = iterator.next();
				
				if(!iterator.hasNext())
					next.transition = stages[stage].transitionEffect;
			}
			else if(stage < stages.length - 1)
			{
				stage++;

				iterator = stages[stage].frameIterator(width, height, buffer, fontManager, env, drawDelay);
				next = iterator.next();

				if(!iterator.hasNext())
					next.transition = stages[stage].transitionEffect;
			}
			else {
			    // Reached only when next is called past the end; returns null.
			    System.out.println("NestedSequence.FrameIterator.next: ERROR! Someone has called next when hasNext returned false!");
				next = null;
			}
			
			return next;
		}
		
		public void remove()
		{
			throw new UnsupportedOperationException("removing is not supported");
		}
	}


	@Override
	public String toString() {
		return title;
	}

	/**
	 * Accepts any Sequence and compares titles, then stages and blocks position by position, then
	 * annotations; annotations are matched regardless of order, so [a, b] equals [b, a].
	 */
	@Override
	public boolean equals(Object o)
	{
		if(o == null)
			return false;

		if(this == o)
			return true;

		if(!(o instanceof Sequence))
			return false;

		Sequence s = (Sequence)o;

		SequenceStage[] s_stages = s.getStages();
		Sequence[] s_blocks = s.getDataBlocks();
		Annotation[] s_annotations = s.getAnnotations();


		if(!title.equals(s.title))
			return false;

		if(stages.length != s_stages.length)
			return false;

		if(blocks.length != s_blocks.length)
			return false;

		for(int i = 0; i < stages.length; i++)
			if(!stages[i].equals(s_stages[i]))
				return false;

		for(int i = 0; i < blocks.length; i++)
			if(!blocks[i].equals(s_blocks[i]))
				return false;

		if(annotations != s_annotations) {
			if(annotations.length != s_annotations.length)
				return false;

			for(Annotation a : annotations) {
				boolean found = false;
				for(Annotation b : s_annotations)
					if(a.equals(b))
						found = true;

				if(!found)
					return false;
			}
		}

		return true;


	}


	/**
	 * Folds stage, block and annotation hashes in order; each step shifts the running code left 3
	 * and right 5 and XORs in the element hash. The title is not used.
	 */
	@Override
	public int hashCode()
	{
		int code = 0;
		for(SequenceStage s : stages)
			code = ((code<<3)^s.hashCode()^(code>>5));
		for(Sequence s : blocks)
			code = ((code<<3)^s.hashCode()^(code>>5));
		for(Annotation a : annotations)
			code = ((code<<3)^a.hashCode()^(code>>5));
		return code;
	}

	/**
	 * Joins each stage target's text in stage order, appending the separator between entries but
	 * not after the last; with no stages, stop is -1 and the result is empty.
	 */
	@Override
	public String getMessageText() {
		StringBuilder sb = new StringBuilder();
		int stop = stages.length - 1;
		for(int i = 0; i <= stop; i++) {
			SequenceStage s = stages[i];
			sb.append(s.getTarget().getMessageText());
			if(i < stop)
				sb.append(" |\n ");
		}
		return sb.toString();
	}

	/**
	 * Appends each stage target's MULTI in stage order; a target whose text does not fit throws
	 * and aborts the whole build.
	 */
	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
			throws TextDoesNotFitOnDisplayException {
		MultiBuilder mb = new MultiBuilder();
		for(SequenceStage s : stages)
			mb.add(s.getTarget().toMulti(mbDisplayInfo));
		return mb;
	}

	/**
	 * Same joining as getMessageText, but with each target's toString.
	 */
	@Override
	public String debugAsText() {
		StringBuilder sb = new StringBuilder();
		int stop = stages.length - 1;
		for(int i = 0; i <= stop; i++) {
			SequenceStage s = stages[i];
			sb.append(s.getTarget().toString());
			if(i < stop)
				sb.append(" |\n ");
		}
		return sb.toString();
	}
}
