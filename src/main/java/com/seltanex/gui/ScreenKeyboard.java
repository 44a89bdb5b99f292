/*
 * Implements a touch keyboard as one shared Swing component that paints the current keyboard page
 * as an icon and turns presses on key rectangles into edits of a text target. getKeyboard builds
 * the single instance on first call. It uses the .kbd files in a fixed directory when any exist,
 * and otherwise an image-based keyboard, then adds a chooser keyboard with a button per loaded
 * keyboard. A press looks up the ActionMapping under the pointer on the current page, highlights
 * it, and either types its character into the target chosen by setTarget or switches keyboard or
 * page by name. A release clears the highlight, and both steps pass the changed rectangle on to an
 * optional RepaintListener.
 */
package com.seltanex.gui;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.TextEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public abstract class ScreenKeyboard extends JComponent implements MouseListener
{
    private static final long serialVersionUID = 1L;

    /**
     * Values of ActionMapping.action: ACTION_CODE types argC, ACTION_KEYBOARD switches to the
     * keyboard or page named by argS.
     */
    public static final int ACTION_CODE    = 0;
    public static final int ACTION_KEYBOARD = 1;

    /**
     * Fill colour for the held key, and outline and label colour for the chooser's buttons.
     */
    protected final static Color KEY_COLOR = new Color(218, 255, 56);

    /**
     * Single shared instance, created lazily by getKeyboard under initLock; showKeyboard and
     * hideKeyboard act on this instance rather than on this.
     */
    protected static ScreenKeyboard screenKeyboard = null;
    /**
     * Shared by all instances; set only by showKeyboard when something is actually shown, cleared
     * by hideKeyboard.
     */
    protected static boolean keyboardVisible = false;
    private static final Object initLock = new Object();
    /**
     * The lock makes concurrent first calls build only one instance; getKeyboard itself builds one
     * only while the field is null.
     */
    public static ScreenKeyboard getKeyboard()
    {
     synchronized (initLock)
      {
       if (screenKeyboard == null)
        {
         // listFiles returns null when the directory is missing or cannot be read, which leads to
         // the image keyboard branch.
         File[] files = new File("/usr/share/keyboards").listFiles(new ExtensionFilter("Keyboards", "kbd"));
         if (files != null && files.length > 0)
          {
           // Full screen width; height is half the screen, capped at 320, e.g. a 1024x768 screen
           // gives 1024x320 and an 800x480 screen gives 800x240.
           DynamicScreenKeyboard kbd = new DynamicScreenKeyboard(ControlConsole.screenDimension.width, Math.min(320, ControlConsole.screenDimension.height/2));
           // Loading follows file name order rather than the directory listing's order, which
           // listFiles does not guarantee.
           Arrays.sort(files);
           for (File file : files)
            {
             kbd.readKeyboard(file);
            }
           // Created last because its constructor takes its size from currentKeyboard's page and
           // lays out a button for each keyboard already in the map.
           kbd.chooser = kbd.new ChooserKeyboard();
           screenKeyboard = kbd;
          }
         else
          {
           ImageScreenKeyboard kbd = new ImageScreenKeyboard();
           // The chooser is sized from the first keyboard: without keyboards (off the sign) there
           // is neither, and showKeyboard shows nothing.
           if (kbd.currentKeyboard != null)
             kbd.chooser = kbd.new ChooserKeyboard();
           screenKeyboard = kbd;
          }
        }
      }
     return screenKeyboard;
    }

    /**
     * Optional callback told of each region that key presses, releases and keyboard switches
     * repaint.
     */
    protected RepaintListener repaintListener = null;
    /**
     * The setTarget overloads keep at most one of jTarget and bTarget non-null.
     */
    protected JTextComponent jTarget = null;
    protected TextEditor bTarget = null;

    /**
     * Key currently held down and drawn highlighted; null when none.
     */
    protected ActionMapping activeMapping = null;
    /**
     * Keyboard whose currentPage is painted and hit-tested; paintComponent and mousePressed assume
     * it is non-null.
     */
    protected Keyboard currentKeyboard = null;

    /**
     * Loaded keyboards by name; the chooser is kept outside this map.
     */
    protected HashMap<String,Keyboard> keyboards = new HashMap<String,Keyboard>();

    /**
     * Keyboard of buttons, one per entry in keyboards, reached through the name "chooser".
     */
    ChooserKeyboard chooser;

    ScreenKeyboard()
    {
     // The component handles its own presses and releases.
     addMouseListener(this);
    }

    public void clearTarget()
    {
     jTarget = null;
     bTarget = null;
    }

    /**
     * textComponent must not be null, because focus is requested on it.
     */
    public void setTarget(JTextComponent textComponent)
    {
     jTarget = textComponent;
     bTarget = null;
     textComponent.requestFocusInWindow();
    }

    /**
     * Focus is requested only when the editor is itself a Swing component.
     */
    public void setTarget(TextEditor editor)
    {
     jTarget = null;
     bTarget = editor;
     if (editor instanceof JComponent)
      {
       ((JComponent)editor).requestFocusInWindow();
      }
    }

    /**
     * Acts on the shared instance; the flag is cleared even when nothing was visible.
     */
    public void hideKeyboard()
    {
     if (keyboardVisible == true && screenKeyboard != null)
      {
       screenKeyboard.setVisible(false);
      }
     keyboardVisible = false;
    }

    /**
     * Shows nothing, and leaves the flag unchanged, when there is no shared instance or it has no
     * current keyboard, as when no keyboards were loaded.
     */
    public void showKeyboard()
    {
     if (screenKeyboard != null && screenKeyboard.currentKeyboard != null)
      {
       screenKeyboard.setVisible(true);
       screenKeyboard.invalidate();
       keyboardVisible = true;
      }
    }

    public void setRepaintListener(RepaintListener listener)
    {
     repaintListener = listener;
    }

    public void clearRepaintListener()
    {
     repaintListener = null;
    }

    /**
     * Delegates to the image keyboard's static reset, whatever kind the shared instance is.
     */
    public static void reinitialize()
    {
     ImageScreenKeyboard.reinitialize();
    }

    /**
     * Opaque, so Swing paints nothing behind this component before paintComponent.
     */
    @Override
    public boolean isOpaque() { return true; }


    @Override
    public void paintComponent(Graphics g)
    {
     // The page is drawn at the origin, then the held key is filled solid over it, covering its
     // label.
     currentKeyboard.currentPage.paintIcon(this, g, 0, 0);
     if (activeMapping != null)
      {
       g.setColor(ScreenKeyboard.KEY_COLOR);
       g.fillRect(activeMapping.x1, activeMapping.y1, activeMapping.x2-activeMapping.x1, activeMapping.y2-activeMapping.y1);
      }
    }

    /**
     * Resolves a name in a fixed order: the chooser, then a page of the current keyboard, then a
     * keyboard name, then a page of any keyboard; an unknown name changes nothing. E.g. while on
     * "en", the name "ar" switches to keyboard "ar" unless "en" has a page called "ar". The last
     * search follows HashMap order, so when several keyboards share a page name, which one is
     * picked is undefined.
     */
    protected void setCurrentKeyboard(String name)
    {
     if ("chooser".equals(name))
      {
       currentKeyboard = chooser;
       repaint();
       return;
      }
     if (currentKeyboard != null)
      {
       KeyboardPage page = currentKeyboard.pages.get(name);
       if (page != null)
        {
         // setCurrentPage repaints the outer component itself.
         currentKeyboard.setCurrentPage(page);
         return;
        }
      }
     Keyboard k = keyboards.get(name);
     if (k != null)
      {
       currentKeyboard = k;
       repaint();
       return;
      }
     for (Keyboard kbd : keyboards.values())
      {
       KeyboardPage page = kbd.pages.get(name);
       if (page != null)
        {
         currentKeyboard = kbd;
         currentKeyboard.setCurrentPage(page);
         repaint();
         return;
        }
      }
    }

    @Override
    public void mouseClicked(MouseEvent ev)
    {
    }

    @Override
    public void mouseEntered(MouseEvent ev)
    {
    }

    @Override
    public void mouseExited(MouseEvent ev)
    {
    }

    /**
     * Acts only on a hit that differs from the key already held; a press between keys does
     * nothing. paintImmediately draws the highlight synchronously before the action runs.
     */
    @Override
    public void mousePressed(MouseEvent ev)
    {
     ActionMapping m = currentKeyboard.currentPage.findAction(ev.getX(), ev.getY());
     // Compares by reference, so a second press on the held key is ignored.
     if (m != null && (activeMapping == null || m != activeMapping))
      {
       activeMapping = m;
       paintImmediately(activeMapping.x1, activeMapping.y1, activeMapping.x2-activeMapping.x1, activeMapping.y2-activeMapping.y1);
       if (repaintListener != null)
        {
         repaintListener.repaintRequested(activeMapping.x1, activeMapping.y1, activeMapping.x2-activeMapping.x1, activeMapping.y2-activeMapping.y1);
        }
       // A keyboard switch clears activeMapping and repaints everything inside this call.
       activateMapping(activeMapping);
      }
    }

    @Override
    public void mouseReleased(MouseEvent ev)
    {
     // Cleared before painting so the key repaints without the highlight; after a keyboard switch
     // this is already null and nothing is painted.
     ActionMapping m = activeMapping;
     activeMapping = null;
     if (m != null)
      {
       paintImmediately(m.x1, m.y1, m.x2-m.x1, m.y2-m.y1);
       if (repaintListener != null)
        {
         repaintListener.repaintRequested(m.x1, m.y1, m.x2-m.x1, m.y2-m.y1);
        }
      }
    }

    /**
     * For ACTION_CODE it edits the set target, and for ACTION_KEYBOARD it switches through
     * setCurrentKeyboard; any other action value does nothing.
     */
    protected void activateMapping(ActionMapping m)
    {
     if (m.action == ACTION_CODE)
      {
       char code = m.argC;
       if (jTarget != null)
        {
         int pos = jTarget.getCaretPosition();
         String text = jTarget.getText();
         // The text component is edited by rebuilding its whole text in buf and setting it back.
         StringBuffer buf = new StringBuffer();
         int selStart = jTarget.getSelectionStart();
         int selEnd = jTarget.getSelectionEnd();
         // A non-empty selection is first cut out of text and the caret is moved to its start, so
         // the key then acts on the shortened text. E.g. "hello" with "ell" selected becomes "ho"
         // with pos 1, and typing x gives "hxo".
         if ( selStart < selEnd )
          {
           buf.append( text.substring( 0, selStart ) );

           int textlen = text.length();
           // The guard only skips an empty tail.
           if ( selEnd < textlen )
            {
             buf.append( text.substring( selEnd,  textlen ) );
            }
           text = buf.toString();

           buf.delete( 0, buf.length() );
           pos = selStart;
          }

         // Arabic-Indic digits become ASCII digits
         if ( 0x660 <= code && code <= 0x669 )
            code -= 0x660 - '0';

         // Codes arrive here after the digit mapping, e.g. U+0663 becomes 0x663 - (0x660 - 0x30) =
         // 0x33, the character '3'.
         switch ( code )
         {
          case 8: // backspace
              // With a selection, backspace only removes the selection, which was cut above; with
              // the caret at 0 the text stays as it is.
              if ( pos > 0 && selStart == selEnd )
               {
                buf.append(text.substring(0, pos - 1 ));
                buf.append(text.substring(pos, text.length()));
                pos--;
               }
              else
               {
                buf.append( text );
             }
                 break;

           case 14: // right arrow ->
              // Arrows move the live caret by one, clamped at 0 and at the text length, and leave
              // buf empty.
              jTarget.setCaretPosition( min(jTarget.getCaretPosition()+1, text.length()) );
                 break;

           case 15: // left arrow <-
              jTarget.setCaretPosition( max(jTarget.getCaretPosition()-1,0) );
                      break;

           default: // any other
               if ( pos < text.length() )
                {
                 buf.append(text.substring(0, pos ));
                 buf.append( code );
                 buf.append(text.substring(pos, text.length()));
                }
               else
                {
                 buf.append( text );
                 buf.append( code );
              }
               pos++;
                break;
         }

         // Only edits write the text back; an arrow press leaves the component's text, including
         // any selected part, as it was.
         if ( code != 14 && code != 15 )
          {
           jTarget.setText(buf.toString());
           jTarget.setCaretPosition( pos );
          }
        }

       // Codes reach the TextEditor without the digit mapping, which runs only in the text
       // component branch.
       if (bTarget != null)
        {
         switch (code)
          {
           case 8: // backspace
               bTarget.deleteChar();
               break;

           case 14: // right arrow ->
               bTarget.setCaretPosition( bTarget.getCaretPosition()+1 );
               break;

           case 15: // left arrow <-
               bTarget.setCaretPosition( bTarget.getCaretPosition()-1 );
               break;

           default: // any other
               bTarget.insertChar( code );
               break;
          }
        }
      }
     else if (m.action == ACTION_KEYBOARD)
      {
       // Clearing activeMapping stops the old key's rectangle from being highlighted on the new
       // keyboard, where it may belong to another key; the whole component and the listener are
       // then repainted.
       setCurrentKeyboard(m.argS);
       activeMapping = null;
       repaint();
       if (repaintListener != null)
        {
         repaintListener.repaintRequested();
        }
      }
    }

    /**
     * Named set of pages with one current page, ordered by name ignoring case; the chooserLayout
     * fields are filled in by ChooserKeyboard to place this keyboard's button.
     */
    protected class Keyboard implements Comparable<Keyboard>
    {
     public final String name;
     protected final HashMap<String,KeyboardPage> pages = new HashMap<String,KeyboardPage>();
     KeyboardPage currentPage;

     /**
      * Set by setupMappings: top-left corner, label width, and the button width shared by the
      * whole column.
      */
     public int chooserLayoutX;
     public int chooserLayoutY;
     public int chooserLayoutWidth;
     public int chooserButtonWidth;

     public Keyboard(String id)
      {
       name = id;
      }

     /**
      * Calls the outer component's repaint, since Keyboard is an inner class.
      */
     public void setCurrentPage(KeyboardPage page)
      {
       currentPage = page;
       repaint();
      }

     @Override
     public int compareTo(Keyboard other)
      {
       return name.compareToIgnoreCase(other.name);
      }
    }

    /**
     * A page is an Icon the size of the keyboard plus the key rectangles hit-tested on it;
     * subclasses supply the size and the drawing.
     */
    protected abstract static class KeyboardPage implements Comparable<KeyboardPage>, Icon
    {
     protected final String id;
     protected final ActionMapping[] keys;
     KeyboardPage(String id, ActionMapping[] keys)
      {
       this.id = id;
       this.keys = keys;
      }

     /**
      * Returns the first key in array order whose rectangle holds the point, edges included, so
      * overlapping keys resolve to the earlier one; null when none does.
      */
     public ActionMapping findAction(int x, int y)
      {
       for (ActionMapping k : keys)
        {
         if (k.x1 <= x && x <= k.x2 && k.y1 <= y && y <= k.y2)
          {
           return k;
          }
        }
       return null;
      }

     @Override
     public int compareTo(KeyboardPage other)
      {
       return id.compareToIgnoreCase(other.id);
      }

     public abstract int getIconHeight();
     public abstract int getIconWidth();
     public abstract void paintIcon(java.awt.Component c, Graphics g, int x, int y);
    }

    /**
     * One key: an inclusive rectangle x1..x2 by y1..y2, an action, and its argument, argC for
     * ACTION_CODE or argS for ACTION_KEYBOARD.
     */
    protected static class ActionMapping
    {
     public int x1, y1, x2, y2;
     public int action;
     public char argC;
     public String argS;
     public ActionMapping() {}
     public ActionMapping(int x1, int y1, int x2, int y2, int action, char argC, String argS)
      {
       this.x1 = x1;
       this.y1 = y1;
       this.x2 = x2;
       this.y2 = y2;
       this.action = action;
       this.argC = argC;
       this.argS = argS;
      }

     /**
      * Reads four unsigned 16-bit coordinates and one unsigned byte action, then a 16-bit char for
      * ACTION_CODE or a modified UTF-8 string for ACTION_KEYBOARD. Other action values read no
      * argument. E.g. bytes 00 0A 00 14 00 3C 00 50 00 00 41 give a key at (10,20)-(60,80) that
      * types 'A'.
      */
     public ActionMapping(DataInput in) throws IOException
      {
       x1 = in.readUnsignedShort();
       y1 = in.readUnsignedShort();
       x2 = in.readUnsignedShort();
       y2 = in.readUnsignedShort();
       action = in.readUnsignedByte();
       switch (action)
        {
         case ACTION_CODE:
           argC = in.readChar();
           break;
         case ACTION_KEYBOARD:
          argS = in.readUTF();
         default:
        }
      }
    }

    /**
     * One page of buttons, one per loaded keyboard, laid out in columns; pressing a button
     * switches to that keyboard by name. Its size is taken from currentKeyboard's page at
     * construction, so currentKeyboard must already be set, and keyboards added later get no
     * button.
     */
    class ChooserKeyboard extends Keyboard
     {
      /**
       * Paddings in pixels: vertical inside a button, horizontal around a label and between
       * columns, and vertical between buttons.
       */
      final int v_padding = 8;
      final int h_padding = 24;
      final int inter_button_padding = 32;
      final int w;
      final int h;
      final ArrayList<ActionMapping> mappings = new ArrayList<ActionMapping>();
      boolean setupMappings = false;

      public ChooserKeyboard()
       {
        super("chooser");
        w = currentKeyboard.currentPage.getIconWidth();
        h = currentKeyboard.currentPage.getIconHeight();
        setupMappings();
        currentPage = new ChooserPage("chooser", mappings.toArray(new ActionMapping[mappings.size()]));
        pages.put("chooser", currentPage);
       }

      class ChooserPage extends KeyboardPage
       {
        ChooserPage(String id, ActionMapping[] keys)
         {
          super(id, keys);
         }

        @Override
        public int getIconHeight()
         {
          return h;
         }

        @Override
        public int getIconWidth()
         {
          return w;
         }

        @Override
        public void paintIcon(java.awt.Component c, Graphics g, int x, int y)
         {
          FontMetrics fm = g.getFontMetrics();
          int ascent = fm.getAscent();
          int stringHeight = fm.getHeight();
          // Outlines use the real font height here, while setupMappings sized the hit areas from
          // h/8.
          int button_height = stringHeight + v_padding * 2 + 2;
          // draw background
          g.setColor(Color.BLACK);
          g.fillRect(0, 0, w, h);
          // draw names
          g.setColor(KEY_COLOR);
          // Each button is drawn from its keyboard's stored layout, so the map's iteration order
          // does not affect placement.
          for (Keyboard k : keyboards.values())
           {
            g.drawRect(k.chooserLayoutX, k.chooserLayoutY, k.chooserButtonWidth, button_height);
            // The label is centred in the button, taking chooserLayoutWidth as its width, with its
            // baseline one ascent below the top padding.
            g.drawString(k.name, k.chooserLayoutX + 1 + (k.chooserButtonWidth-k.chooserLayoutWidth)/2, k.chooserLayoutY + 1 + v_padding + ascent + 1);
           }
         }
       }

      /**
       * Fills columns top to bottom in case-insensitive name order, starting at x=2, y=16,
       * stepping y by button height plus 32. A column is closed when the next button would pass h,
       * and x then moves right by the column width plus 24. E.g. h=320 gives stringHeight 40 and
       * button_height 58, with buttons at y=16, 106 and 196; the next y, 286, would end at 344 >
       * 320, so each column holds three.
       */
      private void setupMappings()
       {
        int stringHeight = h / 8;
        int button_height = stringHeight + v_padding * 2 + 2;
        int x=2, y=v_padding * 2;
        int button_width = 0;
        ArrayList<Keyboard> column = new ArrayList<Keyboard>();
        ArrayList<Keyboard> kbds = new ArrayList<Keyboard>(keyboards.values());
        Collections.sort(kbds);
        for (Keyboard k : kbds)
         {
          column.add(k);
          // Every label width is a quarter of the page width, not measured from the name, so each
          // button is w/4 + 50 wide; e.g. w=1024 gives 256 and 306.
          int sw = w / 4;
          button_width = Math.max(button_width, sw + h_padding * 2 + 2);
          k.chooserLayoutX = x;
          k.chooserLayoutY = y;
          k.chooserLayoutWidth = sw;
          y += button_height + inter_button_padding;
          if (y + button_height > h)
           {
            for (Keyboard ck : column)
             {
              ck.chooserButtonWidth = button_width;
             }
            y = v_padding * 2;
            x += button_width + h_padding;
            button_width = 0;
            column.clear();
           }
         }
        // The last column, if not already closed, gets its width here.
        for (Keyboard ck : column)
         {
          ck.chooserButtonWidth = button_width;
         }
        for (Keyboard k : kbds)
         {
          // The hit rectangle covers the whole button, and its action switches to the keyboard by
          // name through setCurrentKeyboard.
          ActionMapping m = new ActionMapping(k.chooserLayoutX, k.chooserLayoutY, k.chooserLayoutX+k.chooserButtonWidth, k.chooserLayoutY+button_height, ACTION_KEYBOARD, 'k', k.name);
          mappings.add(m);
         }
        setupMappings = true;
       }
     }

    /**
     * Int helpers used to clamp the caret.
     */
    private final static int min(int a, int b) { return (a < b) ? a : b; }
    private final static int max(int a, int b) { return (a > b) ? a : b; }
}
