/*
 * Stores a single plain text, writes it as a 0x00 type byte followed by the UTF string, and serves
 * it for display in two ways. frameIterator draws the text once into the caller's DisplayBuffer
 * and caches that frame. toMulti lays each page out on an offscreen panel to find the font and
 * line breaks, then emits MULTI-style tags ([jl3], [fo], [nl], [np]). The cached iterator and
 * frame are shared through fields and cleared by dispose and invalidateDisplayCaches.
 */
package com.seltanex.formats;

import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.NullDisplayPanel;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;
import com.seltanex.util.TextDoesNotFitOnDisplayException;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;

@Embedded
public class StaticString
  extends MessageData	
{
  private String text;

public StaticString() {
}

  public StaticString(DataInput in)
    throws IOException
  {
    text=in.readUTF();
  }

  public StaticString(String s) 
    {      
      text=s;
    }

  public StaticString(StaticString ss) 
    {
      text=ss.text;
    }

  public void write(DataOutput out) throws IOException
    {

		// The DataInput constructor reads only the UTF string, so whoever reads the stream must
		// consume this type byte first.
		out.writeByte(0x00);
      out.writeUTF(text);
    }

  public final String getText() {return text;}
  public final String toString() {return text;}
  	public final String getTitle() { return text; }

  public void dispose()
  {
    frameIterator = null;
    displayFrame = null;
  }

  public String renderingProblem() { return null; }
  
  transient FrameIterator frameIterator = null;
  /**
   * The iterator is built on the first call and only reset on later ones, so a buffer or
   * displayTime passed afterwards has no effect until invalidateDisplayCaches or dispose clears
   * the cache.
   */
  public final  Iterator<com.seltanex.render.DisplayFrame> frameIterator(int width, int height, int displayTime, com.seltanex.render.DisplayBuffer buffer, com.seltanex.render.DisplayFontManager fontManager, com.seltanex.render.OperatingEnvironment env, int drawDelay)
    {      
      if ( frameIterator == null )
        frameIterator = new FrameIterator(width, height, buffer, displayTime);
      else
      	frameIterator.reset();

    
      return frameIterator;
    }
    
    /**
     * Only the iterator is cleared: displayFrame stays set, so the rebuilt iterator returns the
     * frame already drawn without drawing again; dispose clears both.
     */
    public void invalidateDisplayCaches()
    {
      frameIterator = null;
    }

  transient com.seltanex.render.DisplayFrame displayFrame = null;
  private final class FrameIterator
  implements Iterator<com.seltanex.render.DisplayFrame>
    {
      boolean ready;
      FrameIterator(int width, int height, com.seltanex.render.DisplayBuffer displayBuffer, int displayTime)
	{
		// Draws only when no frame is cached, wrapping the buffer contents as the frame.
		if ( StaticString.this.displayFrame == null )
		{
			displayBuffer.drawAutomaticText(StaticString.this.text);
			StaticString.this.displayFrame = new com.seltanex.render.DisplayFrame(displayBuffer.getBuffer(), true);
			StaticString.this.displayFrame.setDisplayTime(displayTime);
		}
	  ready = true;
	}
      public void reset() { ready = true; }
      public boolean hasNext() { return ready; }
      /**
       * Yields one frame per pass: hasNext is true until next is called, then false until reset.
       */
      public com.seltanex.render.DisplayFrame next() { ready = false; return StaticString.this.displayFrame; }
      public void remove() { }
      };

	public boolean equals(Object o)
	{
		if ( o == null ) return false;
		if ( this == o ) return true;
		// instanceof also accepts subclasses of StaticString.
		if ( o instanceof StaticString == false ) return false;
			
		return text.equals(((StaticString)o).text);
	}
	
	public int hashCode()
	{
		return text.hashCode();
	}

    public String getPrettyText() { return text; }
    private boolean message_debug = false;
    public MultiBuilder toMulti(MessageBoardDisplayInfo mbDisplayInfo)
            throws TextDoesNotFitOnDisplayException
    {
        if (message_debug)
        {
            System.out.println("-----------------");
            System.out.println("***** toMulti START");
            System.out.println("text in is: "+ text);
            System.out.println("-----------------");
        }
        String text = this.text.toUpperCase();
        MultiBuilder mb = new MultiBuilder();
        StringBuilder addToMulti = new StringBuilder(); 
        // Empty text gives a builder holding an empty string, with no justification or font tags.
        if (text.length() > 0)
        {
            addToMulti.append("[jl3]");
            // pick what font will fit
            NullDisplayPanel panel = new NullDisplayPanel(mbDisplayInfo.getSignPanelDescription(0).boardWidth, mbDisplayInfo.getSignPanelDescription(0).boardHeight);
            DisplayBuffer db = new DisplayBuffer(panel, mbDisplayInfo.getUnitDisplayFontManager());
            
            // Pages are separated by '|' with whitespace on both sides: "A | B" gives pages "A"
            // and "B", but "A|B" stays one page.
            String[] pages = text.split("\\s+\\|\\s+");
            for (int page = 0; page < pages.length; page++)
            {
                // " / " inside a page becomes one space, so line breaks come from the layout
                // rather than from the slashes.
                String current_page = pages[page].trim().replaceAll("\\s+\\/\\s+", " ");
                DisplayBuffer.LayoutInformation li = new DisplayBuffer.LayoutInformation(current_page);
                if (!db.drawAutomaticText(current_page, li))
                {
                    String msg = "This message will not fit on the selected sign.";
                    throw new TextDoesNotFitOnDisplayException(msg);
                }
                // [np] goes between pages, so n pages get n-1 tags.
                if (page != 0) // don't use np on the first page!
                    addToMulti.append("[np]");
                addToMulti.append("[fo" + li.font.ntcipNumericID +"]");
                int[] yCoords = li.y; 
                StringBuilder chars = new StringBuilder();
                int lineBreak = 0;
                // li.y holds one y coordinate per laid-out code, and a change between neighbours
                // marks the start of a new line; codeToCharPosition maps a code index back to a
                // character offset. With y = {0,0,0,8,8}, the text up to the offset of code 3 is
                // followed by [nl], and the rest comes after.
                for (int i = 0; i < yCoords.length -1; i++)
                {
                    if (yCoords[i] != yCoords[i + 1]) // line break alert!!!
                    { 
                        chars.append(current_page.substring(li.codeToCharPosition(lineBreak), li.codeToCharPosition(i+1)) + "[nl]");
                        lineBreak = i + 1;
                    } 
                }
                // Text after the last break forms the final line.
                chars.append(current_page.substring(li.codeToCharPosition(lineBreak), current_page.length()));
                // Trims whitespace on both sides of each [nl], so lines neither start nor end with
                // spaces.
                String s = chars.toString().replaceAll("\\s+\\[nl\\]", "[nl]").replaceAll("\\[nl\\]\\s+", "[nl]");
                if (message_debug)
                {
                    System.out.println("=================================");
                    System.out.println("APPENDING "+ s + " to the multi string");
                    System.out.println("=================================");
                }
                addToMulti.append(s);  
            }
            mb.add(addToMulti.toString());
            if (message_debug)
            {
                System.out.println("=================================");
                System.out.println("RETURNING "+ mb.toString()+ ". From toMulti");
                System.out.println("=================================");
            }
            return mb;
        } 
        return mb.add(""); // empty text
    }    
}
