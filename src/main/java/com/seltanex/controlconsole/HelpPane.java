package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the console help text in a scrollable pane. Implements ControlPane.
 *
 */

public class HelpPane extends JPanel implements ControlPane, ActionListener {

    /**
     * Our dependency on the media fetcher.
     */
    private MediaFetcher mediaFetcher;

    /**
     * A text area to keep the text that appears
     */
    JTextArea info;

    /**
     * A scroll pane to house the text area
     */
    JScrollPane sp;

    /**
     * The OK button, which goes back
     */
    JButton okButton;

    /**
     * A cancel button; not created by this pane
     */
    JButton cancelButton;

    /**
     * The string that will hold the words that appear
     */
    String text;

    /**
     * This part of the constructor will get the help text file and will handle the error if the text is not obtained
     */
    public HelpPane(MediaFetcher m) {
        mediaFetcher = m;
        try {
            // The help text is read from a fixed path when the pane is built, so changes to the
            // file only show after a new pane is made.
            File f = new File("/usr/share/doc/console_help.txt");
            text = TR.get(f);

        } catch (IOException ex) {
            // If reading fails, the pane still builds and shows a translated error with the
            // exception text in place of the help.
            ex.printStackTrace();
            text = TR.get("Unable to read help text.") + " (" + ex + ")";
        }
        /**
         * This is the part of the constructor that sets up the Pane itself
         */
        setOpaque(true);
        JPanel panel = this;
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        add(Box.createVerticalStrut(1));

        // The area starts at 82 rows by 36 columns; the scroll pane size below governs what is
        // actually shown.
        info = new JTextArea(text, 82, 36);
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setHighlighter(null);
        info.setMargin(new Insets(2, 4, 2, 4));
        sp = new JScrollPane(info);
        // Horizontal scrolling is off and lines wrap at word boundaries, so only vertical
        // scrolling is ever needed.
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // The large preferred size lets the scroll pane take as much room as the layout gives it.
        sp.setPreferredSize(new Dimension(1000, 1000));
        add(sp);

        add(Box.createVerticalStrut(8));

        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));

        panel.add(Box.createVerticalGlue());
        panel.add(bp);
        bp.add(Box.createHorizontalGlue());

        {
            JButton button;
            bp.add(button = okButton = new JButton(TR.get("OK")));
            button.setMargin(ControlConsole.buttonMargins);
            button.setBackground(ControlConsole.OK_COLOR);
            button.addActionListener(this);
        }
        bp.add(Box.createHorizontalStrut(8));
    }

    /**
     * Determines what has been acted upon and handles the going back
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();

        // OK is the only button, and it returns to the previous pane.
        if (source == okButton) {
            ControlConsole.goBack();
        }
    }

    /**
     * This handles the showing of the pane
     */
    @Override
    public void showPane(boolean forward) {
        ControlConsole.setCenter(this, null);
    }

    /**
     * This handles the hiding of the pane
     */
    @Override
    public void hidePane() {
    }

    @Override
    public JComponent getJComponent() {
        return this;
    }

    @Override
    public boolean switchTextLanguage() {
        return false;
    }

    @Override
    public void dispose() {

    }
}
