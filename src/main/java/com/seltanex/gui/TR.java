/*
 * Translates interface strings through a static table of per-language maps. loadTranslations must
 * run first, since it builds each language's map from a binary resource and the languages map is
 * null until then. setLanguage picks the active map, or none for null or english, in which case
 * get returns strings unchanged; a lookup that misses also returns its input. get(File) reads a
 * text file, preferring a copy whose name ends with the current language.
 */
package com.seltanex.gui;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

public class TR {

	private static TR currentLanguage = null;
	private static String currentLanguageName = null;
	private static HashMap<String, TR> languages;
	private static String[] availableLanguages;
	
	/**
	 * Throws for a name that was not loaded; english and null reset to untranslated output and
	 * record english as the current name.
	 */
	public static void setLanguage(String language) {
		if(language != null && !"english".equals(language)) {
			Object l = languages.get(language);
			if(l == null) {
				throw new IllegalArgumentException("Unsupported language \""+language+"\"");
			}
			currentLanguage = (TR) l;
			currentLanguageName = language;
		} else {
			currentLanguage = null;
			currentLanguageName = "english";
		}
	}

	public static String get(String text) {
		if(currentLanguage == null) {
			return text;
		} else {
			return currentLanguage.translate(text);
		}
	}
	
	/**
	 * Looks up a named language without changing the current one; unknown names give back the text
	 * unchanged.
	 */
	public static String get(String text, String language) {
		if(languages.containsKey(language)) {
			TR tr = languages.get(language);
			return tr.translate(text);
		} else {
			return text;
		}
	}
	
	/**
	 * With spanish active, notes.txt is read as notes.txt.spanish if that file is readable,
	 * otherwise as the plain file; either is decoded as UTF-8 in 4096-character chunks.
	 */
	public static String get(File file) throws IOException {

		File f = file;
		if(currentLanguage != null) {
			f = new File(f.getPath() + "." + currentLanguageName);
			
			if(!f.canRead()) {
				f = file;
			}
		}
		
		char[] buf = new char[4096];
		StringBuffer sb = new StringBuffer((int) f.length());

		FileInputStream in = new FileInputStream(f);
		try {
			Reader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		    int n;
		    while ((n = r.read(buf)) > 0) {
		        sb.append(buf,0,n);
		    }
		    r.close();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Each call replaces the map; if one language fails to load, those after it are skipped and
	 * availableLanguages is not refreshed.
	 */
	public static void loadTranslations() {
		languages = new HashMap<String, TR>();

		try {
		languages.put("spanish", new TR("spanish"));
		languages.put("french", new TR("french"));
		languages.put("portuguese", new TR("portuguese"));
		languages.put("german", new TR("german"));
		languages.put("italian", new TR("italian"));
		languages.put("dutch", new TR("dutch"));
			
		// Sorted names for display; english is the built-in default and is not in this list.
		availableLanguages = languages.keySet().toArray(new String[0]);
		Arrays.sort(availableLanguages);
		
		} catch(IOException ex) {
			ex.printStackTrace();
		}
	}

	public static String[] getAvailableLanguages() {
		return availableLanguages;
	}

	public static String getCurrentLanguage() {
		return currentLanguageName;
	}
	
	HashMap<String, String> translationMap = new HashMap<String, String>(650);
	
	/**
	 * Reads the class-path resource translations/<name>, or a file of that name in a fixed
	 * directory. The data is a run of DataInput.readUTF pairs, English text then its translation,
	 * until end of stream. A pair cut short by the end is dropped, and a later duplicate key
	 * replaces an earlier one.
	 */
	public TR(String languageName) throws IOException {
		
		InputStream clin = null;
		
		Class<? extends TR> c = this.getClass();
		if(c != null) {
			ClassLoader cl = c.getClassLoader();
			if(cl != null)  {
				clin = cl.getResourceAsStream("translations/"+languageName);
			}
		}
		
		if(clin == null) {
			clin = new FileInputStream("/usr/share/translations/"+languageName);
		}
		
		BufferedInputStream bf = new BufferedInputStream(clin, 16384);
		DataInputStream in = new DataInputStream(bf);
		
		try {
			while(true) {
				String eng = in.readUTF();
				String tr = in.readUTF();
				translationMap.put(eng, tr);
			}
		} catch(EOFException e) {
			// end of the translation pairs
		}
	}
	
	public String translate(String text) {
		Object tr = translationMap.get(text);
		if(tr != null) {
			return (String) tr;
		} else {
			return text;
		}
	}
	
}
