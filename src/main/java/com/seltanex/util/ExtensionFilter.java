package com.seltanex.util;

import java.io.File;
import java.util.Arrays;

/**
 * Accepts files by extension (case ignored), and directories so that a file chooser can browse; for
 * JFileChooser and File.listFiles alike.
 */
public class ExtensionFilter extends javax.swing.filechooser.FileFilter implements java.io.FileFilter
{
	private final String description;
	private final String[] extensions;

	public ExtensionFilter(String description, String extension)
	{
		this(description, new String[] {extension});
	}

	public ExtensionFilter(String description, String[] extensions)
	{
		this.description = description;
		this.extensions = extensions;
	}

	/** The part after the last dot, in lower case; null if the name has none. */
	public static String getExtension(File f)
	{
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		// Requiring dot > 0 gives null for names like ".profile", and a trailing dot also gives
		// null; "a.PNG" gives "png".
		return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase() : null;
	}

	@Override
	public boolean accept(File f)
	{
		// Directories pass so a JFileChooser can open them, and File.listFiles lists them too.
		if (f.isDirectory())
			return true;
		String ext = getExtension(f);
		return ext != null && Arrays.stream(extensions).anyMatch(ext::equalsIgnoreCase);
	}

	@Override
	public String getDescription()
	{
		return description;
	}
}
