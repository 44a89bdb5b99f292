/*
 * Shows a block of read-only text with an OK button that returns to the previous pane. Callers
 * fill it through setText, and showPane then places it in the console center and repaints the
 * text.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;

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

public class ShowTextDialogPane extends JPanel implements ControlPane, ActionListener
{
  JTextArea   instructions;


  public ShowTextDialogPane( ControlConsole console)
  {
    // console param is unused

    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    setOpaque(true);

    add(Box.createVerticalStrut(8));
    
    instructions = new JTextArea();
    instructions.setEditable(false);
    instructions.setLineWrap(true);
    // With no highlighter, selected text is not marked.
    instructions.setHighlighter(null);
    // Lines wrap at word boundaries instead of in the middle of a word.
    instructions.setWrapStyleWord(true);
    instructions.setAlignmentX(0.5f);
    instructions.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    instructions.setMargin(new Insets(4, 8, 4, 8));
    add(instructions);

    add(Box.createVerticalStrut(16));

    JButton button = new JButton( TR.get("OK"));
    button.setBackground(ControlConsole.OK_COLOR);
    button.setMargin(ControlConsole.buttonMargins);
	button.setAlignmentX(0.5f);
    add(button);
    button.addActionListener(this);

    add(Box.createVerticalGlue());
  }


  public void   setText( String text)
  {
    instructions.setText( text);
  }

  public void actionPerformed(ActionEvent ev)
  {
	  // the only button here is OK, which goes back
      ControlConsole.goBack();
  }


  public JComponent getJComponent()
  {
    return this;
  }
  public void showPane(boolean forward)
  {
    ControlConsole.setCenter(this, null);
    instructions.repaint();
  }
  public void hidePane()
  {
    setVisible(false);
  }
  public boolean switchTextLanguage()
  {
    // Does nothing, so the OK label keeps the language it had when the pane was built.
    return false;
  }

  public void   dispose()
  {
  }
}
