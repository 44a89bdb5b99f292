/*
 * Checks that sequences written by Sequence.write read back equal through their stream
 * constructors, and tests a few text and frame helpers. The written helper writes to memory, reads
 * the leading unsigned byte as the block type, asserts it, and hands back the stream positioned
 * just after that byte for the constructor to read.
 */
package com.seltanex.formats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class MessageRoundTripTest {
	/**
	 * Block type 0 is expected for a Message and 1 for a SequenceBuffer; the stream is returned
	 * positioned after that byte.
	 */
	private static DataInputStream written(Sequence s, int formatVersion, int blockType) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		s.write(new DataOutputStream(bytes), formatVersion);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(blockType, in.readUnsignedByte());
		return in;
	}

	/**
	 * A 3 by 4 grid in which cells with an even i + j are white and the rest are gray at 40 *
	 * column; for example px[0][1] is gray 40 and px[1][1] is white.
	 */
	private static Image picture() {
		PictureElement[][] px = new PictureElement[3][4];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 4; j++)
				px[i][j] = (i + j) % 2 == 0 ? GrayscalePictureElement.WHITE : new GrayscalePictureElement(40 * j);
		return new Image(px, 2, 3, TextAreaBlock.NULL_ARRAY);
	}

	@Test
	public void messagesReadBackEqual() throws Exception {
		// One message of each content kind: static text, a dynamic string with a radar tag, a
		// picture, and two-line Sfm2 text.
		Message[] messages = {
			new Message(new StaticString("ROAD WORK AHEAD"), "work", 3000),
			new Message(new DynamicString("SPEED <Radar[\"--\"]:units=mph> MPH"), "radar", 2500),
			new Message(picture(), "pic", 1000),
			new Message(new Sfm2String(2, "LEFT LANE\nCLOSED"), "sfm2", 2000),
		};
		for (Message m : messages)
			for (int version : new int[] {0, -1}) {
				Message back = new Message(written(m, version, 0));
				assertEquals(m, back);
				assertEquals(m.getDisplayTime(), back.getDisplayTime());
			}
	}

	@Test
	public void sequenceBufferReadsBackAsEqualNestedSequence() throws Exception {
		SequenceBuffer buffer = new SequenceBuffer("two pages");
		buffer.addStage(new Message(new StaticString("LANE CLOSED"), "one", 2000), 2000, 5);
		buffer.addStage(new Message(picture(), "two", 1500), 1500, 0);
		// A buffer is written as block type 1 and comes back as a NestedSequence; its display time
		// of 3500 is the sum of the stage times 2000 and 1500.
		NestedSequence back = new NestedSequence(written(buffer, -1, 1));
		assertEquals(back, buffer);
		assertEquals(2, back.getStages().length);
		assertEquals(5, back.getStages()[0].transitionEffect);
		assertEquals(3500, back.getDisplayTime());
	}

	@Test
	public void lastLineWithoutNewlineIsKept() throws Exception {
		// The final line has no trailing newline but must still come back as its own line.
		assertArrayEquals(new String[] {"LEFT LANE", "CLOSED"}, SfmString.splitIntoLines("LEFT LANE\nCLOSED"));
	}

	@Test
	public void plainTextDropsAFontNamedAfterABackspace() throws Exception {
		// The expected text shows the newline turning into a space and the backspace-led font name
		// being dropped entirely.
		assertEquals("LEFT LANE CLOSED", Sfm2String.stripOutFormattingCharacters("LEFT LANE\n\b06CustomCLOSED"));
	}

	@Test
	public void blankSequenceShowsItsFrameAgainOnRepeat() throws Exception {
		BlankSequence blank = new BlankSequence();
		// One frame is taken from a first iterator; a new iterator must still have a frame to
		// give.
		blank.frameIterator(48, 27, null, null, null, 0).next();
		assertTrue(blank.frameIterator(48, 27, null, null, null, 0).hasNext());
	}
}
