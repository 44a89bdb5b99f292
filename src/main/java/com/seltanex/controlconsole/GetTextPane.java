/*
 * Collects one line of text. A prompt area sits above a 16-column text field and a Cancel/OK row,
 * and the button pressed decides what goes to the TextRequester. OK passes the field's current
 * contents, which may be an empty string, while Cancel passes null, so the requester can tell a
 * cancel from empty input. showPane clears the field each time it runs, so text preset with
 * setText must be applied after showPane or it is lost.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.TextRequester;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GetTextPane extends JPanel implements ControlPane, ActionListener {

	private static final long serialVersionUID = 1L;

	JTextField text;

    JTextArea info;

    TextRequester requester;

    JButton okButton;

    JButton cancelButton;

    public GetTextPane(TextRequester requester) {
        this.requester = requester;

        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setOpaque(true);

        add(Box.createVerticalStrut(2));

        // This default prompt stays until setPrompt replaces it. switchTextLanguage does not
        // refresh it.
        info = new JTextArea(TR.get("Please input text"));
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setHighlighter(null);
        info.setAlignmentX(Component.CENTER_ALIGNMENT);
        info.setMargin(new Insets(2, 6, 2, 6));
        add(info);

        // The 16 sets the preferred width in columns, not a limit on how much can be typed.
        text = new JTextField(16);
        add(text);

        JPanel p;
        add(p = new JPanel());
        {
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            {
                p.add(Box.createHorizontalGlue());
                {
                    JButton button;
                    p.add(button = cancelButton = new JButton(TR.get("Cancel")));
                    button.setMargin(ControlConsole.buttonMargins);
                    button.setBackground(ControlConsole.CANCEL_COLOR);
                    button.addActionListener(this);
                }
                // The gap between Cancel and OK depends on the console's classic-interface flag: 8
                // pixels when it is set, 24 otherwise.
                p.add(Box.createHorizontalStrut((ControlConsole.classicInterface ? 8 : 24)));
                {
                    JButton button;
                    p.add(button = okButton = new JButton(TR.get("OK")));
                    button.setMargin(ControlConsole.buttonMargins);
                    button.setBackground(ControlConsole.OK_COLOR);
                    button.addActionListener(this);
                }
                p.add(Box.createHorizontalGlue());
            }
        }

        add(Box.createVerticalStrut(2));
    }

    /**
     * Null and an empty string both leave the field empty.
     */
    public void setText(String t) {
        if (t != null) {
            text.setText("");
            text.setText(t);
        } else {
            text.setText("");
        }
    }

    public void setPrompt(String prompt) {
        info.setText(prompt);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();

        // These are two separate checks rather than an else, so an event from any other source
        // sends nothing to the requester.
        if (source == okButton) {
            requester.handleText(text.getText());
        }

        if (source == cancelButton) {
            requester.handleText(null);
        }
    }

    @Override
    public JComponent getJComponent() {
        return this;
    }

    @Override
    public void showPane(boolean forward) {
        // Clearing here drops text left over from the previous use before the field is handed to
        // the console with the pane.
        text.setText("");
        ControlConsole.setCenter(this, text);
    }

    @Override
    public void hidePane() {
        setVisible(false);
    }

    @Override
    public boolean switchTextLanguage() {
        return false;
    }

    @Override
    public void dispose() {

    }
}
