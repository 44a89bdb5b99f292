package com.seltanex.render;

import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageData;
import com.seltanex.formats.MultiNode;
import com.seltanex.formats.Sequence;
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
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.util.IntegerCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The renderer object for MULTI protocol strings.
 * 
 */
public class MultiRenderer
	implements EventsPacketHandler
{
	/** Receives graphics requested from the librarian. */
	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
	
	/** The display width of this multi object. */
	private final int width;
	/** The display height of this multi object. */
	private final int height;
	/** The font manager for fonts needed by this multi object. */
	private final DisplayFontManager fontManager;
	/** The operating environment where we were created. */
	private final OperatingEnvironment operatingEnvironment;
	/** The root node of this multi object. */
	private final MultiNode root;
	/** The current next frame number. */
	private int index = 0;
	
	/** The frames of this MULTI object. */
	private final ArrayList<DisplayFrame> frames = new ArrayList<DisplayFrame>();
	/** The buffers of this MULTI object. */
	private final ArrayList<PictureElement[][]> buffers = new ArrayList<PictureElement[][]>();
	/**
	 * Maps frames to pages. Page boundaries mark the changeover between
	 * display and non-display time.
	 */
	private final ArrayList<MultiNode> indexToPage = new ArrayList<MultiNode>();
	/** The time of each frame. */
	private final ArrayList<Integer> indexToTime = new ArrayList<Integer>();
	
	/** The last received data response. */
	private final HashMap<String, String> data = new HashMap<String, String>();

	/** Cached images. */
	private final HashMap<Number, Image> graphicsCache = new HashMap<Number, Image>();
	/** The librarian connection for getting images. */
	private LibrarianProtocol librarian;
	/** Synchronization object for fetching images. */
	private final Object fetchLock = new Object();
	/** The graphic we are looking for. */
	private volatile String graphicToFetch = null;
	/** The message that contains the graphic we are looking for. */
	private volatile Message messageFetched = null;
	/** The graphic we are looking for. */
	private volatile Image graphicFetched = null;
	
	/** The source provider that supplies us data. */
	private LocalSourceProvider sourceDaemon;
	/** The subscriptions that we use for data requests. */
	private final ArrayList<Integer> subscriptions = new ArrayList<Integer>();
	/** Mappings of subscriptions to source IDs. */
	private final HashMap<Integer, String> subscriptionIdMappings = new HashMap<Integer, String>();
	
	private int horizontalCharacterAlignment;
	private int verticalCharacterAlignment;
	
	/**
	 * Construct a renderer.
	 *
	 * @param width the display width
	 * @param height the display height
	 * @param fm the font manager
	 * @param env the operating environment
	 * @param root the root node of the parsed MULTI string
	 */
	public MultiRenderer(int width, int height, DisplayFontManager fm,
	                     OperatingEnvironment env, MultiNode root)
	{
		this.width = width;
		this.height = height;
		this.fontManager = fm;
		this.operatingEnvironment = env;
		this.root = root;

		// Subscribing happens before the frames are built. Both must come before next() is called,
		// which needs field data and frame lists.
		getSubscriptions();
		calculateFrames();

		// Character cell and line matrix boards align text to their cell grid.
		final String type = env.getMessageBoardType();
		// A character-cell board snaps text to a 5x7 cell; a line-matrix board snaps only
		// vertically, to 7 rows; any other board does no snapping.
		if ("charcell".equals(type))
		{
			horizontalCharacterAlignment = 5;
			verticalCharacterAlignment = 7;
		}
		else if ("linematrix".equals(type))
		{
			horizontalCharacterAlignment = 1;
			verticalCharacterAlignment = 7;
		}
		else
		{
			horizontalCharacterAlignment = 1;
			verticalCharacterAlignment = 1;
		}

	}

	/**
	 * Get and subscribe to local data sources.
	 */
	private void getSubscriptions()
	{
		// Check what data sources we require.
		HashSet<String> rds = getRequiredDataSources(root);
		// Null means the document has no fields, so nothing is subscribed and no local server is
		// needed.
		if (rds == null)
			return;
		
		// Let's get a subscription.
		if (!operatingEnvironment.useLocalServer())
		{
			throw new IllegalArgumentException("MULTI 1 0 " +
				"can only be rendered on the local environment");
		}
		
		sourceDaemon = operatingEnvironment.getLocalSourceProvider();
		
		final int count = rds.size();
		String[] ids = new String[count];
		String[] args = new String[count];
		int[] sids = new int[count];
		
		int i = 0;
		for (Iterator<String> j = rds.iterator(); j.hasNext(); i++)
		{
			ids[i] = j.next().toString();
			args[i] = "";
			sids[i] = 0;
		}
		
		// Every source is requested with empty arguments and a subscription id of 0. Replies
		// arrive as subscriptionSuccessPacket calls.
		final EventsDataSourceSubscriptionPacket p =
			new EventsDataSourceSubscriptionPacket(
				0, width, height, 1, 1, ids, args, sids, this);
		sourceDaemon.localSubscriptionPacket(p);
	}
	
    /**
	 * Release resources allocated by this object.
	 *
	 */
      public void dispose()
      {
		// Clean up subscriptions.
		EventsSubscriptionCancellationPacket p;
		// One cancellation packet is reused, and its id is set once for each recorded
		// subscription.
		p = new EventsSubscriptionCancellationPacket(this, -1);
		for (int i = 0; i < subscriptions.size(); i++)
		{
			p.setSubscriptionID(subscriptions.get(i));
			sourceDaemon.localSubscriptionCancellationPacket(p);
		}
		
        if (librarian != null)
            operatingEnvironment.doneWithLibrarian(librarian);
      }

    /**
	 * Split every page into frames, starting a new frame whenever flashing toggles.
	 */
	private void calculateFrames()
	{
		final ArrayList<MultiNode> pages = root.children;
		for (int i = 0, pageCount = pages.size(); i < pageCount; i++)
		{
			final MultiNode page = pages.get(i);
			final ArrayList<MultiNode> areas = page.children;
			final int areaCount = areas.size();
			int onTime = page.pageOnTime;
			// Determine page length without flashing.
			page.frameCount = 0;
			for (int j = 0; j < areaCount; j++)
			{
				MultiNode area = areas.get(j); // text area

				// this just sets the display time on the text frames...
				int lineCount = area.children.size();
				ArrayList<MultiNode> lines = area.children;
				for (int k = 0; k < lineCount; k++)
				{
					MultiNode line = lines.get(k); // text line

					ArrayList<MultiNode> nodes;
					int nodeCount = 0;
					nodes = line.children;
					if (nodes != null) nodeCount = nodes.size();

					for (int l = 0; l < nodeCount; l++)
					{
						final MultiNode n = nodes.get(l);
						// The page on-time ends up taken from the last node of the last line of
						// the last area, and that value is written back onto the page.
						onTime = page.pageOnTime = n.pageOnTime;
					}
				}
			}
			// Splits the page on-time into frames; each pass adds one frame and advances consumed
			// by its length. A page with onTime 0 produces no on-frames at all.
			for (int consumed = 0; consumed < onTime; )
			{
				int nextTime = onTime - consumed;
				page.frameCount++;
				/* Determine when flashing would toggle and limit
				 * calculation window to the profile's display time.
				 */
				for (int j = 0; j < areaCount; j++)
				{
					final MultiNode area = areas.get(j);
					int lineCount = area.children.size();
					ArrayList<MultiNode> lines = area.children;
					for (int k = 0; k < lineCount; k++)
					{
						final MultiNode line = lines.get(k);
						ArrayList<MultiNode> nodes;
						int nodeCount = 0;
						nodes = line.children;
						if (nodes != null) nodeCount = nodes.size();
						for (int l = 0; l < nodeCount; l++)
						{
							final MultiNode n = nodes.get(l);
							if (n.flash)
							{
								page.flash = true;

								// Position of this frame's start within one flash cycle, e.g.
								// on=5, off=3, consumed=7 gives t=7, then turned into the ticks
								// left until this node next toggles.
								int t = consumed % (n.flashOnTime + n.flashOffTime);
								if (n.flashOnFirst)
								{
									// Don't show for flashOffTime ticks.
									if (t >= n.flashOnTime)
										t = n.flashOnTime + n.flashOffTime - t;
									else
										t = n.flashOnTime - t;
								}
								else // flashOffFirst
								{
									// Show for flashOnTime ticks.
									if (t >= n.flashOffTime)
										t = n.flashOnTime + n.flashOffTime - t;
									else
										t = n.flashOffTime - t;
								}
								// The frame ends at the earliest toggle of any flashing node on
								// the page, so each frame has one fixed flash state. E.g. onTime
								// 20 with a node flashing 5 on / 3 off gives frames of 5, 3, 5, 3,
								// 4 ticks.
								nextTime = Math.min(nextTime, t);
							}
						}
					}
				}
				// Instantiate frames and buffers.
				final PictureElement[][] px = new PictureElement[height][width];
				PictureElement.clear(px, width, height);
				buffers.add(px);
				final DisplayFrame f = new DisplayFrame(px, false);
				// Times are counted in tenths of a second; the frame display time is in
				// milliseconds, so 1 tick is 100 ms.
				f.setDisplayTime(nextTime * 100);
				frames.add(f);
				// Records the offset into the page at which this frame starts; next() uses it to
				// decide flash visibility, and an offset of 0 marks the first frame of a page.
				indexToTime.add(Integer.valueOf(consumed));
				indexToPage.add(page);
				consumed += nextTime;
			}
			// Keep an empty frame at the end of each profile
			// for the page-off-time.
			if (page.pageOffTime > 0)
			{
				final PictureElement[][] px = new PictureElement[height][width];
				PictureElement.clear(px, width, height);
				buffers.add(px);
				final DisplayFrame f = new DisplayFrame(px, false);
				f.setDisplayTime(page.pageOffTime * 100);
				frames.add(f);
				indexToTime.add(0);
				indexToPage.add(null);
			}
		}
	}

    /**
	 * Return the data sources required from the given multi document
	 *
	 * @param root the root node of a parsed MULTI document
	 * @return the required data sources or null for no data required
	 */
	public HashSet<String> getRequiredDataSources(MultiNode root)
	{
		// Pages now contain info about the fields on themselves.
		// Some pages might have fields, and others might not.  hasFields will tell us.
		if (!root.hasFields) return null;

		final HashSet<String> sources = new HashSet<String>();
		final ArrayList<MultiNode> pages = root.children;
		for (final MultiNode page : pages)
		{
			final ArrayList<MultiNode> areas = page.children;
			for (final MultiNode area : areas)
			{
				final ArrayList<MultiNode> lines = area.children;
				for (final MultiNode line : lines)
				{
					ArrayList<MultiNode> nodes;
					nodes = line.children;
					if (nodes != null)
					{
						for (final MultiNode n : nodes)
						{

							if ("f".equals(n.tag))
							{
								// let's add the required data sources
								page.hasFields = true;
								// Also marks the page as having fields, which textDataPacket uses
								// to decide which page caches to invalidate.
								final int f = ((Number)n.options.get("Field ID")).intValue();
								sources.add(fieldIdToSourceName(f));
							}
						}
					}
				}
			}
		}
		return sources;
	}
	
	private String fieldIdToSourceName(final int field)
	{
		switch (field)
		{
			case 1: return "NTCIP-TIME-12";
			case 2: return "NTCIP-TIME-24";
			case 3: return "TempC";
			case 4: return "TempF";
			case 5: return "RadarKPH";
			case 6: return "RadarMPH";
			case 7: return "NTCIP-WEEKDAY";
			case 8: return "NTCIP-DAY";
			case 9: return "NTCIP-MONTH";
			case 10: return "NTCIP-YEAR2";
			case 11: return "NTCIP-YEAR4";
			case 12: return "NTCIP-TIME-12-AMPM";
			case 13: return "NTCIP-TIME-12-ampm";
			// Fields 50 to 99 map to generic named sources. Any other unknown id maps to "", which
			// has no data, so rendering it fails with MULTI 9.
			default:
				if (field >= 50 && field < 100)
					return "NTCIP-FIELD-" + field;
		}
		
		return "";
	}

      public void reset()
      {
      	index = 0;
      }

      public boolean hasNext()
      {
      	return index < frames.size();
      }

    /**
	 * Render the next frame.
	 *
	 * @return the new frame
	 */
	public DisplayFrame next()
		throws TextDoesntFitException
	{
		final PictureElement[][] px = buffers.get(index);
		final MultiNode page = indexToPage.get(index);
		final int time = indexToTime.get(index);
		if (page != null)
		{
			// Try to get a good overall display without errors and resulting in a bad display.
			// We are no longer rendering at the same time we are checking to see if everything
			// fits.
			if (page.cacheValid)
			{
				return frames.get(index++);
			}

			PictureElement.clear(px, width, height);

			// since we're starting the page, resets any frameIndies used for multiple frames
			if (time == 0) page.frameIndex = 0;

			final ArrayList<MultiNode> textAreas = page.children;

			for (int ali = 0; ali < textAreas.size(); ++ali)
			{
				final MultiNode textArea = textAreas.get(ali);


				final ArrayList<MultiNode> lines = textArea.children;
				// MULTI area coordinates are 1-based; they are converted to 0-based pixel
				// positions here.
				final int areaX = ((Number)textArea.options.get("x")).intValue() - 1;
				final int areaY = ((Number)textArea.options.get("y")).intValue() - 1;
				int areaWidth = ((Number)textArea.options.get("width")).intValue();
				// A width or height of 0 means the area reaches to the right or bottom edge of the
				// display.
				if (areaWidth == 0)
				{
					areaWidth = width - areaX;
				}
				int areaHeight = ((Number)textArea.options.get("height")).intValue();
				if (areaHeight == 0)
				{
					areaHeight = height - areaY;
				}

				int line_count = lines.size();
				for (int li = 0; li < line_count; ++li)
				{
					MultiNode line = lines.get(li);

					ArrayList<MultiNode> children = line.children;
					int childCount = 0;

					// determine metrics for line
					if (children != null)
					{
						childCount = children.size();
					}
					for (int ci = 0; ci < childCount; ++ci)
					{
						final MultiNode child = children.get(ci);
						final DisplayFont f = fontManager.getFont(child.font);
						if (f == null)
						{
							throw new IllegalArgumentException("MULTI 6 " + child.position +
								" no such font: " + child.font);
						}
						if ("f".equals(child.tag))
						{
							// Field text is re-read from the latest data on every render; if no
							// value has arrived yet, rendering fails.
							int id = ((Number)child.options.get("Field ID")).intValue();
							// Fill in the field text.
							synchronized (data)
							{
								child.text = data.get(fieldIdToSourceName(id));
							}
							if (child.text == null)
							{
								throw new IllegalArgumentException("MULTI 9 " +
									child.position +
									" unable to retrieve data for field " +
									id);
							}
							// Check the given field lengths.
							Number ml = (Number)child.options.get("Max Length");
							if (ml != null)
								child.text = formatField(id, ml.intValue(), child.text, child.position);

						}

						if (child.text != null)
						{

							child.displayFont = f;

							child.width = f.stringWidth(child.text, child.characterSpacing);

							// line.width and line.height only ever grow here and are never reset
							// in this method, so a page that is rendered again keeps adding to
							// them.
							line.width += child.width;
							//will need to add inter-character spacing if that is introduced

							line.height = Math.max(line.height, f.height);

							if ( line.options != null && line.options.containsKey("Line Spacing") )
							{
								line.padding_top = ((Number)line.options.get("Line Spacing")).intValue();
							}
							else
							{
								line.padding_top = Math.max(line.padding_top, f.spacing_top);
							}

							// Rounds the line gap down to a multiple of the cell height. E.g. on a
							// 7-row character-cell board, a gap of 9 becomes 7.
							line.padding_top = line.padding_top - (line.padding_top % verticalCharacterAlignment);
						}
						else if ("g".equals(child.tag))
						{
							final Image img = getImageSynchronously(
								(Number)child.options.get("ID"),
								(Number)child.options.get("Graphic CRC"));
							if (img == null)
							{
								throw new IllegalArgumentException(
									"MULTI 14 " + child.position + " no such graphic.");
							}

							final Number x = (Number)child.options.get("x");
							final Number y = (Number)child.options.get("y");
							if (x == null || y == null)
							{
								// graphic without explicit position takes part in the line layout
								child.width = img.width;
								// This assigns rather than adds, so any text width already summed
								// for the line is replaced.
								line.width = img.width;
								line.height = Math.max(line.height, img.height);
							}

						}
						else if ("jp".equals(child.tag))
						{
							line.pageJustification = ((Number)child.options.get("Code")).intValue();
						}


					}

					// if a font wasnt set, use the font from the line definition, really no longer
					// has a purpose
					if (line.height == 0)
					{
						final DisplayFont font = fontManager.getFont(line.font);
						line.height = font.height;
					}
					// justify lines on the x axis
					int pos = 0;
					for (int ci = 0; ci < childCount; ++ci)
					{
						final MultiNode child = children.get(ci);
						if (child.visible)
						{
							// Both code 1 and code 2 are packed from the left.
							if (child.lineJustification == 1 || child.lineJustification == 2)
							{
								child.x = areaX + pos;
								pos += child.width;

								// extra spacing
								if (lineContainsMoreVisibleNodes(children, ci+1))
								{
									pos += getNextVisibleNode(children, ci+1).calculateFirstCharacterSpacing();
								}
							}
							else
							{
								break;
							}
						}
					}
					final int leftPos = pos;
					// Right-justified nodes are packed from the right edge working backwards, and
					// packing stops at the first visible node that is not right-justified.
					pos = areaWidth;
					for (int ci = childCount-1; ci >= 0; --ci)
					{
						final MultiNode child = children.get(ci);
						if (child.visible)
						{
							if (child.lineJustification == 4)
							{
								child.x = areaX + pos - child.width;
								pos = child.x;
								// Moves pos left by the spacing of the nearest visible node before
								// this one. The inner loop also moves ci, so the outer loop
								// carries on from before that node.
								if (ci > 0)
								{
									for (; ci >= 0; --ci)
									{
										final MultiNode n = children.get(ci);
										if (n.visible)
										{
											pos = pos - n.calculateLastCharacterSpacing();
											break;
										}
									}
								}
							}
							else
							{
								break;
							}
						}
					}
					final int rightPos = pos;
					int cw = 0;
					// justify center to the left and right bounds
					for (int ci = 0; ci < childCount; ++ci)
					{
						final MultiNode child = children.get(ci);
						if (child.visible)
						{
							if (child.lineJustification == 3)
							{
								cw += child.width;
								if (lineContainsMoreVisibleNodes(children, ci+1))
								{
									cw += getNextVisibleNode(children, ci + 1).calculateFirstCharacterSpacing();
								}
							}
						}
					}

					// Centers the centered run between the left and right packed groups, then
					// snaps it down to the cell grid, never going left of leftPos. E.g. left 0,
					// right 60, run 20, alignment 5 gives 20.
					pos = leftPos + (rightPos - leftPos - cw) / 2;
					pos = Math.max(leftPos, pos - (pos % horizontalCharacterAlignment));
					for (int ci = 0; ci < childCount; ++ci)
					{
						final MultiNode child = children.get(ci);
						if (child.visible)
						{
							if (child.lineJustification == 3)
							{
								child.x = areaX + pos;
								pos += child.width;

								if (lineContainsMoreVisibleNodes(children, ci+1))
								{
									pos += getNextVisibleNode(children, ci+1).calculateFirstCharacterSpacing();
								}
							}
						}
					}
               
                    // Full justification is used only when the first visible node carries code 5.
                    // The free width is spread evenly over the breaks at whitespace.
                    if (childCount > 0 && lineContainsMoreVisibleNodes(children, 0)
                        && getNextVisibleNode(children, 0).lineJustification == 5)
                    {
                       
                        //if any left or center or right justification, this line justification code will be ignored
                        //complex line only support a single line justification code. in the event of multiple (violation of spec)
                        // we will still run this code, but only justify between the first and last string.
                       int ww = 0;
                       int visible_group_count = 0;
                       int breaking_count = 0;
                       for (int i = 0; i < childCount; i++)
                       {
                          final MultiNode child = children.get(i);
                          if (child.visible)
                          {
                             ww += child.width;
                             visible_group_count++;
                             if (shouldBreak(children, i+1))
                             {
                                breaking_count++;
                             }
                          }
                       }
                       
                       // Uses at least 1 so a line that is full or too long still gets a break
                       // width that is not negative.
                       int space = Math.max(1, areaWidth - ww);
                       pos = 0;
                       int layed_out_count = 0;
                       for (int ci=0; ci<childCount; ci++)
                       {
                       
                          final MultiNode child = children.get(ci);
                          if (child.visible)
                          {
                             child.x = areaX + pos;
                             pos += child.width;
                             
                             if (layed_out_count < visible_group_count)
                             {
                                if (shouldBreak(children, ci + 1))
                                {
                                   // Gives each remaining break an even share of what is left, so
                                   // rounding remainders go to the later breaks. E.g. 10 px over 3
                                   // breaks gives 3, 3 and 4.
                                   int space_used = space / (breaking_count - layed_out_count); 
                                   pos += space_used;
                                   space -= space_used;
                                   layed_out_count++;
                                }
                                else
                                {
                                   MultiNode next_child = getNextVisibleNode(children, ci + 1);
                                   int w = next_child != null ? next_child.calculateFirstCharacterSpacing() : 0;
                                   pos+=w;
                                   space -= w;
                                }
                          
                             }
                          }
                       } 
                   
                    }

				}
				// justify lines on the y axis
				int pos = 0;
				for (int li = 0; li < line_count; ++li)
				{
					MultiNode line = lines.get(li);
					ArrayList<MultiNode> children = line.children;
					// Top-justified lines stack down from the area top, and pos grows only while
					// top lines are found. Nodes get their y only when pageJustification is 2.
					if (line.pageJustification == 2)
					{
						int childCount = 0;
						if (children != null)
						{
							childCount = children.size();
						}
						for (int ci = 0; ci < childCount; ++ci)
						{
							children.get(ci).y = areaY + pos;
						}
						if (li < line_count - 1)
						{
							pos += line.height;
							pos += lines.get(li + 1).padding_top;
						}
					}
				}
				final int topPos = pos;
				pos = areaHeight;
				// Bottom-justified lines stack upward from the area bottom, walking the lines in
				// reverse.
				for (int li = line_count - 1; li >= 0; --li)
				{
					MultiNode line = lines.get(li);
					if (line.pageJustification == 4)
					{
						ArrayList<MultiNode> children = line.children;
						int childCount = 0;
						if (children != null)
						{
							childCount = children.size();
						}
						pos -= line.height;
						for (int ci = 0; ci < childCount; ++ci)
						{
							children.get(ci).y = areaY + pos;
						}
						pos -= line.padding_top;
					}
				}
				final int bottomPos = pos;
				// determine center-center line height to the left and right bounds
				int ch = line_count > 0
					? lines.get(0).height : 0;
				for (int li = 1; li < line_count; ++li)
				{
					MultiNode line = lines.get(li);
					if (line.pageJustification == 3)
					{
						ch += line.padding_top;
						ch += line.height;
					}
				}

				// Centers the block between the top and bottom stacks and snaps it down to the
				// cell grid. This result can be negative when the stacks overlap.
				pos = topPos + (bottomPos - topPos - ch) / 2;
				pos -= pos % verticalCharacterAlignment;
				for (int li = 0; li < line_count; ++li)
				{
					MultiNode line = lines.get(li);
					if (line.pageJustification == 3)
					{
						ArrayList<MultiNode> children = line.children;
						int childCount = 0;
						if (children != null)
						{
							childCount = children.size();
						}
						for (int ci = 0; ci < childCount; ++ci)
						{
							children.get(ci).y = areaY + pos;
						}
					}
					// pos moves past every line, not just centered ones, so centered lines keep
					// their place relative to the others.
					if (li < line_count - 1)
					{
						pos += line.height;
						pos += lines.get(li + 1).padding_top;
					}
				}

			}

			// draw
			for (int ali = 0; ali < textAreas.size(); ++ali)
			{

				final MultiNode textArea = textAreas.get(ali);

				final ArrayList<MultiNode> lines = textArea.children;


				for (int li = 0; li < lines.size(); ++li)
				{
					MultiNode line = lines.get(li);

					ArrayList<MultiNode> children = line.children;

					int childCount = 0;

					if (children != null)
					{
						childCount = children.size();
					}
					for (int ci = 0; ci < childCount; ++ci)
					{
						final MultiNode child = children.get(ci);
						if (child.text != null)
						{
							// now draw the objects
							if (!child.flash ||
								(child.flashOnFirst &&
								 time % (child.flashOnTime + child.flashOffTime)
								 < child.flashOnTime) ||
								(!child.flashOnFirst &&
								 time % (child.flashOnTime + child.flashOffTime)
								 >= child.flashOffTime))
							{
								final DisplayFont f = fontManager.getFont(child.font);
								if (f == null)
								{
									throw new IllegalArgumentException("MULTI 6 " +
										child.position + " no such font: " +
										child.font);
								}
								try
								{
									f.draw(child.text,
										child.characterSpacing,
										px, child.x, child.y);
								}
								catch (ArrayIndexOutOfBoundsException ex)
								{
									// text is too long. calculate how many
									// characters are drawable until we hit the
									// right border and throw an exception with
									// this information.
									int pos = child.position;
									int tmp_x = child.x;
									final int cs =
										child.characterSpacing == -1 ?
										f.calculateAverageSpacing() :
										child.characterSpacing;
									for (int err_i = 0;
										err_i < child.text.length(); ++err_i)
									{
										tmp_x += cs + f.stringWidth(
											child.text.substring(err_i,
												err_i + 1), 0);
										if (tmp_x >= width)
											break;
										++pos;
									}
									throw new TextDoesntFitException(pos);
								}
								catch (NullPointerException ex)
								{
									// unsupported character encountered.
									throw new IllegalArgumentException(
										"MULTI 7 " + child.position +
										" unsupported character used in text");
								}
							}
						}
						else if ("g".equals(child.tag))
						{
							final Image img =
								getImageSynchronously(
									((Number)child.options.get("ID")),
									((Number)child.options.get("Graphic CRC")));
							final Number x = (Number)child.options.get("x");
							final Number y = (Number)child.options.get("y");

							if (x != null && y != null)
							{
								// A graphic with an explicit x and y uses 1-based coordinates,
								// clamped to the display origin; any other graphic uses its
								// position from the line layout.
								img.draw(px,Math.max(0, x.intValue()-1),Math.max(0, y.intValue()-1));
							}
							else
							{
								img.draw(px, child.x, child.y);
							}
						}
					}
				}

			}
			// Once every frame of the page has been rendered, the page is marked cached. Later
			// calls return the stored frames until textDataPacket clears cacheValid.
			page.frameIndex++;
			if (page.frameIndex == page.frameCount)
			{
				page.cacheValid = true;
			}
			frames.get(index).cacheValid = false;
		}
		return frames.get(index++);
	}
    
    /**
     * A break exists after this point when whitespace comes before the next visible node.
     */
    private boolean shouldBreak(ArrayList<MultiNode> children, int ci)
    {    
       final int childCount = children.size();
       for (int i = ci; i < childCount; i++)
       {
          final MultiNode c = children.get(i);
          if (c.visible) return false;
          if (c.whitespace) return true;
       }
       return false;
    } 

	/**
	 * Pad or check a field value against its declared maximum length.
	 */
	private String formatField(int fieldId, int maxLength, String text, int pos)
	{
		switch (fieldId)
		{
			case 3:
			case 4:
				// Temperature numbers are right-justified w/ space padding.
				if (maxLength == 2)
				{
					if (text.length() == 0)
						return "  ";
					if (text.length() == 1)
						return " " + text;
					if (text.length() == 2)
						return text;
					return text.substring(0, 2);
				}
				if (maxLength == 3)
				{
					if (text.length() == 0)
						return "   ";
					if (text.length() == 1)
						return "  " + text;
					if (text.length() == 2)
						return " " + text;
					return text.substring(0, 3);
				}
				throw new IllegalArgumentException("MULTI 4 " + pos +
					" illegal field width " + maxLength + " for field " +
					fieldId);
			// Radar speeds are padded on the left with spaces. A value too long for a width of 2
			// shows "--", and one longer than 3 shows "---".
			case 5: // 2- and 3-digit radar speeds
			case 6: // 2- and 3-digit radar speeds
				// When radar is outside range. "--" of appropriate length is displayed.
				if (maxLength == 2)
				{
					if (text.length() == 0)
						return "  ";
					if (text.length() == 1)
						return " " + text;
					if (text.length() == 2)
						return text;
					if (text.length() > 2)
						return "--";
					return text;
				}
				if (maxLength == 3)
				{
					if (text.length() == 0)
						return "   ";
					if (text.length() == 1)
						return "  " + text;
					if (text.length() == 2)
						return " " + text;
					if (text.length() > 3)
						return "---";
					return text;
				}
				throw new IllegalArgumentException("MULTI 4 " + pos +
					" illegal field width " + maxLength + " for field " +
					fieldId);
			default:
				// Every other field must already be exactly the declared length.
				if (maxLength != text.length())
				{
					throw new IllegalArgumentException("MULTI 4 " + pos +
						" illegal field width " + maxLength + " for field " +
						fieldId);
				}
				return text;
		}
	}

	public boolean lineContainsMoreVisibleNodes(ArrayList<MultiNode> children, int startIndex)
	{
		int stop = children.size();
		for (int i = startIndex; i < stop; i++)
		{
			if (children.get(i).visible)
			{
				return true;
			}
		}
		return false;
	}

	public MultiNode getNextVisibleNode(ArrayList<MultiNode> children, int startIndex)
	{
		int stop = children.size();
		for (int i = startIndex; i < stop; i++)
		{
			if (children.get(i).visible)
			{
				return children.get(i);
			}
		}
		return null;
	}

	public boolean lineContainsEarlierVisibleNodes(ArrayList<MultiNode> children, int startIndex)
	{
		for (int i = startIndex; i >= 0; i--)
		{
			if (children.get(i).visible)
			{
				return true;
			}
		}
		return false;
	}

	public MultiNode getPreviousVisibleNodes(ArrayList<MultiNode> children, int startIndex)
	{
		for (int i = startIndex; i >= 0; i--)
		{
			if (children.get(i).visible)
			{
				return children.get(i);
			}
		}
		return null;
	}

	/**
	 * A friendly utility function to get the graphic in an implementation
	 * specific way and synchronize it.
	 *
	 * @param id the image id.
	 * @param crc the expected graphic CRC, or null to skip the check
	 * @return the image
	 */
	private Image getImageSynchronously(Number id, Number crc)
	{
		System.out.println();
		if (id == null) throw new IllegalArgumentException("id may not be null");
		// Failed fetches are cached as null as well, so a missing graphic is not requested again
		// for the life of this renderer.
		if (graphicsCache.containsKey(id)) return graphicsCache.get(id);
		if (librarian == null)
		{
			librarian = operatingEnvironment.getLibrarian();
			System.out.println("<MultiRenderer> op env: " + operatingEnvironment);
			System.out.println("<MultiRenderer> librarian: " + librarian);
			// The librarian is obtained lazily, on the first graphic that is not already cached.
			// dispose() hands it back.
			librarian.addListener(librarianPacketHandler);
		}
		// The request fields are set before the request is sent, so the handler can match a reply
		// that arrives at once.
		graphicToFetch = "NTCIP-GRAPHIC-" + id;
		messageFetched = null;
		graphicFetched = null;
		try
		{
			librarian.requestLibraryItem("NTCIP Graphics", graphicToFetch);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
		synchronized (fetchLock)
		{
			// Waits in 5 second slices, up to 20 seconds in total. The loop ends when a handler
			// clears graphicToFetch, which both a delivery and a librarian error do.
			final long stop = System.currentTimeMillis() + 20000;
			// Wait for the graphic or 20 seconds.
			while (graphicToFetch != null && graphicFetched == null &&
			       stop > System.currentTimeMillis())
			{
				try
				{
					fetchLock.wait(5000);
				}
				catch (InterruptedException ex)
				{
				/* continue regardless. */
				}
			}
			if (stop <= System.currentTimeMillis())
			{
				System.out.println("MultiRenderer.getImageSynchronously: waited too long for the message. aborting.");
				return null;
			}
		}
		if (crc != null && messageFetched != null)
		{
			// The expected CRC is compared with the low 16 bits of the message display time. On a
			// mismatch the graphic is dropped and null is cached.
			if (crc.intValue() !=
			    (messageFetched.getDisplayTime() & 0xFFFF))
			{
				graphicFetched = null;
				System.out.println("MultiRenderer.getImageSynchronously: BAD CRC! " + crc + " != " + (messageFetched.getDisplayTime() & 0xFFFF));
			}
		}
		graphicsCache.put(id, graphicFetched);
		return graphicFetched;
	}

	public void textDataPacket(EventsTextDataPacket p)
	{
		final String id = p.getSourceID();
		String value = p.getData();
		synchronized (data)
		{
			data.put(id, value);
		}
		
		// A new value for any source invalidates every page that has fields, so those pages are
		// re-rendered with the new text.
		for (MultiNode page : indexToPage)
		{
			if (page != null)
			{
				if (page.hasFields)
				{
					// Invalidate the cache of this page.
					page.cacheValid = false;
				}
			}
		}
	}

	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p)
	{
		final int subscriptionID = p.getSubscriptionID();
		final String sourceID = p.getSourceID();
		synchronized (subscriptionIdMappings)
		{
			subscriptionIdMappings.put(
				IntegerCache.get(subscriptionID), sourceID);
		}
		subscriptions.add(IntegerCache.get(subscriptionID));
	}

      public void sourceUnavailablePacket(EventsSourceUnavailablePacket p){}

      public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p){}

      public void graphicsDataPacket(EventsGraphicsDataPacket p){}

      public void textSourceInformationPacket(EventsTextSourceInformationPacket p){}

      public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p){}

      public void filterPacket(EventsFilterPacket p){}

      public void filterCancellationPacket(EventsFilterCancellationPacket p){}

      public void eventPacket(EventsEventPacket p){}

      public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p){}

      public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p){}

      public void argumentPacket(EventsArgumentPacket p){}

      public void dataRequestPacket(EventsDataRequestPacket p){}

      public void notificationPacket(EventsEventSourceNotificationRequestPacket p){}

      public void notificationPacket(EventsDataSourceNotificationRequestPacket p){}

      public void invalidArgumentPacket(EventsInvalidArgumentPacket p){}

      public void subscriptionPacket(EventsDataSourceSubscriptionPacket p){}

      public void subscriptionPacket(EventsFilterPacket p){}

      public void descriptionPacket(EventsEventDescriptionPacket p){}

      public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p){}

      public void subscriptionCancellationPacket(EventsFilterCancellationPacket p){}

      public void connectionOpened()
      {
      }

      public void connectionClosed()
      {
      }

    /**
	 * Receives the graphics requested from the librarian.
	 */
	private class MyLibrarianPacketHandler
		extends LibrarianPacketHandler
	{
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{
			// Check that it is an item we where looking for.
			final Sequence s = p.getItem();
			final String title = s.getTitle();
			// Ignores items from other libraries, and any item that arrives when no fetch is
			// pending.
			if (graphicToFetch == null ||
				!"NTCIP Graphics".equals(p.getLibraryName()) ||
				!title.equals(graphicToFetch))
			{
				return;
			}
			// Parse the image and deliver.
			synchronized (fetchLock)
			{
				if (s instanceof Message)
				{
					final MessageData d = ((Message)s).getData();
					if (d instanceof Image)
					{
						// Finished!
						messageFetched = (Message)s;
						graphicFetched = (Image)d;
					}
					else
					{
						System.out.println("MultiRenderer: " +
							"ERROR! message data should be an Image, but isn't. " +
							"(" + d + ")");
					}
				}
				else
				{
					System.out.println("MultiRenderer: " +
						"ERROR! sequence should be a Message, but isn't. " +
						"(" + s + ")");
				}
				// Clearing the pending name ends the wait even when the item was not a usable
				// image, and late duplicates are then ignored.
				graphicToFetch = null;
				fetchLock.notifyAll();
			}
		}
		@Override
                public void errorPacket(LibrarianErrorPacket p)
		{
			synchronized (fetchLock)
			{
				System.out.println("MultiRenderer.errorPacket: " +
					"librarian error: " + p.getError());
				graphicToFetch = null;
				fetchLock.notifyAll();
			}
		}
	}

	/**
	 * Compute the smallest common multiple of two numbers.
	 */
	private final int lcm(int a, int b)
	{
		if (a == b)
			return a;
		// a*b can overflow int before the division takes place.
		return (a * b) / gcd(a, b);
	}

	/**
	 * @return the greatest common divisor of two numbers using Euclid's algorithm.
	 */
	private final int gcd(int a, int b)
	{
		// Euclid's algorithm: e.g. for 12 and 18 the pairs go (18,12), (12,6), (6,0), giving 6.
		while (b != 0)
		{
			int t = b;
			b = a % b;
			a = t;
		}
		return a;
	}
}
