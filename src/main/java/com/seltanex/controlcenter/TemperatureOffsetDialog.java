/*
 * Modal dialog that lets the user choose a temperature offset for a unit while watching live
 * readings. getOffset stores the CmsUnitManagementPane, starts a Swing timer and blocks in the
 * modal show call. On each timer tick, while the pane is connected, the unit's current offset is
 * loaded into the spinner once, and then a fresh raw reading is requested and shown together with
 * the reading plus the offset. Moving the spinner recomputes the adjusted value at once from the
 * last reading. OK saves the spinner value as a string in offset, Cancel makes getOffset return
 * null, and closing the window stops the timer.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TemperatureOffsetDialog implements ActionListener, ChangeListener, WindowListener
{
  String username;
  String password;
  
  boolean canceled;
  JDialog dialog;
  JTextField usernameInput;
  JPasswordField passwordInput;
  JPasswordField repeatInput;
  JButton okButton;
  JButton cancelButton;
  Timer refreshTimer;
  JTextField raw;
  JTextField result;
  JSpinner input;
  /**
   * Spinner model that starts at 0.0 and is limited to -15 through 15 in steps of 0.1.
   */
  SpinnerNumberModel adjModel;
  
  CmsUnitManagementPane cmsPane;
  /**
   * Holds the offset read from the unit while the dialog is open, and the chosen value after OK;
   * null means the offset has not yet been read.
   */
  String offset;
  
  /**
   * The last parsed raw reading, which stateChanged reuses; it stays 0.0 until the first reading
   * arrives.
   */
  double rawVoltage = 0.0;
  
  String helpText = TR.get("The temperature offset allows you to compensate for any bias in the temperature probe connected to your sign.");
  
  
  public TemperatureOffsetDialog(JFrame parent)
  {
    createGui(parent);
  }
  

  private void createGui(JFrame parent)
  {
    
    // Fires every second at first; the handler stretches the period to 2 seconds once a reading
    // has been shown. Timer ticks and button clicks both arrive through actionPerformed.
    refreshTimer = new Timer(1000, this);
    
    dialog = new JDialog(parent, TR.get("Temperature Offset Adjustment"), true);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.addWindowListener(this);

    Container contentPane = dialog.getContentPane();
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
    
    JTextArea info = new JTextArea(helpText);
    info.setEditable(false);
    info.setLineWrap(true);
    info.setWrapStyleWord(true);
    info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    info.setMargin(new Insets(4, 8, 4, 8));
    
    contentPane.add(info);


    adjModel = new SpinnerNumberModel(0.0,-15.00,15.00,0.1);
    
    
    JPanel line;
    
    // Create the current line.
    line = new JPanel();
    line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
    contentPane.add(line);
    
    line.add(Box.createHorizontalStrut(4));
    line.add(new JLabel(TR.get("Current raw reading: ")));
    line.add(raw = new JTextField(TR.get("fetching...")));
    raw.setEditable(false);
    raw.setMargin(new Insets(4, 1, 4, 1));
    line.add(Box.createHorizontalGlue());

    contentPane.add(Box.createVerticalStrut(24));

    // Create the adjustment line.
    line = new JPanel();
    line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
    contentPane.add(line);
    
    line.add(Box.createHorizontalStrut(4));
    line.add(new JLabel(TR.get("Temperature Offset: ")));
    line.add(input = new JSpinner(adjModel));
    input.addChangeListener(this);
    line.add(Box.createHorizontalGlue());
    
    contentPane.add(Box.createVerticalStrut(24));

    // Create the result line.
    line = new JPanel();
    line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
    contentPane.add(line);
    
    line.add(Box.createHorizontalStrut(4));
    line.add(new JLabel(TR.get("Adjusted System Reading: ")));
    line.add(result = new JTextField(TR.get("fetching...")));
    result.setEditable(false);
    result.setMargin(new Insets(4, 1, 4, 1));
    line.add(Box.createHorizontalGlue());

    
    // Create a panel for the buttons.
    
    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    contentPane.add(p);
    
    p.add(Box.createHorizontalGlue());
    
    AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
    button.addActionListener(this);
    p.add(button);
    
    p.add(Box.createHorizontalStrut(10));
    
    button = okButton = new JButton(TR.get("Ok"));
    button.addActionListener(this);
    p.add(button);
    
    
    dialog.setSize(400,300);
    
    
    
  }
  
  
  /**
   * React to events going on in our GUI.
   */
  public void actionPerformed(ActionEvent ev)
  {
    Object source = ev.getSource();
    
    if(source == refreshTimer)
    {
      if(cmsPane.connected())
      {
        // The offset is read only once per opening. If the pane has no cached value yet, a request
        // is sent and the next tick checks again.
        if(offset == null)
        {
          offset = cmsPane.configurationVariables.get("Temperature Offset");
          if(offset == null)
          {
            cmsPane.requestConfigurationVariable("Temperature Offset");
          }
          else
          {
            try
            {
              // Setting the model fires stateChanged, which refreshes both read-outs.
              adjModel.setValue(Double.valueOf(offset));
            }
            catch(NumberFormatException ex)
            {
              cmsPane.alert(TR.get("Unable to parse the battery voltage offset retrieved from the unit: ")+ex);
            }
          }
        }
        
        // A new request is sent on every tick. The display uses whatever value the pane's map
        // holds at that moment, and nothing is shown until one exists.
        cmsPane.requestConfigurationVariable("Temperature Raw Reading");
        String rawReading = cmsPane.configurationVariables.get("Temperature Raw Reading");
        if(rawReading != null)
        {
          // The display is cut, not rounded, to five characters: "23.4567" shows as "23.45", and
          // "-12.345" as "-12.3" because the minus sign takes one of the five.
          if(rawReading.length() > 5)
            raw.setText(rawReading.substring(0, 5));
          else
            raw.setText(rawReading);
          
          rawVoltage = Double.parseDouble(rawReading);
          
          // Example: a raw reading of 20.25 with an offset of 1.5 gives "21.75".
          String bv = Double.toString(rawVoltage + adjModel.getNumber().doubleValue());
          if(bv.length() > 5)
            result.setText(bv.substring(0, 5));
          else
            result.setText(bv);

          // Once a reading has been shown, polling slows to every 2 seconds.
          refreshTimer.setDelay(2000);
        }
      }
    }
    
    if(source == okButton)
    {
      canceled = false;
      // The spinner value is a Double, so its toString gives text such as "1.5".
      offset = input.getValue().toString();
      dialog.dispose();
    }
    
    if(source == cancelButton)
    {
      canceled = true;
      dialog.dispose();
    }
  }
  
  /**
   * Uses the stored rawVoltage instead of asking the unit. Before any reading arrives that value
   * is 0.0, so the result field shows just the offset and the raw field shows 0.0.
   */
  public void stateChanged(ChangeEvent ev)
  {
    double adj = adjModel.getNumber().doubleValue();
    String txt = Double.toString(rawVoltage + adj);
    if(txt.length() > 5)
      txt = txt.substring(0, 5);
    result.setText(txt);
    
    
    txt = Double.toString(rawVoltage);
    if(txt.length() > 5)
      txt = txt.substring(0, 5);
    raw.setText(txt);
  }
  
  public String getOffset(CmsUnitManagementPane pane)
  {
    cmsPane = pane;
    // Cleared so that each opening reloads the offset from the unit instead of reusing the last
    // result.
    offset = null;
    refreshTimer.start();
    // Blocks here until OK or Cancel disposes the dialog; only then is canceled checked.
    dialog.show();
    
    if(canceled)
    {
      return null;
    }
    
    return offset;
  }
  
  /**
   * Window listener methods; closing the window stops the refresh timer.
   */
  public void windowClosed(WindowEvent ev)
  {
    refreshTimer.stop();
  }
  public void windowActivated(WindowEvent ev)
  {
    
  }
  public void windowClosing(WindowEvent ev)
  {
    
  }
  public void windowDeactivated(WindowEvent ev)
  {
    
  }
  public void windowDeiconified(WindowEvent ev)
  {
    
  }
  public void windowIconified(WindowEvent ev)
  {
    
  }
  public void windowOpened(WindowEvent ev)
  {
    
  }
  
}
