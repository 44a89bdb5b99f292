/*
 * Offers Off and On buttons that switch the sign's power state through the console's scheduler,
 * plus a Finished button that returns to the previous pane. Pressing Off first sets the default
 * sequence to "_blank" and then turns the sign off, while On only turns it back on. The Off and On
 * handlers do not navigate. Scheduler failures are shown as text through the MediaFetcher given to
 * the constructor.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SignShutdownPane extends JPanel implements ControlPane, ActionListener
{
  /**
   * Used only to show error text when a scheduler call fails.
   */
  private MediaFetcher          mediaFetcher;
  private SchedulerProtocol scheduler;
  
  /**
   * okButton carries the "Finished" label.
   */
  private JButton           offButton, onButton, okButton, cancelButton;
 


  public SignShutdownPane(MediaFetcher fetcher) {
    
    mediaFetcher = fetcher;

    JPanel panel = this;
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

    JLabel powerLabel = new JLabel(EasyIcon.getIcon("images/power.png"));
    powerLabel.setAlignmentX(0.5f);
    panel.add(powerLabel);

    JPanel p = new JPanel();
    panel.add(p);
    p.setAlignmentX(0.5f);
    p.add(Box.createHorizontalGlue());
    
    JButton button = (offButton = new JButton(TR.get("Off"), EasyIcon.getIcon("images/power_off.png")));
    button.setForeground(Color.red);
    button.setVerticalTextPosition(AbstractButton.BOTTOM);
    button.setHorizontalTextPosition(AbstractButton.CENTER);
    button.addActionListener(this);
    button.setMargin(ControlConsole.buttonMargins);
    p.add(button);

    p.add(Box.createHorizontalStrut(40));

    button = (onButton = new JButton(TR.get("On"), EasyIcon.getIcon("images/power_on.png")));
    button.setForeground(Color.green);
    button.setVerticalTextPosition(AbstractButton.BOTTOM);
    button.setHorizontalTextPosition(AbstractButton.CENTER);
    button.addActionListener(this);
    button.setMargin(ControlConsole.buttonMargins);
    p.add(button);
    p.add(Box.createHorizontalGlue());

      JPanel bp=new JPanel();
      bp.setAlignmentX(0.5f);
      bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
      panel.add(Box.createVerticalGlue());
      
      panel.add(bp);
      bp.add(Box.createHorizontalGlue());

      button = (okButton = new JButton(TR.get("Finished")));
      bp.add(button);
      button.addActionListener(this);
      bp.add(Box.createHorizontalStrut(8));
  }


  public void actionPerformed(ActionEvent ev) {
    Object source = ev.getSource();
    if (source == offButton) {
      try {
        // If setDefaultSequence throws, setSignOn(false) is skipped and only the error text is
        // shown.
        ControlConsole.scheduler.setDefaultSequence("_blank");
        ControlConsole.scheduler.setSignOn(false);
      } catch (IOException ex) {
        // The message is the translated prefix followed by the exception's text form.
        mediaFetcher.showText(TR.get("Unable to set power status: ") + ex);
        ex.printStackTrace();
      }
    }

    if (source == onButton) {
      try {
        // Turning the sign on does not change the "_blank" default sequence that Off set.
        ControlConsole.scheduler.setSignOn(true);
      } catch (IOException ex) {
        mediaFetcher.showText(TR.get("Unable to set power status: ") + ex);
        ex.printStackTrace();
      }
    }

    if(source==cancelButton) ControlConsole.goBack();
    // Only Finished leaves the pane.
    if(source==okButton) ControlConsole.goBack();
    
  }

  public void showPane(boolean fwd)
  {
    ControlConsole.setCenter(this, null);
  }
  public void hidePane()
  {
  }
  public JComponent getJComponent()
  {
    return this;
  }

  public boolean switchTextLanguage()
  {
    return false;
  }

  public void   dispose()
  {
  }
}
