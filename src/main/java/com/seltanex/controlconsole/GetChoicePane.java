/*
 * Shows a wrapped, read-only message above a Cancel and an OK button, and turns a press into a
 * call on the ChoiceRequester given to the constructor. A caller sets the message and both button
 * labels through setText, and showPane places the pane in the console's center area.
 * actionPerformed reports OK through chosenOK and every other source through chosenCancel.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ControlPane;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class GetChoicePane extends JPanel implements ControlPane, ActionListener {

    JTextArea info;

    JButton okButton;

    JButton cancelButton;

    /**
     * Set once by the constructor and called on every press of either button.
     */
    ChoiceRequester requester;

    public GetChoicePane(ChoiceRequester req) {
        requester = req;
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setOpaque(true);

        // Glue here and again at the end keeps the message and buttons vertically centred when the
        // pane is taller than they need.
        add(Box.createVerticalGlue());
        add(Box.createVerticalStrut(8));

        info = new JTextArea();
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        // With no highlighter, dragging over the text shows no selection, so the area behaves like
        // a plain label.
        info.setHighlighter(null);
        info.setAlignmentX(Component.CENTER_ALIGNMENT);
        info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        info.setMargin(new Insets(4, 8, 4, 8));
        add(info);

        JPanel p;
        add(p = new JPanel());
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        {
            p.add(Box.createHorizontalGlue());
            {
                JButton button;
                // Cancel is added first, so it sits left of OK. The glue on each side centres the
                // pair, with a 16-pixel gap between them.
                p.add(button = cancelButton = new JButton(TR.get("Cancel")));
                button.setMargin(ControlConsole.buttonMargins);
                button.setBackground(ControlConsole.CANCEL_COLOR);
                button.setAlignmentX(Component.CENTER_ALIGNMENT);
                button.addActionListener(this);
            }
            p.add(Box.createHorizontalStrut(16));
            {
                JButton button;
                p.add(button = okButton = new JButton(TR.get("OK")));
                button.setMargin(ControlConsole.buttonMargins);
                button.setAlignmentX(Component.CENTER_ALIGNMENT);
                button.addActionListener(this);
            }
            p.add(Box.createHorizontalGlue());
        }
        add(Box.createVerticalGlue());
    }

    /**
     * Replaces the message and both labels in one call, overriding the translated defaults from
     * the constructor. It does not show the pane.
     */
    public void setText(String text, String ok, String cancel) {
        info.setText(text);
        okButton.setText(ok);
        cancelButton.setText(cancel);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object s = ev.getSource();
        // Only okButton counts as acceptance. A press from any other source this listener hears,
        // here cancelButton, is reported as a cancel.
        if (s == okButton) {
            requester.chosenOK();
        } else {
            requester.chosenCancel();
        }
    }

    @Override
    public JComponent getJComponent() {
        return this;
    }

    @Override
    public void showPane(boolean forward) {
        // The second argument is null because this pane has no input field to pass along.
        ControlConsole.setCenter(this, null);
    }

    @Override
    public void hidePane() {
        setVisible(false);
    }

    @Override
    public boolean switchTextLanguage() {
        // Returns false and changes nothing, so texts placed by setText stay as they were when the
        // language changes.
        return false;
    }

    @Override
    public void dispose() {

    }
}
