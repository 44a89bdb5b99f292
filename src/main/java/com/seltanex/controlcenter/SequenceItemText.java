/*
 * Holds a free-text item of a sequence under construction and turns it into a Message when the
 * sequence is assembled. handleText only accepts text the display buffer can draw. changedFont
 * keeps the line-effects arrays sized to the edit panel's line count. toSequenceComponent reads
 * the live panel text and picks an encoding. Text with dynamic tags or underscore placeholders
 * becomes a DynamicString. With no display font it becomes a static string. With line effects in
 * use it becomes an interpolated Sfm2String, and otherwise an SfmString with the panel's line
 * count.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.Sfm2String;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BoardEditJPanel;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;

import java.util.regex.Matcher;

public class SequenceItemText extends SequenceItem
{
    public String       text;

    private DisplayBuffer buffer;

    
    public SequenceItemText(MediaFetcher msgFetcher, int displayTime, ComboBoxDataString priorityComp, Annotation[] annotations, BoardDisplayPanel disp, DisplayFontManager font, String text)
    {
        super(msgFetcher, displayTime, priorityComp, annotations, disp, font);
        
        this.text = text;
        
        // This buffer is used only to test whether incoming text can be drawn automatically on
        // this display and font.
        buffer = new DisplayBuffer(disp, font);
    }
    
    @Override
    public void changedFont()
    {
      // The panel is assumed to be a BoardEditJPanel; any other panel type makes this cast throw.
      BoardEditJPanel p = (BoardEditJPanel)panel;
      
      if(p.getDisplayFont()==null)
      {
        lineEffects = LineEffects.NO_LINE_EFFECTS;
      }
      else
      {
        // resize the line effects array
        int new_line_count = p.getLineCount();
        
        if(new_line_count != lineEffects.lineCount)
        {
          // The lines kept from the old effects are the smaller of the two counts, clamped at
          // zero. For example, growing from 4 to 6 lines copies 4 and defaults 2, while shrinking
          // from 6 to 3 copies only the first 3.
          int stop_count = Math.max(0, Math.min(new_line_count, lineEffects.lineCount));
          boolean flashing[] = new boolean[new_line_count];
          int graphics[] = new int[new_line_count];
          
          int i=0;
          for(; i<stop_count; i++)
          {
            flashing[i] = lineEffects.flashing[i];
            graphics[i] = lineEffects.graphics[i];
          }
          // New lines start with no flashing and graphic index -1.
          for(; i<new_line_count; i++)
          {
            flashing[i] = false;
            graphics[i] = -1;
          }

          // The arrays are rebuilt only when the line count changes, so an unchanged count keeps
          // the existing LineEffects object.
          lineEffects = new LineEffects(flashing, graphics);
        }
      }
    }
    
    public void selectItem()
    {
        panel.selectPanel(true);
    }
    
    public boolean handleText(String text)
    {
        // Null text, or text the buffer cannot draw, is rejected and leaves the stored text
        // unchanged.
        if(text!=null && buffer.drawAutomaticText(text))
        {
            this.text = text;
            return true;
        }
        return false;
    }
    
    public String getText()
    {
        // This reads the live panel contents, which may differ from the text field until
        // toSequenceComponent syncs them.
        return ((BoardEditJPanel)panel).getText();
    }
    
    public Sequence toSequenceComponent()
    {
        BoardEditJPanel p = (BoardEditJPanel)panel;
        // The field is refreshed from the panel so it matches what is being converted.
        text = p.getText();
        
        // if this is a dynamic message, just make a normal message
        Matcher match = DynamicString.TAG_PATTERN.matcher(text);
        // Any tag match sends the whole text through as dynamic, so the underscore placeholders
        // below are not substituted in that case.
        if(match.find())
            return new Message(new DynamicString(text), "", displayTime);
        
        // replace special text with equivalent tags
        int i;
        // The triple underscore is checked before the double, because "___" also contains "__" and
        // would otherwise leave a stray underscore. For example, "A___B" becomes "A<Radar>B". Only
        // the first occurrence is replaced.
        if((i=text.indexOf("___"))>=0)
        {
            // The extra capacity of 7 covers the seven characters of "<Radar>".
            StringBuffer b = new StringBuffer(text.length()+7);
            b.append(text.substring(0, i));
            b.append("<");
            b.append("Radar");
            b.append(">");
            b.append(text.substring(i+3));
            return new Message(new DynamicString(b.toString()), "", displayTime);
        }
        if((i=text.indexOf("__"))>=0)
        {
            StringBuffer b = new StringBuffer(text.length()+7);
            b.append(text.substring(0, i));
            b.append("<");
            b.append("Radar");
            b.append(">");
            b.append(text.substring(i+2));
            return new Message(new DynamicString(b.toString()), "", displayTime);
        }
        
        if(p.getDisplayFont()==null)
        {
          return new Message(new StaticString(text), "", displayTime);
        }
        else if(lineEffects != LineEffects.NO_LINE_EFFECTS && lineEffects.usesEffects())
        {
          return new Message(Sfm2String.interpolate(text, lineEffects), "", displayTime);
        }
        else
        {
          return new Message(new SfmString(p.getLineCount(), text), "", displayTime);
        }
    }
}
