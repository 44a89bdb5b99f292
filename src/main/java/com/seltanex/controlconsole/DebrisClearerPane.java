/*
 * Shows fixed help text about the solar array clearing feature, along with buttons that move the
 * array and one that leaves the pane. Raise calls InformationDaemon.setSolarPanelPosition with 0,
 * Lower calls it with 1, and Finished returns through ControlConsole.goBack. The position buttons
 * keep the pane open, so they can be pressed repeatedly. Nothing is saved or restored when the
 * pane is shown or hidden.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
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

public class DebrisClearerPane extends JPanel
        implements ControlPane, ActionListener
{
  private MediaFetcher mediaFetcher;
  
  JButton okButton;
  JButton normalButton;
  JButton cleanButton;

  /**
   * TR.get runs once, during field initialization, before the constructor body places the result
   * in the text area.
   */
  String helpText = TR.get("When the Main Power Switch for the Solar Array Automatic Clearing Feature (located on the back side of the Control Console Mounting Plate) is in the ON position, the Solar Array will be placed in the vertical position at night, flat during the day, and will be cycled (fully lowered and raised) at 12:00 noon and 4:00 pm for additional clearing. Ensure that Main Power Switch is placed in the ON position during periods of potential snow fall or dust accumulation and in the OFF position prior to transporting or servicing machine.\n\nTo lower the Solar Array manually for cleaning, use the Manual Control Button for lowering the Solar Array (see below).  When finished, return the Solar Array to the normal operating position (flat) by using the Manual Control Button for raising the Solar Array (see below).  Note: Solar Array Clearing Cycle, as described above, will resume automatically within 24 hours of placing the Solar Array in the lowered position.");
  
  public DebrisClearerPane(MediaFetcher m)
  {
    this.mediaFetcher = m;
    
    this.setOpaque(true);
    
    JPanel panel = this;

    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    
    JTextArea info = new JTextArea(helpText );
    info.setEditable(false);
    info.setLineWrap(true);
    info.setWrapStyleWord(true);
    info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    info.setMargin(new Insets(4, 8, 4, 8));
    // A large preferred size makes the BoxLayout give the read-only text most of the room above
    // the button row.
    info.setPreferredSize(new Dimension(1000, 1000));
    panel.add(info);
    
    JPanel bp = new JPanel(); 
    {
      bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
      // The glue goes into the outer panel before the button row, so any spare height ends up
      // above the buttons.
      panel.add(Box.createVerticalGlue());
      panel.add(bp);
      bp.add(Box.createHorizontalStrut(8));
      
      JButton button;
      
      // The chained assignment stores the button in a field for the reference checks in
      // actionPerformed, while the local variable is reused to set up the next button.
      button = this.normalButton = new JButton(TR.get("Raise"));
      button.setMargin(ControlConsole.buttonMargins);
      bp.add(button);
      button.addActionListener(this);
	      
      bp.add(Box.createHorizontalStrut(20));	      

      button = this.cleanButton = new JButton(TR.get("Lower"));
      button.setMargin(ControlConsole.buttonMargins);
      bp.add(button);
      button.addActionListener(this);
      
      // Glue pushes Finished to the right edge, away from the two position buttons.
      bp.add(Box.createHorizontalGlue());

      button = this.okButton = new JButton(TR.get("Finished"));
      button.setMargin(ControlConsole.buttonMargins);
      bp.add(button);
      button.addActionListener(this);

      bp.add(Box.createHorizontalStrut(8));
    }
  }

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
	
		// Each check compares the event source by reference with a stored button; the three ifs
		// are independent, but one source can match at most one of them.
		if ( source == normalButton)
			InformationDaemon.setSolarPanelPosition(0);
		
		if ( source == cleanButton)
			InformationDaemon.setSolarPanelPosition(1);
		
		if ( source == okButton)
		{
			ControlConsole.goBack();
		}

	}
	
	@Override
	public void showPane(boolean forward)
	{
		ControlConsole.setCenter(this, null);
	}

	@Override
	public void hidePane()
	{
	}

	@Override
	public JComponent getJComponent()
	{
		return this;
	}
	
	@Override
	public boolean switchTextLanguage()
	{
		return false;
	}

	@Override
	public void dispose()
	{
	}

}
