/*
 * Queries or describes the font library: font description blocks, available font families, and one
 * family with a width and height. query defaults to true, and invoke calls the handler's
 * libraryDescription method.
 */
package com.seltanex.protocols.solarnetcontrol;

import com.seltanex.render.FontDescriptionBlock;

import java.util.ArrayList;

public class MsgLibraryDescription extends SolarNetControlMessage
{
	public static final int ID = 24;

	public boolean query = true;
	public ArrayList<FontDescriptionBlock> fonts;

	public boolean availableFontFamilies;
	public String[] fontFamilies;

	public String fontFamily;
	public int width;
	public int height;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		handler.libraryDescription(this);
	}
}
