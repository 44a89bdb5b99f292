/*
 * Keeps the server's fonts in one stored archive. createFontArchive seeds it from the default font
 * set, files those fonts under the set's name as a family, and saves it. After loading, initialize
 * must run to rebuild the MD5 index, which is not stored, before getFont, getFontDescription and
 * addFont can find fonts. Fonts are keyed by the string form of their MD5 bytes, and a family maps
 * a name to a list of such keys. addFont updates the font list, the index and the family under the
 * archive's lock, then saves the whole archive.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mongodb.morphia.Datastore;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Transient;

/**
 * The fonts the server knows, by MD5, and the font families (lists of font MD5s) libraries use.
 * A new archive holds the application's default font set.
 */
@Entity(noClassnameStored = true)
public class FontArchive {
	private static final String LOG_ID = "FONT_ARCHIVE";

	@Id public String id;
	public ArrayList<DisplayFont> fonts = new ArrayList<DisplayFont>();
	public HashMap<String, List<String>> families = new HashMap<String, List<String>>();
	/**
	 * Not persisted: it stays empty until initialize runs, so lookups give null before then.
	 */
	@Transient private final HashMap<String, DisplayFont> byMD5 = new HashMap<String, DisplayFont>();

	public static FontArchive createFontArchive(Datastore ds) {
		FontArchive a = new FontArchive();
		a.id = "mainArchive";
		DisplayFontManager defaults = new DisplayFontManager();
		String family = DisplayFontManager.getFontsetName(defaults.getCurrentFontsetID());
		ArrayList<String> md5s = new ArrayList<String>();
		for (DisplayFont f : defaults.getFonts()) {
			a.fonts.add(f);
			md5s.add(Utilities.arrayToString(f.md5));
		}
		a.families.put(family, md5s);
		ds.save(a);
		Log.info(LOG_ID, "Created the font archive with %d fonts of %s", md5s.size(), family);
		return a;
	}

	public synchronized void initialize() {
		// Cleared first so that repeated calls rebuild the index from the font list alone; a later
		// font with the same MD5 replaces an earlier one.
		byMD5.clear();
		for (DisplayFont f : fonts)
			byMD5.put(Utilities.arrayToString(f.md5), f);
	}

	public synchronized DisplayFont getFont(byte[] md5) {
		return byMD5.get(Utilities.arrayToString(md5));
	}

	/** Adds a font (to a family when one is named) and stores the archive. */
	public void addFont(DisplayFont font, String family) {
		String md5 = Utilities.arrayToString(font.md5);
		synchronized (this) {
			// A font already known is not added again, but it can still be added to a family.
			if (!byMD5.containsKey(md5)) {
				fonts.add(font);
				byMD5.put(md5, font);
			}
			if (family != null) {
				families.computeIfAbsent(family, k -> new ArrayList<String>());
				if (!families.get(family).contains(md5))
					families.get(family).add(md5);
			}
		}
		// Saves the whole archive, even when the font and family were both already present.
		SolarNetServer.getMorphiaDS().save(this);
	}

	public synchronized String[] getFamilies() {
		return families.keySet().toArray(new String[families.size()]);
	}

	synchronized ArrayList<String> getFamily(String family) {
		List<String> f = families.get(family);
		// Returns a copy, so callers cannot change the stored family; an unknown family gives an
		// empty list.
		return f != null ? new ArrayList<String>(f) : new ArrayList<String>();
	}

	public FontDescriptionBlock getFontDescription(byte[] md5) {
		DisplayFont f = getFont(md5);
		if (f == null)
			return null;
		FontDescriptionBlock b = new FontDescriptionBlock();
		b.fontName = f.name;
		b.pixelHt = f.height;
		b.characterSpacing = f.characterSpacing;
		b.topLineSpacing = f.spacing_top;
		b.bottomLineSpacing = f.spacing_bottom;
		b.ntcipNumber = f.ntcipNumericID;
		b.md5 = f.md5;
		b.dynamicLayout = f.useForDynamicLayout;
		b.currentFontSet = f.inCurrentFontSet;
		return b;
	}
}
