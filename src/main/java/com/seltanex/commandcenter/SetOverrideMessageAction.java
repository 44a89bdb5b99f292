/*
 * Sends a message sequence to one display of each unit as its override message, returning the
 * exception text for a unit that fails.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;

public class SetOverrideMessageAction extends MessageBoardAction {

	Sequence message;
	int displayNumber;

	public SetOverrideMessageAction(int whichDisplay, Sequence message, PowerUnit comms[]) {
		super(comms);
		this.displayNumber = whichDisplay;
		this.message = message;
	}

	@Override
	protected String processUnit(PowerUnit comm) {
		try {
			comm.communicator.setOverrideMessage(displayNumber, message);
		} catch (Exception ex) {
			// Unlike the default-message action, the error text is the full toString, which
			// includes the exception class name.
			return ex.toString();
		}
		return null; // null indicates success.
	}
	
	@Override
	public String toString() {
		// A "_blank" title is labelled as blanking the panel, and the Override prefix is kept.
		final String title = message.getTitle(); 
		if ("_blank".equals(title))
			return TR.get("Override: Blank Sign Panel");
		return TR.get("Override:") + " " + title;
	}
}
