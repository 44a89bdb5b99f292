/*
 * Declares one hook for registering the listener for screensaver events.
 */
package com.seltanex.gui;

import java.awt.event.ActionListener;

public interface LowLevelGuiToolkit {
	public void setScreensaverListener(ActionListener listener);
}
