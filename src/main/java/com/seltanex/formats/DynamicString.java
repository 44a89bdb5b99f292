package com.seltanex.formats;

import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

/**
 * Text with live data-source tags, &lt;id["alternate"]:key=value&gt; for text sources and
 * &lt;graphic sourceID="id"&gt;&lt;alternate&gt;...&lt;/alternate&gt;&lt;param
 * name="key"&gt;value&lt;/param&gt;&lt;/graphic&gt; for graphics. Playing it subscribes to its
 * sources and listens for their data: a text source shows its latest text, and its alternate
 * text until some arrives; a graphics source shows its alternate text. Written as tag 2 and the
 * text as UTF.
 */
@Embedded
public class DynamicString extends TextData
{
	/** A text source tag; groups: source id, alternate text, parameter key and value. */
	public static final Pattern TAG_PATTERN = Pattern.compile("<([^<>\\[\\]:\"/]+)(?:\\[\"([^\"]*)\"\\])?(?::([^=>]*)=([^>]*))?>");
	/**
	 * Groups: source id, alternate text, parameter name, parameter value. The lazy groups keep one
	 * graphic from running into the next.
	 */
	private static final Pattern GRAPHIC_PATTERN = Pattern.compile("<graphic sourceID=\"([^\"]*)\">(?:<alternate>(.*?)</alternate>)?(?:<param(?: name=\"([^\"]*)\")?>(.*?)</param>)?</graphic>");

	@Transient
	private OperatingEnvironment env;
	@Transient
	private ArrayList<String[]> sources;
	@Transient
	private String problem;
	/** The latest text of each source, by source id. */
	@Transient
	private final ConcurrentHashMap<String, String> data = new ConcurrentHashMap<String, String>();
	/** Listens for the sources' data; equal strings each have their own. */
	@Transient
	private final EventsPacketHandler listener = new DataListener();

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
		// Graphics are cut out before the text scan. Otherwise their inner <alternate> would match
		// TAG_PATTERN as a source named "alternate".
		Matcher graphics = GRAPHIC_PATTERN.matcher(text);
		while(graphics.find())
			list.add(source(graphics));
		Matcher tags = TAG_PATTERN.matcher(graphics.replaceAll(""));
		while(tags.find())
			list.add(source(tags));
		return list;
	}

	private static String[] source(Matcher m) {
		// Examples: <temp:unit=F> gives {"temp", "unit=F"}, <temp> gives {"temp", ""}, and a
		// graphic with an unnamed <param>x</param> gives the value "x" alone.
		return new String[] {m.group(1), m.group(4) == null ? "" : (m.group(3) == null ? "" : m.group(3) + "=") + m.group(4)};
	}

	/**
	 * The text with each text tag replaced by its source's latest text, else by its alternate
	 * text, and each graphic by its alternate text.
	 */
	private String getShownText() {
		// A graphic without an alternate becomes empty. The latest text is kept per source id, so
		// tags of one source with different arguments show the same text.
		Matcher m = TAG_PATTERN.matcher(GRAPHIC_PATTERN.matcher(text).replaceAll("$2"));
		StringBuffer shown = new StringBuffer();
		while(m.find()) {
			String latest = data.get(m.group(1));
			// quoteReplacement keeps $ and \ in source text literal.
			m.appendReplacement(shown, Matcher.quoteReplacement(latest != null ? latest : m.group(2) == null ? "" : m.group(2)));
		}
		return m.appendTail(shown).toString();
	}

	@Override
	public Iterator<DisplayFrame> frameIterator(int width, int height, int displayTime, DisplayBuffer buffer, DisplayFontManager fontManager, OperatingEnvironment env, int drawDelay) {
		// Subscribes only on the first play that has an environment. After dispose, env is null
		// again, so the next play subscribes anew.
		if(this.env == null && env != null) {
			this.env = env;
			sources = sources();
			// Parallel arrays: index i holds one tag's id and argument.
			String[] ids = new String[sources.size()], arguments = new String[sources.size()];
			for(int i = 0; i < ids.length; i++) {
				ids[i] = sources.get(i)[0];
				arguments[i] = sources.get(i)[1];
			}
			env.addListener(listener);
			env.subscribeToDataSource(ids, arguments);
		}
		// Text that starts with an SFM font designator (a page typed in a chosen font) is drawn
		// in that font: the designator is no character of any font, so no automatic layout fits it.
		String shown = getShownText();
		// Empty text has no designator.
		boolean designated = !shown.isEmpty() && shown.charAt(0) <= '\b';
		if(designated)
			buffer.drawFormattedText(0, shown);
		// || short-circuits, so designated text is never also laid out automatically and always
		// reports no problem.
		problem = designated || buffer.drawAutomaticText(shown) ? null : "The text does not fit on the board.";
		// Always a single frame; new data shows on the next play.
		DisplayFrame frame = new DisplayFrame(buffer.getBuffer(), true);
		frame.setDisplayTime(displayTime);
		return Collections.singleton(frame).iterator();
	}

	@Override
	public void dispose() {
		if(env != null) {
			env.removeListener(listener);
			// Unsubscribes the same id and argument pairs that were subscribed.
			for(String[] source : sources)
				env.unsubscribeToDataSource(source[0], source[1]);
		}
		// data is kept, so latest texts survive into the next play.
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

	/**
	 * Keeps the text of the sources this string shows; the next frame shows it.
	 */
	private class DataListener implements EventsPacketHandler
	{
		@Override
		public void textDataPacket(EventsTextDataPacket p) {
			// Read once, so the null check and the loop use the same list.
			ArrayList<String[]> sources = DynamicString.this.sources;
			if(sources != null)
				for(String[] source : sources)
					if(source[0].equals(p.getSourceID()))
						data.put(source[0], p.getData());
		}

		@Override public void descriptionPacket(EventsEventDescriptionPacket p) {}
		@Override public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}
		@Override public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}
		@Override public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {}
		@Override public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}
		@Override public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}
		@Override public void filterPacket(EventsFilterPacket p) {}
		@Override public void filterCancellationPacket(EventsFilterCancellationPacket p) {}
		@Override public void subscriptionPacket(EventsFilterPacket p) {}
		@Override public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}
		@Override public void eventPacket(EventsEventPacket p) {}
		@Override public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}
		@Override public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {}
		@Override public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}
		@Override public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}
		@Override public void dataRequestPacket(EventsDataRequestPacket p) {}
		@Override public void graphicsDataPacket(EventsGraphicsDataPacket p) {}
		@Override public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}
		@Override public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}
		@Override public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}
		@Override public void argumentPacket(EventsArgumentPacket p) {}
		@Override public void connectionClosed() {}
		@Override public void connectionOpened() {}
	}
}
