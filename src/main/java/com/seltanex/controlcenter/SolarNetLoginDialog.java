/*
 * Modal login prompt that collects a SolarNet organization, username, password and a remember-me
 * choice. getLogin pre-fills the organization and username, puts focus on the first empty field
 * and blocks until the dialog closes; the getters then return what OK captured. Pressing Enter
 * moves from organization to username to password, and Enter in the password field acts like OK.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class SolarNetLoginDialog implements ActionListener
{
  /**
   * These are copied from the fields only by OK or by Enter in the password box; otherwise they
   * keep their earlier values, which are null at first.
   */
  String organization;
  String username;
  String password;
  boolean rememberLogin;

  boolean canceled;
  boolean autoOpen;
  JDialog dialog;
  JTextField orgField;
  JTextField userField;
  JPasswordField passwordInput;
  JButton okButton;
  JButton cancelButton;

  private JCheckBox rememberButton;

  public SolarNetLoginDialog()
  {
    createGui(null);
  }

  public String getOrganization()
  {
    
    return organization;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }

  public boolean getRememberLogin()
  {
    return rememberLogin;
  }

  private void createGui(JFrame parent)
  {
    dialog = new JDialog(parent, ControlCenter.APP_NAME+TR.get(" Password"), true);

    Container c = dialog.getContentPane();
    c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));

    JPanel p = new JPanel(new SpringLayout());
    c.add(p);

    JLabel l;

    // Add our organization input box.

    p.add(l = new JLabel(TR.get("Organization:")));
    orgField = new JTextField(20);
    orgField.addActionListener(this);
    l.setLabelFor(orgField);
    p.add(orgField);

    // Add our username input box.

    p.add(l = new JLabel(TR.get("Username:")));
    userField = new JTextField(20);
    userField.addActionListener(this);
    l.setLabelFor(userField);
    p.add(userField);

    // Add our password input box.

    l = new JLabel(TR.get("Password:"), SwingConstants.TRAILING);
    // Enter pressed here is handled in actionPerformed as if OK were clicked.
    JPasswordField t = passwordInput = new JPasswordField(18);
    t.addActionListener(this);
    l.setLabelFor(t);
    p.add(l);
    p.add(t);


    // The empty label fills the label column, so the checkbox lines up under the input fields.
    p.add(new JLabel("")); // Spacer
    rememberButton = new JCheckBox(TR.get("Remember this login info."));
    p.add(rememberButton);


    // Four rows of label and component pairs; the counts must match the eight components added
    // above.
    SpringUtilities.makeCompactGrid(p, 4, 2, 6, 6, 6, 6);


    // Create a panel for the buttons.

    p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
    c.add(p);

    p.add(Box.createHorizontalGlue());


    JButton b = cancelButton = new JButton(TR.get("Cancel"));
    b.addActionListener(this);
    p.add(b);

    p.add(Box.createHorizontalStrut(10));

    b = okButton = new JButton(TR.get("Ok"));
    b.addActionListener(this);
    p.add(b);

    p.add(Box.createHorizontalStrut(10));



    dialog.pack();
  }

  public void actionPerformed(ActionEvent ev)
  {
    Object source = ev.getSource();

    if(source == cancelButton)
    {

      canceled = true;
      dialog.dispose();
    }

    if(source == okButton || source == passwordInput)
    {
      organization = orgField.getText();
      username = userField.getText();
      // getPassword returns a char array, which is turned into a String here so the value can be
      // kept after the dialog closes.
      password = new String(passwordInput.getPassword());
      rememberLogin = rememberButton.isSelected();

      dialog.dispose();
    }

    if(source == orgField)
    {
      userField.requestFocusInWindow();
    }

    if(source == userField)
    {
      passwordInput.requestFocusInWindow();
    }
  }

  public void getLogin(String organization, String username)
  {
    // Reset on each call, so a Cancel from an earlier showing does not carry over.
    canceled = false;
    orgField.setText(organization);
    userField.setText(username);

    // "".equals is false for null, so a null organization falls through to the username test.
    if("".equals(organization))
    {
      orgField.requestFocusInWindow();
    }
    else if("".equals(username))
    {
      userField.requestFocusInWindow();
    }
    else
    {
      passwordInput.requestFocusInWindow();
    }
    // The dialog is modal, so this returns only after OK or Cancel has disposed it.
    dialog.setVisible(true);
  }
}
