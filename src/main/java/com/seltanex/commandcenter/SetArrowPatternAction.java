/*
 * Sets the pattern shown on arrow boards, skipping units that already show it and rejecting units
 * that are not arrow boards.
 */
package com.seltanex.commandcenter;

import com.seltanex.solarnet.ArrowBoard;

public class SetArrowPatternAction extends MessageBoardAction {

	final int pattern;

	public SetArrowPatternAction(PowerUnit[] c, int pattern) {
		super(c);
		this.pattern = pattern;
	}

	@Override
	protected String processUnit(PowerUnit c) {
		try {
			
			if (c instanceof PowerUnitArrowBoard) {
				
				PowerUnitArrowBoard arrowBoard = (PowerUnitArrowBoard)c;
				
				// No command is sent when the unit's recorded pattern already matches, yet this
				// still counts as success.
				if (arrowBoard.pattern != pattern) {
					c.communicator.setArrowPattern(pattern);
				}
				
				return(null);
			} else {
				return("Cannot set Arrow Pattern on a non-arrow board.");
			}
			
		} catch (Exception ex) {

			return ex.getMessage();
			
		} 
	}
	
	@Override
	public String toString() {
		// Pattern 12 gets its own label; every other value indexes PATTERN_NAMES directly.
		if (pattern == 12) {
			return "Blank Display";
		}
		return(ArrowBoard.PATTERN_NAMES[pattern]);
	}
}
