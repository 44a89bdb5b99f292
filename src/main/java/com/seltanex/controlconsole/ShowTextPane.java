/*
 * Displays read-only, word-wrapped text with no controls in the console's center area. setText
 * draws the new text at once instead of waiting for a queued repaint.
 */
package com.seltanex.controlconsole;

import com.seltanex.util.ControlPane;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class ShowTextPane extends JPanel implements ControlPane
{
  JTextArea info;

  public ShowTextPane(ControlConsole console)
  {
    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    setOpaque(true);

    add(Box.createVerticalStrut(8));
    
    info = new JTextArea();
    info.setEditable(false);
    info.setLineWrap(true);
    info.setWrapStyleWord(true);
    info.setHighlighter(null);
    info.setAlignmentX(0.5f);
    info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    info.setMargin(new Insets(4, 8, 4, 8));
    add(info);

    add(Box.createVerticalStrut(8));
  }

  public void   setText( String text)
  {
    info.setText( text);
    // paintImmediately draws right away on the calling thread rather than scheduling a repaint;
    // the requested region is the full console screen size.
    paintImmediately(0, 0, ControlConsole.screenDimension.width, ControlConsole.screenDimension.height);
  }

  public JComponent getJComponent()
  {
    return this;
  }

  public void showPane(boolean forward)
  {
    ControlConsole.setCenter(this, null);
  }
  public void hidePane()
  {
    setVisible(false);
  }

  public boolean switchTextLanguage()
  {
    return false;
  }

  public void   dispose()
  {
  }
}
