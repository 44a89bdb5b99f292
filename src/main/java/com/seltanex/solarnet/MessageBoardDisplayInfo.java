package com.seltanex.solarnet;

import com.seltanex.render.DisplayFontManager;

/**
 * A sign as messages see it when they are turned into MULTI text: its panels and its fonts.
 */
public interface MessageBoardDisplayInfo
{
	/**
	 * In MessageBoard the panel number indexes signPanelDescriptions directly, from 0.
	 */
	SignPanelDescription getSignPanelDescription(int panel);
	DisplayFontManager getUnitDisplayFontManager();
}
