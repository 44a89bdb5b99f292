package com.seltanex.formats;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.MultiBuilder;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.MessageBoardDisplayInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Embedded;
import org.mongodb.morphia.annotations.Transient;

// This is SFM 1 here, SFM 2 is in different class.
@Embedded
public class SfmString
  extends MessageData	
{
  private static final String LOG_ID="SFM_STRING";
  protected int lineCount;
  protected String text;

public SfmString() {
}

 public SfmString(DataInput in)
    throws IOException
  {
    lineCount=in.readUnsignedByte();
    text=in.readUTF();
  }

  public SfmString(int lines, String s) 
    {
      lineCount=lines<255 ? lines : 255 ;
      text=s;
    }

  public SfmString(SfmString ss) 
    {
      lineCount=ss.lineCount;
      text=ss.text;
    }

  /**
     Returns the maximum number of lines of text which can be displayed on a board of the given height using this font.
     Here we assume that font's vspacing is symmetrical: use the larger of ascender or descender spacing as vertical
     spacing between lines.
   */
  public static int calculateLineCount(int boardHeight, com.seltanex.render.DisplayFont font) 
    {

      int vspacing=Math.max(font.spacing_top, font.spacing_bottom);
      return ( boardHeight + vspacing ) / ( font.height + vspacing );
     } 

  /**
     Returns the code sequence designating the given font; known fonts get a single
     control character, others get an explicit length-prefixed name.
  */
  public static String calculateFontDesignator(com.seltanex.render.DisplayFont f)
    {
      String name=f.name;
      if ("20pxRoadSafety".equals(name))
	return "\u0001";
      else if ("11pxRoadSafety".equals(name))
	return "\u0002";
      else if ("7pxRoadSafety-normal".equals(name))
	return "\u0003";
      else if ("7pxRoadSafety-bold".equals(name))
	return "\u0004";
      else if ("7pxRoadSafety-narrow".equals(name))
	return "\u0005";
      else if ("7pxRoadSafety-condensed".equals(name))
	return "\u0006";
      else if ("5pxRoadSafety".equals(name))
	return "\u0007";
      else // Unknown font--to accomodate fonts not in the table we construct a designator of this form: \bnnsssssssss where nn is a two digit number giving the length of the font name string and sssssssssss is the font name.
	{
	  int len=name.length();
	  StringBuffer b=new StringBuffer(3+len);
	  b.append('\u0008'); // \bnnssssss...
	  if (len>9) b.append(len);
	  else { b.append("0"); b.append(len); }
	  b.append(name);
	  return b.toString();
	}
    }

  public String getFirstFont()
    {
      if (text.length()<1)
	return "7pxRoadSafety-normal";
      char first=text.charAt(0);
      if (first>0x8)
	return "7pxRoadSafety-normal";
      else switch (first)
	{
	case 0x1: return "20pxRoadSafety";
	case 0x2: return "11pxRoadSafety";
	case 0x3: return "7pxRoadSafety-normal";
	case 0x4: return "7pxRoadSafety-bold";
	case 0x5: return "7pxRoadSafety-narrow";
	case 0x6: return "7pxRoadSafety-condensed";
	case 0x7: return "5pxRoadSafety";
	case 0x8:
	  try {
	    int count=Integer.parseInt(text.substring(1,3));
	    return text.substring(3,count+3);
	  } catch (NumberFormatException ex) {
	    ex.printStackTrace(); 
	    return "7pxRoadSafety-normal";
	  }
	default: return "7pxRoadSafety-normal";
	}
    }

  public String getBody()
    {
      if (text.length()<1)
	return "";
      else
	{
	  char first;
	  if ((first=text.charAt(0)) > 0x8)
	    return text; // no font designator, this is all text
	  else if (first<0x8)
	    return text.substring(1); // strip first char
	  else// first==0x8
	    try {
	      int count=Integer.parseInt(text.substring(1,3));
	      return text.substring(count+3); // strip font designator
	    } catch (NumberFormatException ex) {
	      ex.printStackTrace(); 
	      // Oops, parse problem: fall through
	    } 
	}
      Log.error(LOG_ID, "SfmString.getBody(): we can't get the body");
      return "";
    }

  public void write(DataOutput out) throws IOException
    {
      out.writeByte(0x05);
      out.writeByte(lineCount);
      out.writeUTF(text);
    }

  public LineEffects getLineEffects() 
    {
      boolean []flash=new boolean[lineCount];
      for (int i=0;i<lineCount;i++) flash[i]=false;
      int []graphics=new int[lineCount];
      for (int i=0; i<graphics.length; i++)
	graphics[i]=-1;
      return new LineEffects(flash,graphics);
    }

  public final int getLineCount() {return lineCount;}
  public final String getText() {return text;}
  public final String toString() {return text;}
  public final String getTitle() { return text; }

  // helper: break into lines (nl char at end of string will be ignored)
  protected static String [] splitIntoLines(String text)
    {
      int text_length=text.length();
      int line_count=0;
      int pos=0;
      // how many lines?
      while (pos<text_length && (pos=text.indexOf('\n',pos))!=-1) { line_count++; pos++; }
      if (text_length>0 && text.charAt(text_length-1)!='\n') line_count++;
      
      String []lines=new String[line_count];
      pos=0;
      
      for (int i=0;i<line_count;i++)
	{
	  int nlpos=text.indexOf('\n',pos);
	  if (nlpos==-1) nlpos=text_length;
	  
	  if (nlpos==pos) lines[i]="";
	  else lines[i]=text.substring(pos,nlpos);
	  pos=nlpos+1;
	}
      return lines;
    }
  
  public void dispose()
  {
    displayFrame = null;
    frameIterator = null;
  }

  public String renderingProblem() { return null; }

  public void invalidateDisplayCaches()
  {
    frameIterator = null;
  }

  @Transient
  FrameIterator frameIterator = null;

  public Iterator<com.seltanex.render.DisplayFrame> frameIterator(int width, int height, int displayTime, com.seltanex.render.DisplayBuffer buffer, com.seltanex.render.DisplayFontManager fontManager, com.seltanex.render.OperatingEnvironment env, int drawDelay)
    {      
      if ( frameIterator == null )
      {
        frameIterator = new FrameIterator(width, height, displayTime, buffer, fontManager, env, drawDelay);
      }
      else
      {
        frameIterator.reset();
      }
      
      return frameIterator;
    }

  com.seltanex.render.DisplayFrame displayFrame = null;

  private final class FrameIterator
  implements Iterator<com.seltanex.render.DisplayFrame>
    {
      boolean ready;
      FrameIterator(int width, int height, int displayTime, com.seltanex.render.DisplayBuffer displayBuffer, com.seltanex.render.DisplayFontManager fontManager, com.seltanex.render.OperatingEnvironment env, int drawDelay)
	{
	  displayBuffer.drawFormattedText(SfmString.this.lineCount, SfmString.this.text);
	  SfmString.this.displayFrame = new com.seltanex.render.DisplayFrame(displayBuffer.getBuffer(), true);
	  SfmString.this.displayFrame.setDisplayTime(displayTime);
	  ready = true;
	}
      
      public void reset() { ready = true; }
      
      public boolean hasNext() { return ready; }
      public com.seltanex.render.DisplayFrame next() { ready = false; return SfmString.this.displayFrame; }
      
      public void remove() { }
      };

  public boolean equals(Object o)
  {
    if ( o == this ) return true;
    if (o instanceof SfmString && !(o instanceof Sfm2String)) {
      SfmString s = (SfmString)o;
      return (lineCount == s.lineCount) && text.equals(s.text);
    }
    return false;
  }

  public int hashCode()
    {
      return lineCount ^ text.hashCode();
    }
    
    public String getPrettyText()
    {
        String txt = getBody();
        return txt.trim().replaceAll("\n", " / ");
    }
    
    public MultiBuilder toMulti(com.seltanex.solarnet.MessageBoardDisplayInfo mbDisplayInfo)
    {
        String text = getBody().toUpperCase();
        MultiBuilder mb = new MultiBuilder();
        StringBuilder sb = new StringBuilder();
        sb.append("[jl3]");
        sb.append("[fo" + getClosestFontMatch(mbDisplayInfo, getFirstFont(), text) + "]");
        String s = text.replaceAll("\n", "[nl]");
        if (s.endsWith("[nl]"))
        {
            s = s.substring(0, s.length()-4);
        }
        sb.append(s);
        return mb.add(sb.toString());
    }
}
