/*
 * Widgets are built once by createGui from the constructor, in a 4-by-2 SpringLayout grid of
 * labels and fields. The scrolling field uses a document capped at the length given to the
 * constructor. Speed is held as a drop-down index into parallel arrays of names and
 * pixels-per-second rates, which setPPS and getPixelsPerSecond map to and from.
 */
package com.seltanex.gui;

import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SpringUtilities;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/*
** CLASS:
**     ScrollingTextEditor
**
** DESCRIPTION:
**   Provides the standard sign creation/editing widgets for inputing
** Top Line, Scrolling Text, Bottom Line and Speed.
*/
public class ScrollingTextEditor extends JComponent
{
    DisplayFontManager fontManager;
    MediaFetcher mediaFetcher;
    public JTextField topField, scrollField, bottomField;
    public JLabel topLabel, bottomLabel;
    private JComboBox speedDropdown;
    JTextArea info;
    public Container speedContainer;
    
    /**
     * Cap on the scrolling line, enforced by LimitedDocument.
     */
    private final int maxScrollingTextLength;
    
    /**
     * Parallel to speed_pps: drop-down index i means speed_pps[i] pixels per second.
     */
    private final String[] speeds = { TR.get("Slowest"), TR.get("Slow"), TR.get("Normal"), TR.get("Fast"), TR.get("Fastest") };
    private final int[] speed_pps = {  10,   15,   22,   28,    35 };
    
    /**
     * maxTextLength must be stored before createGui runs, because createGui reads it.
     */
    public ScrollingTextEditor(MediaFetcher fetcher, DisplayFontManager fontMgr, int maxTextLength)
    {
        mediaFetcher = fetcher;
        fontManager = fontMgr;
        maxScrollingTextLength = maxTextLength;
        createGui();
    }

    // Convenience method for setting things all at once.
    public void setText( String top, String scroll, String bottom )
    {
        // Only top is turned from null into an empty string; scroll and bottom are passed on as
        // given.
        topField.setText( top != null ? top : "" );
        scrollField.setText( scroll );
        bottomField.setText( bottom );
    }

    /**
     * Picks the highest speed whose rate minus 2 is at most pps, so rates round down with 2 pixels
     * of slack. -1 selects Normal, and anything under 10 selects Slowest. E.g. 26 gives Fast (26
     * >= 28-2), 25 gives Normal, and 100 gives Fastest.
     */
    public void setPPS( int pps )
    {
        if ( pps == -1 )
        {
            speedDropdown.setSelectedIndex(2);
        }
        else if ( pps >= speed_pps[0] )
        {
            for ( int i = speed_pps.length -1; i >= 0; i-- )
            {
                if ( pps >= speed_pps[i]-2 )
                {
                    speedDropdown.setSelectedIndex(i);
                    break;
                }
            }
        }
        else
        {
            speedDropdown.setSelectedIndex(0);
        }
    }

    public String getTopText() { return topField.getText(); }
    public String getScrollText() { return scrollField.getText(); }
    public String getBottomText() { return bottomField.getText(); }

    /**
    ** Returns the Pixel Per Second rate the scrolling line should travel
    ** as set in the dropdown.
    ** @return Pixels Per Second rate of scroll.
    */
    public int getPixelsPerSecond()
    {
        // A JComboBox built from a non-empty array starts with its first item selected, so the
        // index is valid.
        return speed_pps[speedDropdown.getSelectedIndex()];
    }

    public void createGui()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel p=new JPanel(new SpringLayout());
        add(p);
        
        JTextField f;

        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        p.add(topLabel = new JLabel(TR.get("Top Line:")));
        f = topField = new JTextField(20);
        p.add(f);
        
        p.add(new JLabel(TR.get("Scrolling Line:")));
        // Only the scrolling field gets the length-limited document; the top and bottom fields
        // have no cap.
        f = scrollField = new JTextField( new LimitedDocument(maxScrollingTextLength), "", 20);
        p.add(f);
        
        p.add( bottomLabel = new JLabel(TR.get("Bottom Line:")));
        f = bottomField = new JTextField(20);
        p.add(f);

        p.add(new JLabel(TR.get("Speed:")));
        speedDropdown = new JComboBox(speeds);
        speedContainer = Box.createHorizontalBox();
        p.add(speedContainer);
        speedContainer.add( speedDropdown );
        
        // 4 rows by 2 columns matches the eight components added above, taken in label, field
        // order.
        SpringUtilities.makeCompactGrid(p, 4, 2, 6, 6, 6, 6);
    }
    
    /**
     * A document that will limit the number of characters entered.
     */
    private static final class LimitedDocument extends PlainDocument
    {
        private final int limit;
        
        /**
         * @param limit How many characters to limit to.
         */
        public LimitedDocument(int limit)
        {
            this.limit = limit;
        }
        
        /**
         * Typing and pasting both insert through the document, so both are capped; a null string
         * inserts nothing.
         */
        @Override
        public void insertString(int offset, String string, AttributeSet attributeSet)
            throws BadLocationException
        {
            if(string == null)
                return;
            
            int current_length = getLength();
            
            // If we are already at the limit, we can't insert anything.
            if(current_length == limit)
                return;
            
            // Keeps only what still fits: e.g. limit 10 with 8 characters present and "abcd"
            // inserted gives too_many_count 2, so "ab" is inserted.
            int too_many_count = (current_length + string.length()) - limit;
            if(too_many_count <= 0)
                super.insertString(offset, string, attributeSet);
            else
                super.insertString(offset, string.substring(0, string.length() - too_many_count), attributeSet);
        }
    }
}
