/*
 * Shows a modal window listing SolarNet log entries for a chosen look-back period. getSomething
 * stores the ControlCenter, sends a MsgGetLogs request for the period selected in the combo box,
 * and then blocks in the modal setVisible call. Choosing another period sends a fresh request
 * through the same protocol. setLogs replaces the whole text area with the entries of a MsgLogs
 * reply, one per line. OK and Cancel both dispose the dialog and record which one was pressed in
 * canceled.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgGetLogs;
import com.seltanex.protocols.solarnetcontrol.MsgLogs;
import com.seltanex.solarnet.LogEntry;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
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
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;


public class SolarNetLogDialog implements ActionListener, WindowListener
{
  String username;
  String password;
  
  boolean canceled;
  JDialog dialog;
  JButton okButton;
  JButton cancelButton;
  JTextArea logs;
  
  String helpText = TR.get("");
  
  private JComboBox timeframeDropdown;
  
  ControlCenter controlCenter;
  
  /**
   * Days of history for each combo-box entry, matched by index to the five labels, so the two
   * lists must keep the same length and order.
   */
  private final static int[] timeframeMultiplier = {1,3,7,14,30};

  
  public SolarNetLogDialog(JFrame parent)
  {
    createGui(parent);
  }
  

  private void createGui(JFrame parent)
  {
    dialog = new JDialog(parent, TR.get("Solar Net Logs"), true);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.addWindowListener(this);

    Container contentPane = dialog.getContentPane();
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
    
    Container line = Box.createHorizontalBox();
    contentPane.add(line);
    line.add(Box.createHorizontalGlue());
    
    // The items exist before the listener is registered, so the initial selection of the first
    // entry sends no request; getSomething sends the first one.
    timeframeDropdown = new JComboBox(new String[] {"Last 24 Hours", "Last 3 Days","Last 7 Days","Last 14 Days","Last 30 Days"});
    timeframeDropdown.addActionListener(this);
    line.add(timeframeDropdown);


    logs = new JTextArea(helpText);
    logs.setEditable(false);
    logs.setLineWrap(true);
    logs.setWrapStyleWord(true);
    logs.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
    logs.setMargin(new Insets(4, 8, 4, 8));
    
    
    JScrollPane sp = new JScrollPane(logs);
    // BoxLayout hands out space according to preferred sizes, so this oversized preference lets
    // the log area take what the 800x600 window leaves after the combo box and button rows.
    sp.setPreferredSize(new Dimension(10000, 10000)); // Set to arbitrarily large.    
    sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);


    contentPane.add(sp);
    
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
    
    dialog.setSize(800,600);
    
    
    
  }
  
  
  /**
   * React to events going on in our GUI.
   */
  public void actionPerformed(ActionEvent ev)
  {
    Object source = ev.getSource();
    
    if(source == okButton)
    {
      canceled = false;
      dialog.dispose();
      return;
    }
    
    // Uses controlCenter, which getSomething sets, and asks for logs from the chosen number of
    // days back until now.
    if(source == timeframeDropdown)
    {
      int index = timeframeDropdown.getSelectedIndex();
      int multiplier = timeframeMultiplier[index];
      
      MsgGetLogs msg = new MsgGetLogs();
      // The long literal keeps the product from overflowing int: for "Last 30 Days", 86400000 * 30
      // = 2,592,000,000 ms, which is above Integer.MAX_VALUE; "Last 7 Days" gives 604,800,000 ms.
      msg.startDate = System.currentTimeMillis() - 86400000L*multiplier;
      
      try
      {
        controlCenter.solarnetControlProtocol.sendMessage(msg);
      }
      catch(Exception ex)
      {
        // A failed send is only printed, and the text area keeps its previous content.
        ex.printStackTrace();
      }
      
    }
    
    if(source == cancelButton)
    {
      canceled = true;
      dialog.dispose();
      return;
    } 
    
  }
  
  /**
   * Builds the text from scratch for each reply, so earlier results are replaced, not appended;
   * the reply's accounts are passed to each entry's toString for formatting.
   */
  public void setLogs(MsgLogs msg)
  {
    StringBuilder s = new StringBuilder();
    
    for(LogEntry entry:msg.log)
    {
      s.append(entry.toString(msg.accounts, null));
      s.append("\n");
    }
    
    logs.setText(s.toString());
  }
  
  /**
   * Must be called before any combo-box change, since the action handler uses controlCenter. The
   * request goes out before the dialog is shown because setVisible on this modal dialog does not
   * return until the dialog is disposed.
   */
  public void getSomething(ControlCenter cc)
  {
    controlCenter = cc;
    
    int index = timeframeDropdown.getSelectedIndex();
    int multiplier = timeframeMultiplier[index];
    
    MsgGetLogs msg = new MsgGetLogs();
    msg.startDate = System.currentTimeMillis() - 86400000L*multiplier;
    
    try
    {
      controlCenter.solarnetControlProtocol.sendMessage(msg);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  
    dialog.setVisible(true);
  }
  
  /**
   * Unused interface methods.
   */
  public void windowClosed(WindowEvent ev)
  {
    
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
