/*
 * Sets a message board's power saving configuration variable to a chosen mode and waits for the
 * board to report that variable back. A temporary Manager listener is attached before the request
 * and removed afterward. It finishes a WaitLock with whether the reported value matches the
 * requested mode. processUnit returns null on success or a short error text.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.util.WaitLock;

public class SetAdataptiveBlankingAction extends MessageBoardAction {

	private static final String LOG_ID = "SetAdaptiveBlankingAction";

	private static final String CONFIG_VARIABLE_KEY = "Power Saving Mode";

	final String adaptiveBlankingMode;

	public SetAdataptiveBlankingAction(PowerUnit[] c, String adaptiveBlankingMode) {
		super(c);
		this.adaptiveBlankingMode = adaptiveBlankingMode;
	}

	@Override
	protected String processUnit(PowerUnit c) {
		if (c instanceof PowerUnitMessageBoard == false) {
			return "Not a CMS";
		}

		if (c.unitConnectedToServer == false) {
			return "Not Connected.";
		}

		// Register the listener before sending so a quick reply is not missed; the finally block
		// removes it on every path.
		Manager m = new Manager(c, true);

		c.communicator.addListener(m);
		try {


			c.communicator.sendConfigurationVariable(CONFIG_VARIABLE_KEY, adaptiveBlankingMode);
			// Waits up to 30000 ms (30 seconds) for the Manager to finish the lock.
			if (m.adaptiveBlankingLock.successful(30000)) {
				return null;
			} else {
				return "Failed";
			}

		} catch (Exception ex) {

			Log.warn(LOG_ID, ex);
			return ex.toString();

		} finally {

			c.communicator.removeListener(m);
		}
	}




	private class Manager extends MessageBoardManager {

		final WaitLock adaptiveBlankingLock = new WaitLock();

		public Manager(PowerUnit c, boolean swingSafe) {
			super(c.communicator, swingSafe);
		}

		@Override
		public void configurationVariable(String key, String value) {
			// Reports for other variables are ignored and leave the lock waiting.
			if (CONFIG_VARIABLE_KEY.equals(key) == false) {
				return;
			}

			adaptiveBlankingLock.finish(adaptiveBlankingMode.equals(value));
		}
	}





	@Override
	public String toString() {
		if ("on".equals(adaptiveBlankingMode)) {
			return ("Set Adaptive Blanking to On");
		} else if ("true".equals(adaptiveBlankingMode)) {
			return ("Set Adaptive Blanking to Automatic");
		} else if ("off".equals(adaptiveBlankingMode)) {
			return ("Set Adaptive Blanking to Disabled");
		} else {
			return ("Set Adaptive Blanking");
		}
	}
}
