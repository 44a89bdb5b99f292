/*
 * Sends a message sequence to one display of each unit as its default message, returning the
 * exception message for a unit that fails.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;

/** The SetDisplayingMessage action sets a messageboards default-message. */
public class SetDisplayingMessageAction extends MessageBoardAction {

	Sequence message;
	int displayNumber;

	public SetDisplayingMessageAction(int whichDisplay, Sequence message, PowerUnit comms[]) {
		super(comms);
		this.displayNumber = whichDisplay;
		this.message = message;
	}

	@Override
	protected String processUnit(PowerUnit comm) {
		try {

			comm.communicator.setDefaultMessage(displayNumber, message);
		} catch (Exception ex) {
			return ex.getMessage();
		}
		return null; // null indicates success.
	}
	
	@Override
	public String toString() {
		// A sequence titled "_blank" is described as blanking the panel rather than by its title.
		final String title = message.getTitle(); 
		if ("_blank".equals(title))
			return TR.get("Blank Sign Panel");
		return TR.get("Display") + " " + title;
	}
}
