package com.seltanex.render;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The fonts of one board. A font list names them, one per line: NTCIP font number, font name and
 * font file, separated by tabs. The lists and .cfi files come from the application's "fonts/"
 * resources or from a directory (a unit's font cache); dynamic_layout_fonts.txt beside them, in
 * the same form, names the fonts automatic layout may use (all of them when it is absent).
 */
public class DisplayFontManager
{
	private static final String LOG_ID = "FONTS";

	private static final String[][] FONTSETS = {
		{"english", "US DOT"}, {"us_road_safety_power_miser", "US DOT Power Miser"}, {"threeline", "US DOT 3-Line"},
		{"international", "International"}, {"canadian", "French Canadian"}, {"frenchcanadian", "French Canadian MTO"},
		{"mtq", "French Canadian MTQ"}, {"quebec", "Quebec Road Safety"}, {"agile", "Agile Displays"}};

	public boolean errorOccurredWhileLoading;

	/** In list order; automatic layout tries them from the tallest down. */
	protected final ArrayList<DisplayFont> fonts = new ArrayList<DisplayFont>();

	private final String directory;
	private String fontList;

	/**
	 * The application's default (US DOT) font set.
	 */
	public DisplayFontManager() {
		this(null, "english_fontList.txt");
	}

	/**
	 * A unit's font cache: fontList.txt and the fonts it names.
	 */
	public DisplayFontManager(String fontDirectory) {
		this(fontDirectory, "fontList.txt");
	}

	/**
	 * The list of the given name from the directory, or from the application when it is null.
	 */
	public DisplayFontManager(String fontDirectory, String listName) {
		directory = fontDirectory;
		// A null list name makes an empty manager with no error flagged.
		if(listName == null)
			return;
		fontList = read(listName);
		if(fontList == null) {
			Log.error(LOG_ID, "No font list %s in %s", listName, where());
			errorOccurredWhileLoading = true;
			return;
		}
		for(String[] entry : parse(fontList)) {
			DisplayFont font = load(entry[2], entry[1]);
			if(font != null) {
				// The list's number overrides the one in the font file. parse admits only digits,
				// but a number beyond int range still throws NumberFormatException.
				font.ntcipNumericID = Integer.parseInt(entry[0]);
				font.inCurrentFontSet = true;
				fonts.add(font);
			}
		}
		String dynamic = read("dynamic_layout_fonts.txt");
		HashSet<String> names = new HashSet<String>();
		// Without dynamic_layout_fonts.txt every listed name qualifies; names are matched against
		// the fonts' final names, which the list may have replaced.
		for(String[] entry : parse(dynamic == null ? fontList : dynamic))
			names.add(entry[1]);
		for(DisplayFont font : fonts)
			font.useForDynamicLayout = names.contains(font.name);
	}

	private String where() {
		return directory == null ? "the application" : directory;
	}

	private InputStream open(String file) throws IOException {
		if(directory == null) {
			InputStream in = DisplayFontManager.class.getClassLoader().getResourceAsStream("fonts/" + file);
			if(in == null)
				throw new IOException("No resource fonts/" + file);
			return in;
		}
		return new FileInputStream(new File(directory, file));
	}

	private String read(String file) {
		try {
			// Any read failure, a missing file included, yields null; callers treat that as
			// absent.
			return FileUtils.slurp(open(file));
		} catch(IOException ex) {
			return null;
		}
	}

	private static ArrayList<String[]> parse(String list) {
		ArrayList<String[]> entries = new ArrayList<String[]>();
		// Lines that are not exactly three tab-separated fields with a numeric first field are
		// skipped, so headers and blank lines are ignored.
		for(String line : list.split("\r?\n")) {
			String[] entry = line.split("\t");
			if(entry.length == 3 && entry[0].matches("\\d+"))
				entries.add(entry);
		}
		return entries;
	}

	/**
	 * Reads one font file; a non-empty name replaces the one stored in it.
	 */
	protected DisplayFont load(String file, String name) {
		// try-with-resources closes the stream whether or not the font parses.
		try(InputStream in = open(file)) {
			return new DisplayFont(new DataInputStream(in), name);
		} catch(IOException ex) {
			Log.error(LOG_ID, "Unable to read font " + file + " from " + where(), ex);
			errorOccurredWhileLoading = true;
			return null;
		}
	}

	public DisplayFont getFont(String name) {
		for(DisplayFont f : fonts)
			if(f.name.equals(name))
				return f;
		return null;
	}

	/**
	 * The font of an NTCIP font number, as MULTI [fo] tags name them.
	 */
	public DisplayFont getFont(int ntcipNumber) {
		for(DisplayFont f : fonts)
			if(f.ntcipNumericID == ntcipNumber)
				return f;
		return null;
	}

	public ArrayList<DisplayFont> getFonts() {
		return fonts;
	}

	/**
	 * The id of the application font set whose list this manager was loaded from, or null.
	 */
	public String getCurrentFontsetID() {
		for(String[] set : FONTSETS)
			if(fontList != null && fontList.equals(FileUtils.slurp(DisplayFontManager.class.getClassLoader().getResourceAsStream("fonts/" + set[0] + "_fontList.txt"))))
				return set[0];
		return null;
	}

	public static String getFontsetName(String fontsetID) {
		for(String[] set : FONTSETS)
			if(set[0].equals(fontsetID))
				return set[1];
		// An unknown ID, null included, is returned unchanged.
		return fontsetID;
	}
}
