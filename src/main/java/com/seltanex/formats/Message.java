/*
 * Holds one MessageData with a title, a display time in milliseconds and annotations, and answers
 * every Sequence call by passing it to that data, handing the message's own display time in for
 * playback. The stream constructor reads fields in the same order that write puts them after the
 * block type byte, so the two must change together. Annotations appear in the stream only when the
 * format version is not 0. A message acts as a one-stage sequence whose only data block is itself,
 * and copies get their own data by a write-then-read round trip.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.bson.types.ObjectId;
import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Entity;

/**
 * A single page: one MessageData shown for a time. Written as u8 0 (block type), u8 format
 * version, UTF title, int display time in milliseconds, for versions other than 0 u8 annotation
 * count and the annotations, then the data (tag byte and content).
 */
@Entity("messages")
public class Message extends Sequence
{
	/** Display time of a message made from its data alone. */
	public static final int DEFAULT_DISPLAY_TIME = 2000;

	@Embedded
	private MessageData data;
	private int displayTime;
	@Embedded
	private Annotation[] annotations = Annotation.NULL_ARRAY;

	/**
	 * Morphia constructor
	 */
	public Message() {
	}

	public Message(MessageData data) {
		// The title comes from the data itself, and the display time is the 2000 ms default.
		this(data, data.getTitle(), DEFAULT_DISPLAY_TIME);
	}

	public Message(MessageData data, String title, int displayTime) {
		this.data = data;
		this.title = title;
		this.displayTime = displayTime;
	}

	/**
	 * A copy with its own data, made by writing the data and reading it back.
	 */
	public Message(Message m) {
		// Writing the data to bytes and reading it back gives the copy a separate MessageData
		// object rather than a shared one.
		this(copy(m.data), m.title, m.displayTime);
		// Each annotation is copied through its own copy(); a source with no annotations gives an
		// empty array.
		annotations = new Annotation[m.annotations.length];
		for(int i = 0; i < annotations.length; i++)
			annotations[i] = m.annotations[i].copy();
	}

	/**
	 * Reads what follows the block type byte.
	 */
	public Message(DataInput in) throws IOException {
		// Any version other than 0 means an annotation block follows; a version of -1 comes back
		// as 255 from readUnsignedByte, which still counts as nonzero.
		int formatVersion = in.readUnsignedByte();
		title = in.readUTF();
		displayTime = in.readInt();
		if(formatVersion != 0) {
			// The count is one unsigned byte, so 0 to 255 annotations.
			annotations = new Annotation[in.readUnsignedByte()];
			for(int i = 0; i < annotations.length; i++)
				annotations[i] = Annotation.read(in);
		}
		// The data comes last, as in write; its tag byte picks the subclass, and an unknown tag
		// makes MessageData.read throw IOException.
		data = MessageData.read(in);
	}

	/**
	 * The streams here are in memory, so an IOException is rethrown unchecked instead of being
	 * declared.
	 */
	private static MessageData copy(MessageData data) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			data.write(new DataOutputStream(bytes));
			return MessageData.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} catch(IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public void write(DataOutput out, int formatVersion) throws IOException {
		// The reader of the enclosing stream takes this block type byte before calling the
		// DataInput constructor, which starts at the version byte.
		out.writeByte(0); // block type: message
		// writeByte keeps the low 8 bits, so version -1 goes out as 255.
		out.writeByte(formatVersion);
		out.writeUTF(title);
		out.writeInt(displayTime);
		if(formatVersion != 0) {
			// The count is one byte, which matches the unsigned read in the stream constructor.
			out.writeByte(annotations.length);
			for(Annotation a : annotations)
				a.write(out);
		}
		data.write(out);
	}

	@Override
	public void save(Datastore ds, ObjectId libraryID) {
		// The library ID is set on the entity before Morphia saves it, so the stored document
		// carries it.
		this.libraryID = libraryID;
		ds.save(this);
	}

	public MessageData getData() {return data;}
	@Override
	public int getDisplayTime() {return displayTime;}
	@Override
	public String getTitle() {return title;}
	@Override
	public Annotation[] getAnnotations() {return annotations;}

	@Override
	public SequenceStage[] getStages() {
		// A single stage that points at block index 0 (this message), runs for the full display
		// time and uses transition effect 0.
		return new SequenceStage[] {new SequenceStage(this, 0, displayTime, 0)};
	}

	@Override
	public Sequence[] getDataBlocks() {
		return new Sequence[] {this};
	}

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		return data.frameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
	}

	@Override
	public String renderingProblem() {return data.renderingProblem();}
	@Override
	public void invalidateDisplayCaches() {data.invalidateDisplayCaches();}
	@Override
	public void dispose() {data.dispose();}
	@Override
	public String getMessageText() {return data.getPrettyText();}
	@Override
	public String debugAsText() {return data.getPrettyText();}

	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException {
		return data.toMulti(mbDisplayInfo);
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof Message))
			return false;
		Message m = (Message)o;
		// Equality needs title, display time, data and annotations to match. The hash leaves
		// annotations out, so equal messages still hash alike.
		return Objects.equals(title, m.title) && displayTime == m.displayTime && data.equals(m.data) && Arrays.equals(annotations, m.annotations);
	}

	@Override
	public int hashCode() {
		return Objects.hash(title, displayTime, data);
	}

	@Override
	public String toString() {
		return title;
	}
}
