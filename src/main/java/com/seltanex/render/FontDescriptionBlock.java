/*
 * A value record of one font as a unit reports it: equals compares every field, the name with null
 * allowed and the MD5 by content, while hashCode mixes only the name and the MD5.
 */
package com.seltanex.render;

import java.util.Arrays;
import java.util.Objects;

import org.mongodb.morphia.annotations.Embedded;

/**
 * A unit's description of one of its fonts.
 */
@Embedded
public class FontDescriptionBlock
{
	public String fontName;
	public int pixelHt;
	public int characterSpacing;
	public int topLineSpacing;
	public int bottomLineSpacing;
	public int ntcipNumber;
	public byte[] md5;
	public boolean dynamicLayout;
	public boolean currentFontSet;

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof FontDescriptionBlock))
			return false;
		FontDescriptionBlock b = (FontDescriptionBlock)o;
		return Objects.equals(fontName, b.fontName) && pixelHt == b.pixelHt && characterSpacing == b.characterSpacing
			&& topLineSpacing == b.topLineSpacing && bottomLineSpacing == b.bottomLineSpacing && ntcipNumber == b.ntcipNumber
			&& Arrays.equals(md5, b.md5) && dynamicLayout == b.dynamicLayout && currentFontSet == b.currentFontSet;
	}

	@Override
	public int hashCode() {
		// Equal blocks share name and MD5, so their hashes agree; blocks that differ only in size,
		// spacing or flags collide.
		return Objects.hashCode(fontName) ^ Arrays.hashCode(md5);
	}
}
