package com.seltanex.controlconsole;

import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * This class changes the IP address of the controller. Extends JPanel and implements
 * ControlPane, ActionListener, FocusListener.
 * 
 * Reads and writes the network configuration file.
 *
 */
public class IPAddressConfigurationPane extends JPanel implements ControlPane, ActionListener, FocusListener {
    /**
     * The file is rewritten in full on OK and re-read each time the pane is shown.
     */
    private static final File NETWORK_CONF = new File("/etc/network.conf");

	private static final long serialVersionUID = 1L;

	/**
     * The dependency used to show messages to the user.
     */
    private final MediaFetcher mediaFetcher;

    /**
     * This stores the two buttons grouped together so only one can be chosen at a time
     */
    ButtonGroup group;

    /**
     * The button to choose DHCP and thus an automatic IP Address
     */
    JRadioButton dhcp;

    /**
     * The button that allows the entry of a static IP Address
     */
    JRadioButton manual;

    /**
     * The Okay button used to send the information gained here elsewhere
     */
    JButton okButton;

    /**
     * The button used to cancel thus keeping the IP Address the same
     */
    JButton cancelButton;

    /**
     * The input for the IP Address
     */
    JTextField ipInput;

    /**
     * The input for the gateway
     */
    JTextField gatewayInput;

    /**
     * The input for the NetMask
     */
    JTextField netmaskInput;

    /**
     * Whether the "networking disabled" warning has already been shown
     */
    boolean warned = false;

	/**
	 * This button is never created here, so the wifi branch of actionPerformed fires only if it is
	 * set elsewhere.
	 */
	private JButton wifiButton;

    /**
     * The constructor configures the new Pane that shows the buttons and all the information necessary to choose a new IP Address
     * and allows a user to do so
     */
    public IPAddressConfigurationPane(MediaFetcher m) {
        mediaFetcher = m;

        setOpaque(true);
        JPanel panel = this;
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        panel.add(Box.createVerticalStrut(2));

        JPanel typePanel = new JPanel();
        typePanel.setLayout(new GridLayout(2, 1));
        panel.add(typePanel);
        {
            group = new ButtonGroup();

            // The trailing spaces pad both radio labels to a similar width so they line up in the
            // grid.
            dhcp = new JRadioButton(TR.get("Obtain IP Address Automatically     "));
            group.add(dhcp);
            dhcp.addActionListener(this);
            typePanel.add(dhcp);
            dhcp.setAlignmentX(Component.RIGHT_ALIGNMENT);

            manual = new JRadioButton(TR.get("Assign Static IP Address            "));
            group.add(manual);
            manual.addActionListener(this);
            typePanel.add(manual);
            manual.setAlignmentX(Component.RIGHT_ALIGNMENT);
        }

        JPanel manualPane;
        panel.add(manualPane = new JPanel());
        // Each row is a label, a field and a 38-pixel strut, filling the three by two grid left to
        // right; the strut cells wrap onto the next row.
        manualPane.setLayout(new GridLayout(3, 2));
        {
            JLabel label;
            manualPane.add(label = new JLabel(TR.get("Address: ")));
            label.setHorizontalAlignment(JLabel.RIGHT);
            manualPane.add(ipInput = new JTextField(24));
            ipInput.addFocusListener(this);
            manualPane.add(Box.createVerticalStrut(38));

            manualPane.add(label = new JLabel(TR.get("Gateway: ")));
            label.setHorizontalAlignment(JLabel.RIGHT);
            manualPane.add(gatewayInput = new JTextField(24));
            gatewayInput.addFocusListener(this);
            manualPane.add(Box.createVerticalStrut(38));

            manualPane.add(label = new JLabel(TR.get("Net Mask: ")));
            label.setHorizontalAlignment(JLabel.RIGHT);
            manualPane.add(netmaskInput = new JTextField(24));
            netmaskInput.addFocusListener(this);
            manualPane.add(Box.createVerticalStrut(38));
        }
        panel.add(Box.createVerticalStrut(2));

        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));

        panel.add(Box.createVerticalGlue());
        panel.add(bp);
        bp.add(Box.createHorizontalGlue());
        {
            JButton button;
            bp.add(button = cancelButton = new JButton(TR.get("Cancel")));
            button.setBackground(ControlConsole.CANCEL_COLOR);
            button.setMargin(ControlConsole.buttonMargins);
            button.addActionListener(this);
        }
        bp.add(Box.createHorizontalStrut(20));
        {
            JButton button;
            bp.add(button = okButton = new JButton(TR.get("OK")));
            button.setBackground(ControlConsole.OK_COLOR);
            button.setMargin(ControlConsole.buttonMargins);
            button.addActionListener(this);
        }
        bp.add(Box.createHorizontalStrut(8));
        panel.add(Box.createVerticalStrut(18));
    }

    /**
     * This method checks the selection of the buttons and either cancels and goes back to the previous window or writes the configuration
     * and moves on to the networking configuration
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if ( source == wifiButton ) {
        	ControlConsole.go(71);
        	return;
        }
        
        // The address fields follow the chosen mode, as setMode makes them when it reads the file.
        if (source == dhcp || source == manual) {
            ipInput.setEditable(source == manual);
            gatewayInput.setEditable(source == manual);
            netmaskInput.setEditable(source == manual);
            return;
        }

        if (source == cancelButton) {
            ControlConsole.goBack();
            return;
        }

        if (source == okButton) {
            writeConfiguration();
            // The configuration is written before moving on, so the next pane sees the new file.
            ControlConsole.go(52);
            return;
        }
    }

    @Override
    public void focusGained(FocusEvent ev) {
        Object source = ev.getSource();

        if (source instanceof JTextField) {
            // Each field targets the on-screen keyboard when focused, so typed keys go to that
            // field.
            ScreenKeyboard.getKeyboard().setTarget((JTextField) source);
        }
    }

    @Override
    public void focusLost(FocusEvent ev) {

    }

    /**
     * Fills in the inputs and selects the mode, either DHCP or a static address.
     */
    private void setMode(String mode, String ipAddr, String netmask, String gateway) {
        if (ipAddr != null) {
            ipInput.setText(ipAddr);
        }

        if (gateway != null) {
            gatewayInput.setText(gateway);
        }

        if (netmask != null) {
            netmaskInput.setText(netmask);
        } else {
            netmaskInput.setText("255.255.255.0");
        }

        // A missing or unknown IPV4_MODE counts as DHCP, making the address fields read-only.
        if (mode == null || "dhcp".equals(mode)) {
            dhcp.setSelected(true);
            ipInput.setEditable(false);
            gatewayInput.setEditable(false);
            netmaskInput.setEditable(false);
        }

        if ("static".equals(mode)) {
            manual.setSelected(true);
            ipInput.setEditable(true);
            gatewayInput.setEditable(true);
            netmaskInput.setEditable(true);
        }

        // Disabled mode selects no radio button; the warning shows once per pane instance, as
        // warned is never reset.
        if ("disabled".equals(mode) && !warned) {
            mediaFetcher.showText(TR
                    .get("Networking is currently disabled on this controller, but this interface does not support that. You can still use this interface to re-enable networking."));
            warned = true;
        }
    }

    /**
     * Writes the configuration to the specified file
     */
    private void writeConfiguration() {
        try {

            // The file is truncated, not appended, so every key is written out again each time.
            PrintWriter conf = new PrintWriter(new BufferedWriter(new FileWriter(NETWORK_CONF, false)));

            conf.println("# Can be one of 'dhcp', 'static', or 'disabled'");
            // If neither radio button is selected, no IPV4_MODE line is written.
            if (dhcp.isSelected()) {
                conf.println("IPV4_MODE=dhcp");
                ControlConsole.log("Set Ethernet mode to DHCP");
            }

            if (manual.isSelected()) {
                conf.println("IPV4_MODE=static");
                ControlConsole.log("Set Ethernet mode to static");
            }

            conf.println("");
            conf.println("# These are only used when IPV4_MODE is 'static'");

            // FIXME validate the inputs
            conf.println("IPV4_ADDRESS=" + ipInput.getText());
            conf.println("IPV4_GATEWAY=" + gatewayInput.getText());
            conf.println("IPV4_NETMASK=" + netmaskInput.getText());
            conf.println("");

            conf.close();
            if (conf.checkError()) {
                throw new IOException("Error writing " + NETWORK_CONF);
            }
        } catch (IOException ex) {
            // On failure the user sees the error and the pane still moves on to the next screen.
            ex.printStackTrace();
            mediaFetcher.showText("Unable to save configuration: " + ex);
        }
    }

    /**
     * Reads the previous network configuration
     */
    private void readConfiguration() {
        String mode = null;
        String ipAddr = null;
        String netmask = null;
        String gateway = null;

        if (NETWORK_CONF.exists()) {
            try (BufferedReader r = new BufferedReader(new FileReader(NETWORK_CONF))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // Each key must start the line; the substring length equals the key length, so
                    // "IPV4_MODE=" is 10 characters and the others 13. A later repeated key
                    // overrides an earlier one.
                    if (line.indexOf("IPV4_MODE=") == 0) {
                        mode = line.substring(10);
                    }
                    if (line.indexOf("IPV4_ADDRESS=") == 0) {
                        ipAddr = line.substring(13);
                    }
                    if (line.indexOf("IPV4_NETMASK=") == 0) {
                        netmask = line.substring(13);
                    }
                    if (line.indexOf("IPV4_GATEWAY=") == 0) {
                        gateway = line.substring(13);
                    }
                }
            } catch (IOException ex) {
                // A read error keeps whatever values were read before it, and unread ones fall
                // back to the defaults in setMode.
                ex.printStackTrace();
            }
        }

        setMode(mode, ipAddr, netmask, gateway);
    }

    @Override
    public boolean switchTextLanguage() {
        return false;
    }

    @Override
    public void dispose() {

    }

    @Override
    public void showPane(boolean forward) {
        ControlConsole.setCenter(this, ipInput);
        // The file is read after the pane is centered, so the fields are refilled on every visit.
        readConfiguration();
    }

    @Override
    public void hidePane() {

    }

    @Override
    public JComponent getJComponent() {
        return this;
    }

}
