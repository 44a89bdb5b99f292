package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * Text with live data-source tags, &lt;id["alternate"]:key=value&gt; for text sources and
 * &lt;graphic sourceID="id"&gt;&lt;alternate&gt;...&lt;/alternate&gt;&lt;param
 * name="key"&gt;value&lt;/param&gt;&lt;/graphic&gt; for graphics. Playing it subscribes to its
 * sources; a source shows its alternate text. Written as tag 2 and the text as UTF.
 */
@Embedded
public class DynamicString extends TextData
{
	/** A text source tag; groups: source id, alternate text, parameter key and value. */
	public static final Pattern TAG_PATTERN = Pattern.compile("<([^<>\\[\\]:\"/]+)(?:\\[\"([^\"]*)\"\\])?(?::([^=>]*)=([^>]*))?>");
	private static final Pattern GRAPHIC_PATTERN = Pattern.compile("<graphic sourceID=\"([^\"]*)\">(?:<alternate>(.*?)</alternate>)?(?:<param(?: name=\"([^\"]*)\")?>(.*?)</param>)?</graphic>");

	@Transient
	private OperatingEnvironment env;
	@Transient
	private ArrayList<String[]> sources;
	@Transient
	private String problem;

	/**
	 * Morphia constructor
	 */
	public DynamicString() {
	}

	public DynamicString(String text) {
		super(text);
	}

	DynamicString(DataInput in) throws IOException {
		super(in);
	}

	@Override
	protected int tag() {
		return 2;
	}

	/**
	 * Source id and argument ("key=value" or "") of every tag.
	 */
	private ArrayList<String[]> sources() {
		ArrayList<String[]> list = new ArrayList<String[]>();
		Matcher graphics = GRAPHIC_PATTERN.matcher(text);
		while(graphics.find())
			list.add(source(graphics));
		Matcher tags = TAG_PATTERN.matcher(graphics.replaceAll(""));
		while(tags.find())
			list.add(source(tags));
		return list;
	}

	private static String[] source(Matcher m) {
		return new String[] {m.group(1), m.group(4) == null ? "" : (m.group(3) == null ? "" : m.group(3) + "=") + m.group(4)};
	}

	/**
	 * The text with each tag replaced by its alternate text.
	 */
	private String getShownText() {
		return TAG_PATTERN.matcher(GRAPHIC_PATTERN.matcher(text).replaceAll("$2")).replaceAll("$2");
	}

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		if(this.env == null && env != null) {
			this.env = env;
			sources = sources();
			String[] ids = new String[sources.size()], arguments = new String[sources.size()];
			for(int i = 0; i < ids.length; i++) {
				ids[i] = sources.get(i)[0];
				arguments[i] = sources.get(i)[1];
			}
			env.subscribeToDataSource(ids, arguments);
		}
		problem = buffer.drawAutomaticText(getShownText()) ? null : "The text does not fit on the board.";
		DisplayFrame frame = new DisplayFrame(buffer.getBuffer(), true);
		frame.setDisplayTime(displayTime);
		return Collections.singleton(frame).iterator();
	}

	@Override
	public void dispose() {
		if(env != null)
			for(String[] source : sources)
				env.unsubscribeToDataSource(source[0], source[1]);
		env = null;
	}

	@Override
	public void invalidateDisplayCaches() {
	}

	@Override
	public String renderingProblem() {return problem;}
	@Override
	public String getPrettyText() {return getShownText();}

	/**
	 * The text with the alternates in place of the sources.
	 */
	@Override
	public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo) throws TextDoesNotFitOnDisplayException {
		return new StaticString(getShownText()).toMulti(mbDisplayInfo);
	}
}
