package com.seltanex.solarnet;

import com.seltanex.render.DisplayFontManager;

/**
 * What a message needs to know about the sign it is written for: its panels and its fonts.
 */
public interface MessageBoardDisplayInfo {
	public SignPanelDescription getSignPanelDescription(int board);

	public DisplayFontManager getUnitDisplayFontManager();
}
