/*
 * Switches a message board to a named fontset by sending the bundled font list for that fontset,
 * waiting for the board to answer with its font list, and then rebooting it. A temporary Manager
 * listener holds the WaitLock that the answer finishes. processUnit returns null on success or
 * when the fontset is already current; otherwise it returns error text.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.FileUtils;
import com.seltanex.util.WaitLock;

public class SetFontSetAction extends MessageBoardAction {
	private static final String LOG_ID = "SetFontsetAction";
	public final String fontsetID;

	public SetFontSetAction(PowerUnit[] c, String fontSetName) {
		super(c);
		fontsetID = fontSetName;
	}

	@Override
	protected String processUnit(PowerUnit c) {
		if (c instanceof PowerUnitMessageBoard == false)
			return "Not a CMS";

		if (c.unitConnectedToServer == false)
			return "Not Connected.";

		final PowerUnitMessageBoard mb = (PowerUnitMessageBoard)c;
		// The board is already on this fontset, so the list is not sent and the unit is not
		// rebooted.
		if (fontsetID.equals(mb.fontManager.getCurrentFontsetID())) {
			// nothing to change, so quit here!
			return null;
		}

		final Manager m = new Manager(c, true);
		c.communicator.addListener(m);
		try {
			// The list is read from the resource fonts/<id>_fontList.txt; a missing or empty
			// resource yields "Fontset Unknown".
			final String list = FileUtils.slurp(CommandCenter.getResourceAsStream("fonts/" + fontsetID + "_fontList.txt"));
			if (list == null || "".equals(list)) {
				return "Fontset Unknown";
			} else {
				c.communicator.setFontList(list);
				// Waits up to 300000 ms (five minutes), and the reboot is sent only after the lock
				// succeeds.
				if (m.fontsetLock.successful(300000)) {
					c.communicator.rebootUnit();
				} else {
					return "Timed out.";
				}
			}
		} catch (Exception ex) {
			Log.warn(LOG_ID, ex);
			return ex.toString();
		} finally {
			c.communicator.removeListener(m);
		}

		return null;
	}

	private class Manager extends MessageBoardManager {
		WaitLock fontsetLock = new WaitLock();

		public Manager(PowerUnit c, boolean swingSafe) {
			super(c.communicator, swingSafe);
		}
		
		@Override
		public void fontList(String[] list) {
			// Any font list reply finishes the lock; its contents are not compared with what was
			// sent.
			fontsetLock.finish();
		}
	}

	@Override
	public String toString() {
		return "Setting Fontset to " + DisplayFontManager.getFontsetName(fontsetID);
	}
}
