/*
 * Provisions the unit from a USB drive. On a forward show, it asks a local mount daemon over TCP
 * to mount the drive. It then copies /mnt/provision.stp to a temporary file with progress shown
 * through the MediaFetcher, and unmounts the drive. Next it clears the provisioning status and
 * result configuration entries, records the temporary path, and starts a 500 ms timer. Each tick
 * polls the status and result; on a success result it moves the temporary file to the saved path.
 * The reboot and reset flags, set by the timer handler and cleared on each forward show, decide
 * where the OK button leads.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.FileUtils;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Pane allowing the user to use a USB drive to over ride the  current provisioning
 * file.
 *
 */
public class ProvisionPane extends JPanel implements ControlPane, ActionListener
{

	/**
	 * Used for error messages and for the copy progress display.
	 */
	private final MediaFetcher mediaFetcher;
	
	JButton okButton;
	JButton cancelButton;
	JTextArea info;

	String helpText = TR.get("This interface copies the provisioning file from the USB drive and starts the provisioning process. Once that is complete, the provisioning information will be stored on this unit in case of factory reset. Once that is complete, you may be prompted to reboot the system.");

	JTextField status;
	
	private Socket mountSocket;		// TCP socket to connect to when mounting a usb memory device
	private InputStream mountSocketIn;	// for reading data from the mount daemon
	private OutputStream mountSocketOut;	// for writing data to the mount daemon
	/**
	 * Created lazily on the first showPane() call, so it stays null until then; hidePane() checks
	 * for that.
	 */
	Timer timer;

	// Whether the OK button should lead to a reboot or to the factory
	// master reset once provisioning has finished.
	private volatile boolean reboot = false;
	private volatile boolean reset = false;


	public ProvisionPane(MediaFetcher m)
	{
		mediaFetcher = m;
		
		setOpaque(true);

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		
		info.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(4,8,4,8)
			)
		);
		
		info.setMargin(new Insets(4, 8, 4, 8));
		
		info.setHighlighter(null);
		
		add(info);

		// status message.
		status = new JTextField(40);
		status.setEditable(false);
		status.setHighlighter(null);
		status.setHorizontalAlignment(SwingConstants.CENTER);
		add(status);
		
		

		
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		add(Box.createVerticalGlue());
		add(bp);
		
		bp.add(Box.createHorizontalGlue());
		
		okButton = new JButton(TR.get("OK"));
		okButton.setMargin(ControlConsole.buttonMargins);
		okButton.setBackground(ControlConsole.OK_COLOR);
		bp.add(okButton);
		okButton.addActionListener(this);
		// Stays disabled until provisioning reaches a final result or an error, so OK cannot be
		// pressed while copying or polling.
		okButton.setEnabled(false);
				
		bp.add(Box.createHorizontalStrut(8));

	} // ProvisionPane


	
	public void actionPerformed(ActionEvent ev)
	{

		Object source = ev.getSource();

		// Reset takes precedence over reboot; with neither flag set, OK simply returns to the
		// previous pane.
		if (source == okButton) {
			if (reset) {
				ControlConsole.go(50);
			} else if (reboot) {
				ControlConsole.go(52);
			} else {
				ControlConsole.goBack();
			}
		}

		if (source == timer )
		{
			String message = InformationDaemon.getConfiguration("Provisioning Status");
			String result = InformationDaemon.getConfiguration("Provisioning Result");
			
			// Only a non-empty message during INPROGRESS or FAILURE replaces the status text; a
			// blank message leaves the previous text visible.
			if (("INPROGRESS".equals(result) || "FAILURE".equals(result)) && message != null && !"".equals(message))
				status.setText(message);


			if ("SUCCESS".equals(result) || "REBOOT".equals(result) || "RESET".equals(result)) {
				timer.stop();

				status.setText(TR.get("Success! Saving Provisioning file..."));

				// lets move the provision file so that we can use it again
				// ensuring tha the factory reset doesn't end up with an
				// invalide file.
				String provisionName = InformationDaemon.getConfiguration("Provisioning Type");
				File finalRestingPlace = new File("/var/lib/current_provision.stp");
				// File.renameTo behaves differently across platforms when the target exists, so
				// the old saved file is removed first.
				if (finalRestingPlace.exists()) {
					finalRestingPlace.delete();
				}
				File tmpf = new File("/var/lib/provision_attempt.stp");
				// An empty "Provisioning Type" counts as saved without renaming; any other value,
				// including null, requires the rename to succeed.
				if ("".equals(provisionName) || tmpf.renameTo(finalRestingPlace)) {

					// sync the directory to get the directory fully updated
					// note, only do this if something actually changed
					if (!"".equals(provisionName)) {
						FileUtils.fsyncDirectory(tmpf);
					}

					status.setText(TR.get("Complete Success!"));
				} else {
					mediaFetcher.showText("Unable to save provision file for future use. The use of the factory reset feature will clear the current provision if it is used.");
					status.setText(TR.get("Provisioned, but fragile."));
				}

				// Plain SUCCESS leaves both flags false from the forward show, so OK goes back.
				if ("REBOOT".equals(result)) {
					reboot = true;
					reset = false;
					okButton.setText(TR.get("Reboot"));
				}
				if ("RESET".equals(result)) {
					reboot = false;
					reset = true;
					okButton.setText(TR.get("Go To Factory Master Reset"));
				}
				okButton.setEnabled(true);
			}

			// Polling stops and OK is re-enabled, leaving the last failure message in the status
			// field.
			if ("FAILURE".equals(result)) {
				timer.stop();
				okButton.setEnabled(true);
			}
			
		}
	}
	
	
	public void showPane(boolean forward)
	{

		ControlConsole.setCenter(this, null);

		// connect to the mount daemon if no connection has been made yet
		if(mountSocket == null) {
			try {
				mountSocket = new Socket("127.0.0.1", 3245);
				mountSocketIn = mountSocket.getInputStream();
				mountSocketOut = mountSocket.getOutputStream();
			} catch (IOException ex) {
				mountSocket = null;
				System.out.println("RadarSource: unable to connect to mount daemon: " + ex);
			} 
		}

		if (timer == null) {
			timer = new Timer(500, this);
		}

	
		// A non-forward show only redisplays the pane and leaves any running poll untouched.
		if (forward) {

			reboot = false;
			reset = false;
			okButton.setText(TR.get("OK"));

			if (mountFlashDrive()) {
				try {
					File f = new File("/mnt/provision.stp");
					File tmpf = new File("/var/lib/provision_attempt.stp");

					if (!f.exists()) {
						mediaFetcher.showText(TR.get("Unable to find the provision file."));
						okButton.setEnabled(true);
						return;
					}


					status.setText("Copying File");

					// Removes a leftover attempt from an earlier run before copying.
					if (tmpf.exists()) {
						tmpf.delete();
					}


					int size = (int)f.length();
					// Counts 1 KB progress steps, rounded up; for example, 2500 bytes gives
					// 3523>>10 = 3.
					int progressCount = (size + 1023)>>10;

					mediaFetcher.initializeProgressDisplay("Copying file", progressCount);

					FileInputStream in = new FileInputStream(f);
					FileOutputStream out = new FileOutputStream(tmpf);

					int count = 0;
					int ret = 1;
					byte[] buffer = new byte[1024];
					// Copies in 1024-byte chunks and reports progress in whole kilobytes, so 2048
					// bytes copied shows 2.
					while (ret > 0 && count < size )
					{
						count += ret = in.read(buffer);
						out.write(buffer, 0, ret);
						mediaFetcher.displayProgress(count>>10);
					}
					// Fills the bar completely even when the last chunk was partial; for 2500
					// bytes, count>>10 would stop at 2 of 3.
					mediaFetcher.displayProgress(progressCount);
					mediaFetcher.clearProgress();

					status.setText("Initiating Provisioning...");

					// Blanking the result before naming the file keeps the timer from acting on a
					// result left by a previous run.
					InformationDaemon.setConfiguration("Provisioning Status", "");
					InformationDaemon.setConfiguration("Provisioning Result", "");
					InformationDaemon.setConfiguration("Provisioning File", tmpf.getAbsolutePath());

					timer.start();
				} catch (IOException ex) {
					timer.stop();
					status.setText("Error: " + ex );
					okButton.setEnabled(true);
				} finally {
					// Runs after a successful copy, after an exception, and after the early return
					// for a missing file.
					unmountFlashDrive();
				}
			} else {
				status.setText(TR.get("ERROR: no USB drive found."));
				okButton.setEnabled(true);
			}
		}
	}
	
	public void hidePane()
	{
		if (timer != null) {
			timer.stop();
		}
	}


	public JComponent getJComponent()
	{
		return this;
	}

	public boolean switchTextLanguage()
	{
		return false;
	}

	public void dispose()
	{
		System.out.println("FIXME: implement "+getClass()+".dispose()!");
	}

	/**
	 * Sends a one-byte command (1 mounts, 0 unmounts) and reads a one-byte reply whose low bit
	 * signals success; any IOException counts as failure.
	 */
	private final boolean mountFlashDrive() {

		// no connection to the mount daemon
		if (mountSocketOut == null)
			return false;

		try {
			mountSocketOut.write(1);	// mount the usb memory drive
			int ret = mountSocketIn.read();
			if ((ret & 0x01) != 1)
				return false;
			else return true;
		} catch (IOException ex) {
			return false;
		}
	}

	private final boolean unmountFlashDrive() {

		try {
			mountSocketOut.write(0);	// unmount the usb memory drive
			int ret = mountSocketIn.read();
			if ((ret & 0x01) != 1)
				return false;
			else return true;
		} catch (IOException ex) {
			return false;
		}
	}
}
