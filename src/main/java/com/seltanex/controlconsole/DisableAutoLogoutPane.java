/*
 * Lets the operator choose whether the console logs out automatically. Every time the pane
 * appears, showPane selects the radio button matching ControlConsole.getAutoLogoutEnabled, so a
 * choice that was never confirmed is discarded. OK applies the selection through enableAutoLogout
 * or disableAutoLogout and then goes back. Cancel goes back without changing anything.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

public class DisableAutoLogoutPane extends JPanel
        implements ControlPane, ActionListener
{
  private MediaFetcher mediaFetcher;
  
  JButton okButton;
  JButton cancelButton;

  JRadioButton disableButton;
  JRadioButton enableButton;

  JLabel currentLabel;
  
  public DisableAutoLogoutPane(MediaFetcher m)
  {
    this.mediaFetcher = m;
    
    // The group keeps the two radio buttons mutually exclusive; because showPane always selects
    // one of them, OK normally sees exactly one selected.
    ButtonGroup bg = new ButtonGroup();

    this.setOpaque(true);
    
    JPanel panel = this;

    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

    panel.add(Box.createVerticalStrut(32));
    
    JPanel p = new JPanel();
    panel.add(p);
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

    p.add(Box.createHorizontalGlue());

    AbstractButton button;
    
    button = this.enableButton = new JRadioButton(TR.get("Enable Auto-Logout"));
    button.setMargin(ControlConsole.buttonMargins);
    p.add(enableButton);
    bg.add(button);

    p.add(Box.createHorizontalStrut(24));

    button = this.disableButton = new JRadioButton(TR.get("Disable Auto-Logout"));
    button.setMargin(ControlConsole.buttonMargins);
    p.add(disableButton);
    bg.add(button);

    p.add(Box.createHorizontalGlue());
    
    panel.add(Box.createVerticalStrut(32));
    JTextArea txt = new JTextArea(TR.get( "Disabling the Automatic Log Out feature is  intended for use on vehicular mounted systems only!  If you disable the Automatic Log Out feature, it will remain disabled until the system is turned off and back on again (re-booted).  Disabling the Automatic Log Out feature may result in a loss of security and significant power consumption if the operator fails to log out manually."));
    txt.setEditable(false);
    txt.setLineWrap(true);
    txt.setWrapStyleWord(true);
    // Alignment here only places the text area within the vertical box; it does not change how the
    // words are laid out.
    txt.setAlignmentX(JComponent.CENTER_ALIGNMENT);
      txt.setBorder(BorderFactory.createEmptyBorder(4,8,4,8));
      txt.setMargin(new Insets(4,8,4,8));
      panel.add(txt);
    
    JPanel bp = new JPanel(); 
      {
	bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
	// Glue before the button row keeps CANCEL and OK at the bottom as the pane grows taller.
	panel.add(Box.createVerticalGlue());
	panel.add(bp);
	
	// Leading glue pushes both buttons to the right, with OK rightmost and an 8-pixel strut at the
	// edge.
	bp.add(Box.createHorizontalGlue());
	button = this.cancelButton = new JButton(TR.get("CANCEL"));
	button.setMargin(ControlConsole.buttonMargins);
	button.setBackground(ControlConsole.CANCEL_COLOR);
	bp.add(button);
	button.addActionListener(this);
	
    bp.add(Box.createHorizontalStrut(24));

      button = this.okButton = new JButton(TR.get("OK"));
      button.setMargin(ControlConsole.buttonMargins);
      button.setBackground(ControlConsole.OK_COLOR);
      bp.add(button);
      button.addActionListener(this);
      
      bp.add(Box.createHorizontalStrut(8));
      }
  }

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
	
		if ( source == okButton)
		{
			// Any state other than enableButton being selected, including neither button selected,
			// takes the disable branch.
			if ( this.enableButton.isSelected())
				ControlConsole.enableAutoLogout();
			else
				ControlConsole.disableAutoLogout();
			
			ControlConsole.goBack();
		}
		
		if ( source == cancelButton)
			ControlConsole.goBack();

	}
	
	@Override
    public void showPane(boolean forward) {
        // Because the buttons are reset from the console's current state, they reflect changes
        // made elsewhere rather than the last choice made on this pane.
        if(ControlConsole.getAutoLogoutEnabled()) {
            enableButton.setSelected(true);
        } else {
            disableButton.setSelected(true);
        }

        ControlConsole.setCenter(this, null);
    }

	@Override
	public void hidePane()
	{
	}

	@Override
	public JComponent getJComponent() {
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
