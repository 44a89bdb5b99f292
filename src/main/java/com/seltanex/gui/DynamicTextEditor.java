/*
 * Lets the user build a message as an ordered list of plain-text pieces (Strings) and data-source
 * pieces (DataSource), shows a preview of it on a scaled display buffer, and returns the
 * serialized message to a TextRequester. setText parses an existing message into the list. The
 * buttons ask the MediaFetcher for a string or a data source, and that reply comes back through
 * handleText or handleDataSource. Every change to the list calls renderText to redraw the preview.
 * OK serializes the list and passes it to requester.handleText, and Cancel passes null.
 * editItemIndex is shared state: the Edit button sets it, and insertText reads and clears it.
 */
package com.seltanex.gui;

import com.seltanex.controlcenter.DataSourcesListModel;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.DynamicString;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.DataSourceRequester;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The editor is its own callback for MediaFetcher replies (TextRequester, DataSourceRequester),
 * the listener for all of its buttons, and the Runnable posted to show the message-too-long
 * warning.
 */
public class DynamicTextEditor implements DocumentListener, DataSourceRequester, ActionListener, TextRequester, Runnable {

    /**
     * Receives the serialized message when OK is pressed, or null when Cancel is pressed.
     */
    TextRequester requester;
    DataSourcesListModel dataSources;

    int boardWidth, boardHeight;
    DisplayFontManager fontManager;

    BufferJPanel panel;
    JTextField textField;
    DefaultListModel listModel;
    JList list;
    DisplayBuffer displayBuffer;
    MediaFetcher mediaFetcher;
    JPanel mainPane;

    JButton okButton, cancelButton, textButton, sourceButton, deleteButton, moveUpButton, moveDownButton,
            editButton;

    /**
     * Index of the list piece being edited as a string, or -1 when a new piece should be inserted
     * instead; insertText resets it after one use.
     */
    int editItemIndex = -1;

    /**
     * When null, the buttons keep their default margins.
     */
    Insets buttonMargins = null;

    /**
     * No initial message is loaded and the buttons keep their default margins.
     */
    public DynamicTextEditor(MediaFetcher mediaFetcher, TextRequester requester, DataSourcesListModel dataSources,
            int boardWidth, int boardHeight, DisplayFontManager fontManager) {
        this(mediaFetcher, requester, dataSources, boardWidth, boardHeight, fontManager, null, null);
    }

    public DynamicTextEditor(MediaFetcher mediaFetcher, TextRequester requester, DataSourcesListModel dataSources,
            int boardWidth, int boardHeight, DisplayFontManager fontManager, String tag, Insets buttonMargins) {
        this.mediaFetcher = mediaFetcher;
        this.requester = requester;
        this.dataSources = dataSources;
        this.boardWidth = boardWidth;
        this.boardHeight = boardHeight;
        this.fontManager = fontManager;
        this.buttonMargins = buttonMargins;

        // Must run after the fields above are set, because building the GUI uses mediaFetcher, the
        // board size and fontManager, and then loads tag into the list.
        createGui(tag);
    }

    public JComponent getGuiComponent() {
        return mainPane;
    }

    private final void createGui(String tag) {
        // the main container
        mainPane = new JPanel();
        {
            Container pane = mainPane;
            pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
            // the controls for the text (list + buttons)
            JPanel p = new JPanel();
            {
                p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
                pane.add(p);
                pane.add(Box.createVerticalStrut(2));
                int sizes[] = new int[3];
                // Fills the three ints that size the preview panel, and they are passed to
                // BufferJPanel in the same order.
                mediaFetcher.getPixelDisplaySizes(boardWidth, boardHeight, sizes, true);
                panel = new BufferJPanel(boardWidth, boardHeight, sizes[0], sizes[1], sizes[2]);
                p.add(Box.createHorizontalGlue());
                p.add(panel);
                p.add(Box.createHorizontalGlue());
                // All preview drawing in renderText goes through this buffer onto panel.
                displayBuffer = new DisplayBuffer(panel, fontManager);
                pane.add(Box.createVerticalStrut(2));

                p = new JPanel();
                {
                    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
                    pane.add(p);
                    listModel = new DefaultListModel();
                    list = new JList(listModel);
                    JScrollPane sp;
                    p.add(sp = new JScrollPane(list));
                    // Multiple selection lets Delete and the Move buttons act on several pieces;
                    // inserts go after the last selected index.
                    list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                    sp.setPreferredSize(new Dimension(500, 400));

                    // buttons panel
                    JPanel cp = p;
                    {
                        p = new JPanel();
                        p.setLayout(new BoxLayout(p, BoxLayout.PAGE_AXIS));
                        cp.add(p);

                        JButton button = textButton = new JButton(TR.get("Insert Text"));
                        if (buttonMargins != null)
                            button.setMargin(buttonMargins);
                        p.add(button);
                        button.addActionListener(this);
                        p.add(Box.createVerticalStrut(4));
                        button = sourceButton = new JButton(TR.get("Insert Source"));
                        if (buttonMargins != null)
                            button.setMargin(buttonMargins);
                        p.add(button);
                        button.addActionListener(this);
                        p.add(Box.createVerticalStrut(4));
                        button = editButton = new JButton(TR.get("Edit"));
                        if (buttonMargins != null)
                            button.setMargin(buttonMargins);
                        p.add(button);
                        button.addActionListener(this);
                        p.add(Box.createVerticalStrut(4));
                        button = deleteButton = new JButton(TR.get("Delete"));
                        if (buttonMargins != null)
                            button.setMargin(buttonMargins);
                        p.add(button);
                        button.addActionListener(this);
                        p.add(Box.createVerticalStrut(4));
                        button = moveUpButton = new JButton(TR.get("Move Up"));
                        if (buttonMargins != null)
                            button.setMargin(buttonMargins);
                        p.add(button);
                        button.addActionListener(this);
                        p.add(Box.createVerticalStrut(4));
                        button = moveDownButton = new JButton(TR.get("Move Down"));
                        if (buttonMargins != null)
                            button.setMargin(buttonMargins);
                        p.add(button);
                        button.addActionListener(this);
                    }
                }

                // ok and cancel buttons
                p = new JPanel();
                {
                    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
                    pane.add(p);
                    p.add(Box.createHorizontalGlue());
                    JButton button = cancelButton = new JButton(TR.get("Cancel"));
                    if (buttonMargins != null)
                        button.setMargin(buttonMargins);
                    button.setBackground(Color.red);
                    p.add(button);
                    button.addActionListener(this);
                    p.add(Box.createHorizontalStrut(20));
                    button = okButton = new JButton(TR.get("OK"));
                    if (buttonMargins != null)
                        button.setMargin(buttonMargins);
                    button.setBackground(new Color(0x00cc00));
                    p.add(button);
                    button.addActionListener(this);
                    p.add(Box.createHorizontalStrut(8));
                }
            }
        }
        // Loads the initial message only after list, listModel and displayBuffer exist, since
        // setText uses all three.
        if (tag != null)
            setText(tag);
    }

    public void setText(String tag) {
        // Clears the selection before the model so the view holds no indices into the emptied
        // list.
        list.clearSelection();
        listModel.clear();
        displayBuffer.clearBuffer();
        displayBuffer.drawBuffer();
        
        // A null or empty tag leaves the editor empty, with a blank preview.
        if (tag == null || "".equals(tag))
            return;
        
        // Matches a run of characters up to the next '<', so "Hi <X>" yields the String piece "Hi
        // " first.
        Pattern textPattern = Pattern.compile("([^<]+)");
        int offset = 0;
        boolean run = true;
        
        // Each pass consumes one text run or one tag from the front of the unparsed remainder; run
        // becomes false when a graphic element is found or nothing matches.
        while (run && offset < tag.length()) {
            String s = tag.substring(offset);
            Matcher m = textPattern.matcher(s);
            if (m.lookingAt()) {
                listModel.addElement(m.group(0));
                // m.end() is relative to s, so adding it to offset skips exactly the consumed run.
                offset += m.end();
            } else if (tag.startsWith("<graphic ", 0)) {
                // Extract out the graphic reference
                String id = null;
                // This branch is taken when the whole tag begins with the graphic element; the
                // whole string is read as one graphic source and parsing stops.
                String alt = null;
                String paramKey = null;
                String paramValue = null;
                // 19 is the length of the prefix <graphic sourceID=", so the id runs from there to
                // the next double quote.
                int i = tag.indexOf('\"', 19);
                if (i > -1)
                    id = tag.substring(19, i);
                // indexOf returns -1 when the element is absent, giving -1 + 11 = 10; only a found
                // element gives a value above 10.
                i = tag.indexOf("<alternate>")+"<alternate>".length();
                if (i > ("<alternate>".length()-1)) {
                    int j = tag.indexOf("</alternate>", i);
                    if (j > -1) {
                        alt = tag.substring(i, j);
                    }
                }
                // The same check applies here: an absent element gives -1 + 13 = 12, so only
                // values above 12 mean a param element was found.
                i = tag.indexOf("<param name=\"")+"<param name=\"".length();
                if (i > ("<param name=\"".length()-1)) {
                    int j = tag.indexOf('\"', i);
                    if (j > -1) {
                        paramKey = tag.substring(i, j);
                        // The value starts just past the '>' that closes the param opening element
                        // and ends at the closing param element.
                        i = tag.indexOf('>', j)+1;
                        if (i > 0) {
                            j = tag.indexOf("</param>");
                            if (j > -1) {
                                paramValue = tag.substring(i, j);
                            }
                        }
                    }
                }
                // When no param was found, the param is "", as the writer leaves an empty one out.
                handleDataSource(new DataSource(id, alt, paramValue == null ? "" : paramKey+"="+paramValue, 0));
                // the whole tag has been consumed
                run = false;
            } else {
                // The tag format comes from DynamicString.TAG_PATTERN; groupCount is fixed for
                // that pattern, so exactly one case applies to every tag.
                m = DynamicString.TAG_PATTERN.matcher(s);
                if (m.lookingAt()) {
                    DataSource d = null;
                    // Each case builds a DataSource with id from group 1. Optional alternate text
                    // and key=value parameter groups are mapped to "" when they did not match.
                    int count = m.groupCount();
                    switch (count) {
                        case 1:
                            d = new DataSource(m.group(1), "", "");
                            break;
                        case 2:
                            d = new DataSource(m.group(1), (m.group(2)), "");
                            break;
                        case 3:
                            if (m.group(2) != null && m.group(3) != null)
                                d = new DataSource(m.group(1), "",
                                        m.group(2) + "=" + m.group(3));
                            else
                                d = new DataSource(m.group(1), "", "");
                            break;
                        case 4:
                            // A key equal to the literal text "null" is treated like a missing
                            // key, so no parameter is kept.
                            if (m.group(3) != null && !"null".equals(m.group(3)) && m.group(4) != null)
                                d = new DataSource(m.group(1),
                                        (m.group(2) == null ? "" : m.group(2)), m.group(3) + "=" + m.group(4));
                            else
                                d = new DataSource(m.group(1),
                                        (m.group(2) == null ? "" : m.group(2)), "");
                            break;
                    }

                    if (d != null) {
                        // The known source's information packet sets the length used by the
                        // preview: the maximum text length for a text source, or 0 for a graphics
                        // source. For any other type the DataSource keeps the value from its
                        // constructor.
                        Object o = dataSources.dataListModel.getElement(d.id);
                        if (o != null) {
                            if (o instanceof EventsTextSourceInformationPacket) {
                                d.max_length = ((EventsTextSourceInformationPacket) o).getMaxTextLength();
                            } else if (o instanceof EventsGraphicsSourceInformationPacket) {
                                d.max_length = 0;
                            }
                        }
                        listModel.addElement(d);
                    }
                    // A tag the pattern accepts but that yields no DataSource is still skipped, so
                    // parsing continues after it.
                    offset += m.end();
                } else {
                    // Unparseable text stops the loop; that remainder is not added to the list.
                    run = false;
                }
            }
        }
        // The preview is redrawn once, after the whole message is parsed.
        renderText();
    }

    @Override
    public void handleText(String t) {
        // A null reply means the user cancelled the string prompt, so the list is left unchanged.
        if (t != null)
            insertText(t);
    }

    private void insertText(String text) {
        // Replaces the piece chosen through Edit in place, then clears the index so the next reply
        // is inserted instead.
        if (editItemIndex != -1) {
            listModel.set(editItemIndex, text);
            editItemIndex = -1;
        } else {
            int[] sl = list.getSelectedIndices();
            // Inserts after the last selected piece and moves the selection to it. For example,
            // with {1, 3} selected the text goes to index 4 and index 4 becomes selected.
            if (sl.length > 0 && listModel.getSize() > sl[sl.length - 1]) {
                listModel.insertElementAt(text, sl[sl.length - 1] + 1);
                list.setSelectedIndex(sl[sl.length - 1] + 1);
            } else {
                listModel.addElement(text);
                if (sl.length > 0) {
                    list.setSelectedIndex(listModel.getSize() - 1);
                }
            }
        }
        renderText();
    }

    @Override
    public void handleDataSource(DataSource source) {
        // A null reply means the source chooser was cancelled.
        if (source == null)
            return;
        int[] sl = list.getSelectedIndices();
        if (sl.length > 0) {
            int index = sl[sl.length - 1];
            Object el = listModel.elementAt(index);
            // If the last selected piece has the same id (per sameId), the new source replaces it,
            // which is how an edited data source takes effect. Otherwise it is inserted after that
            // piece and selected.
            if (source.sameId(el)) {
                listModel.setElementAt(source, index);
            } else {
                if (listModel.getSize() > index) {
                    listModel.insertElementAt(source, index + 1);
                    list.setSelectedIndex(index + 1);
                } else {
                    listModel.addElement(source);
                    list.setSelectedIndex(listModel.getSize() - 1);
                }
            }
        } else {
            // With nothing selected the source is appended and the selection stays empty.
            listModel.addElement(source);
        }
        renderText();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        // Cancel hands the requester null instead of a message.
        if (source == cancelButton) {
            requester.handleText(null);
        }
        if (source == okButton) {
            StringBuffer s = new StringBuffer();
            // A single data source whose getLength() is zero is written in the graphic element
            // form. Any other single data source is written in the angle-bracket text form.
            if (listModel.size() == 1) {
                // if the listmodel of this dynamictexteditor contains exactly one object send the appropriate response to the requester
                Object o = listModel.elementAt(0);
                if (o instanceof DataSource) {
                    DataSource d = (DataSource) o;
                    if(d.getLength() == 0) appendGraphicsSource(s,d);
                    else appendTextSource(s, d);
                } else
                    s.append(o.toString());
            } else {
                // if the listmodel of this dynamictexteditor contains more than one object form a response from all the objects and send to the requester
                for (int i=0; i<listModel.size(); i++) {
                    // With more than one piece, every data source is written in the text form,
                    // whatever its length, and other pieces contribute their toString text.
                    Object o = listModel.elementAt(i);
                    if(o != null && o instanceof DataSource) appendTextSource(s, (DataSource) o);
                    else if(o != null) s.append(o.toString());
                }
            }
            // With an empty list this passes "" to the requester.
            requester.handleText(s.toString());
        }
        if (source == textButton) {
            // Clearing the edit index makes the reply insert a new piece rather than overwrite
            // one.
            editItemIndex = -1;
            mediaFetcher.getString(
                    mainPane,
                    TR.get("Enter the text:"), this, "");
        }
        if (source == sourceButton) {
            // Passing null as the existing source asks the chooser for a new source; the reply
            // goes to handleDataSource.
            editItemIndex = -1;
            mediaFetcher.chooseDataSource("", this, null);
        }
        if (source == editButton) {
            // getSelectedIndex gives the first selected piece when several are selected.
            int index = list.getSelectedIndex();
            if (index == -1) {
                mediaFetcher.showText(TR.get("You must select a piece of the message in order to edit it."));
                return;
            }
            Object el = listModel.getElementAt(index);
            if (el instanceof DataSource) {
                // For a data source the reply comes back through handleDataSource, which replaces
                // the selected piece when its id matches; for a string, insertText uses
                // editItemIndex.
                editItemIndex = index;
                mediaFetcher.chooseDataSource("", this, (DataSource) el);
            } else if (el instanceof String) {
                editItemIndex = index;
                mediaFetcher
                        .getString(mainPane, TR.get("Enter the text:"), this, (String) el);
            } else {
                mediaFetcher.showText(TR.get("Error: unrecognized message piece type \"")
                        + el + "\".");
            }
        }
        if (source == deleteButton) {
            int[] sl = list.getSelectedIndices();
            if (sl.length > 0) {
                // Removing from the highest index down keeps the lower selected indices valid.
                // With {1, 3} selected, index 3 goes first, then 1. With nothing selected, the
                // last piece is removed.
                for (int i=sl.length - 1; i >= 0; --i) {
                    listModel.remove(sl[i]);
                }
            } else if (listModel.size() > 0)
                listModel.remove(listModel.size() - 1);
            renderText();
        }
        if (source == moveUpButton) {
            int[] sl = list.getSelectedIndices();
            for (int k=0; k<sl.length; ++k) {
                int i = sl[k];
                // A piece at index 0 stays put. Ascending order keeps a run in its order: with
                // A,B,C,D and {2,3} selected the list becomes A,C,D,B and the selection becomes
                // {1,2}.
                if (i >= 1 && i <= listModel.getSize()) {
                    Object el = listModel.getElementAt(i);
                    listModel.removeElementAt(i);
                    listModel.insertElementAt(el, i - 1);
                    sl[k] = i - 1;
                }
            }
            list.setSelectedIndices(sl);
            renderText();
        }
        if (source == moveDownButton) {
            int[] sl = list.getSelectedIndices();
            // Descending order is the mirror of Move Up, so a block moves down together, and the
            // last piece never moves.
            for (int k=sl.length - 1; k >= 0; --k) {
                int i = sl[k];
                if (i >= 0 && i < listModel.getSize() - 1) {
                    Object el = listModel.getElementAt(i);
                    listModel.removeElementAt(i);
                    listModel.insertElementAt(el, i + 1);
                    sl[k] = i + 1;
                }
            }
            list.setSelectedIndices(sl);
            renderText();
        }
    }

    /**
     * Writes <id>, <id["alt"]>, <id:param> or <id["alt"]:param>; an empty or null alt or param is
     * left out.
     */
    private final static void appendTextSource(StringBuffer s, DataSource d) {
        s.append("<");
        s.append(d.id);
        if (d.alt != null && !d.alt.equals("")) {
            s.append("[\"");
            s.append(d.alt);
            s.append("\"]");
        }
        if (d.param != null && !d.param.equals("")) {
            s.append(":");
            s.append(d.param);
        }
        s.append(">");
    }
    
    
    /**
     * Writes the graphic element with the sourceID attribute, an alternate element when alt is
     * non-empty, and a param element when param is non-empty.
     */
    private final static void appendGraphicsSource(StringBuffer s, DataSource d) {
        s.append("<graphic sourceID=\"");
        s.append(d.id);
        s.append("\">");
        if(d.alt != null && !d.alt.equals("")) {
            s.append("<alternate>");
            s.append(d.alt);
            s.append("</alternate>");
        }
        if(d.param != null && !d.param.equals("")) {
            // A param "k=v" becomes a param element with name k and body v. Without an '=' past
            // index 0, the whole param text becomes the body and no name attribute is written.
            int eq = d.param.indexOf('=');
            s.append("<param");
            if(eq > 0) {
                s.append(" name=\"");
                s.append(d.param.substring(0,eq));
                s.append("\">");
                if(eq+1 < d.param.length()) s.append(d.param.substring(eq+1));
            } else {
                s.append(d.param);
            }
            s.append("</param>");
        }
        s.append("</graphic>");
    }

    private final void renderText() {
        // The preview is cleared before each redraw, so removed pieces never linger on screen.
        displayBuffer.clearBuffer();
        displayBuffer.drawBuffer();

        StringBuffer s = new StringBuffer();
        for (int i=0; i<listModel.size(); i++) {
            Object o = listModel.elementAt(i);
            if (o != null && o instanceof DataSource) {
                // map DataSource lengths to text
                DataSource d = (DataSource) o;
                // Data sources are shown by length. A negative length shows "<>", 0 shows
                // "[Graphic]", 1 to 8 shows that many asterisks (5 gives "*****"), and 9 or more
                // is capped at eight asterisks.
                int l = d.max_length;
                if (l < 0)
                    s.append("<>");
                else if (l == 0) {
                    s.append("[Graphic]");
                } else if (l < 9)
                    for (int j=0; j<l; j++)
                        s.append("*");
                else
                    s.append("********");
            } else if (o != null)
                s.append(o.toString());
        }
        // When drawAutomaticText returns false, the warning in run() is posted to the Swing event
        // queue, so it appears after the current handler finishes.
        if (!displayBuffer.drawAutomaticText(s.toString())) {
            SwingUtilities.invokeLater(this);
        }
    }

    @Override
    public void run() {
        // Only shown when the last preview did not fit; the list is left unchanged, so the user
        // must shorten the message.
        mediaFetcher.showText(TR.get("The message which you have composed does not fit on the sign panel you wish to display it on. " +
                "You must use a shorter message."));
    }

    @Override
    public void insertUpdate(DocumentEvent ev) {
        // Document edits redraw the preview the same way list changes do.
        renderText();
    }

    @Override
    public void removeUpdate(DocumentEvent ev) {
        renderText();
    }

    /**
     * Attribute-only changes do not alter the message text, so there is nothing to redraw.
     */
    @Override
    public void changedUpdate(DocumentEvent ev) {
    }
}
