/*
 * Sets how the flashing signal lamps are controlled: on, automatic or off. showPane selects the
 * radio button matching the stored "Flashing Beacons Control" configuration. OK writes that
 * control value, and also a current "Flashing Beacons" state, through InformationDaemon, then goes
 * back even if a write failed. Cancel goes back without writing anything.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class FlashingBeaconsPane
        extends JPanel
        implements ControlPane, ActionListener
{
  private MediaFetcher mediaFetcher;

  JButton okButton;
  JButton cancelButton;
  
  JRadioButton onButton;
  JRadioButton autoButton;
  JRadioButton offButton;

  public FlashingBeaconsPane(MediaFetcher m)
  {
    this.mediaFetcher = m;
    
    ButtonGroup bg = new ButtonGroup();

    this.setOpaque(true);
    
    JPanel panel = this;
    
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    
    // The tall fixed strut plus glue moves the label and choices down the page, leaving the
    // buttons in the lower part with struts beneath.
    panel.add(Box.createVerticalStrut(192));
    panel.add(Box.createVerticalGlue());
      {
	JLabel label;
	panel.add(label = new JLabel(TR.get("Flashing Signal Lamps:")));
	label.setAlignmentX(JComponent.RIGHT_ALIGNMENT);
	
	JPanel p;
	panel.add(p = new JPanel());
	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
	p.setAlignmentX(JComponent.CENTER_ALIGNMENT);

	p.add(Box.createHorizontalGlue());
	  {
	    JRadioButton button;
	    p.add(button = onButton = new JRadioButton(TR.get("On")));
	    bg.add(button);
	    
	p.add(Box.createHorizontalStrut(32));
	    p.add(button = autoButton = new JRadioButton(TR.get("Automatic")));
	    bg.add(button);
	    
	p.add(Box.createHorizontalStrut(32));
	    p.add(button = offButton = new JRadioButton(TR.get("Off")));
	    bg.add(button);

      }
	p.add(Box.createHorizontalGlue());
      }
    panel.add(Box.createVerticalStrut(32));

    JPanel bp;
      {
	bp = new JPanel();
	bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
	bp.setAlignmentX(JComponent.LEFT_ALIGNMENT);

	panel.add(bp);
      
	// Glue followed by fixed struts places Cancel and OK toward the right, with a 32-pixel gap at
	// the edge.
	bp.add(Box.createHorizontalGlue());
      
	bp.add(Box.createHorizontalStrut(32));

	JButton button;
      
	button = this.cancelButton = new JButton(TR.get("Cancel"));
	button.setBackground(ControlConsole.CANCEL_COLOR);
	button.setMargin(ControlConsole.buttonMargins);
	bp.add(button);
	button.addActionListener(this);
      
      
	bp.add(Box.createHorizontalStrut(20));
      
	button = this.okButton = new JButton(TR.get("OK"));
	button.setBackground(ControlConsole.OK_COLOR);
	button.setMargin(ControlConsole.buttonMargins);
	bp.add(button);
	button.addActionListener(this);

	bp.add(Box.createHorizontalStrut(32));
      }
    
    panel.add(Box.createVerticalStrut(64));
  }

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
	
		if ( source == cancelButton)
		{
		  ControlConsole.goBack();
		}
		
		if ( source == okButton)
		{
		    try
		    {
			if(onButton.isSelected())
			{
			  InformationDaemon.setConfiguration("Flashing Beacons Control", "on");
			  InformationDaemon.setConfiguration("Flashing Beacons", "on");
			}
			else if ( autoButton.isSelected() )
			{
			  InformationDaemon.setConfiguration("Flashing Beacons Control", "auto");
			  // In automatic mode the lamp state follows the message on the first entry of
			  // displayDrivers: "on" if any of its annotations is a FlashingBeaconsAnnotation,
			  // otherwise "off"; for example, a message with no annotations gives "off".
			  boolean on = false;
			  for(Annotation a : DisplayController.dc.displayDrivers[0].getMessage().getAnnotations())
			  {
			    if(a instanceof FlashingBeaconsAnnotation)
			      on = true;
			  }
			  InformationDaemon.setConfiguration("Flashing Beacons", on ? "on" : "off");
			}
			else
			{
			  InformationDaemon.setConfiguration("Flashing Beacons Control", "off");
			  InformationDaemon.setConfiguration("Flashing Beacons", "off");
			}
		    }
		    catch(Exception ex)
		    {
		      ex.printStackTrace();
		      // The error is shown to the operator as well as printed, and any setting written
		      // before the exception stays in place; for example, the control value may be stored
		      // while the lamp state is not.
		      mediaFetcher.showText(TR.get("Unable to set Lamp status:") + " " + ex);
		    }

		    // This sits outside the try, so the pane is left whether or not the settings were
		    // stored.
		    ControlConsole.goBack();
		}
	}
	
	@Override
	public void showPane(boolean forward)
	{
	  // Only an exact lower-case "on" or "auto" matches; null, empty or any other value selects
	  // Off.
	  String control = InformationDaemon.getConfiguration("Flashing Beacons Control");

	  if("on".equals(control))
	    onButton.setSelected(true);
	  else if("auto".equals(control))
	    autoButton.setSelected(true);
	  else
	    offButton.setSelected(true);
	    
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
		System.out.println("FIXME: implement "+this.getClass()+".dispose()!");
	}
}
