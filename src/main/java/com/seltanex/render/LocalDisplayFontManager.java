package com.seltanex.render;

import java.io.File;

/**
 * Every .cfi font in a directory on disk, without a font list; for trying fonts out.
 */
public class LocalDisplayFontManager extends DisplayFontManager
{
	public LocalDisplayFontManager(String fontDirectory) {
		super(fontDirectory, null);
		// listFiles gives null when the directory does not exist or can't be read.
		File[] files = new File(fontDirectory).listFiles((dir, name) -> name.endsWith(".cfi"));
		if(files == null) {
			errorOccurredWhileLoading = true;
			return;
		}
		for(File file : files) {
			// Files that fail to load are skipped.
			DisplayFont font = load(file.getName(), "");
			if(font != null) {
				// With no font list, every font counts as in the current set and usable for
				// layout.
				font.useForDynamicLayout = font.inCurrentFontSet = true;
				fonts.add(font);
			}
		}
	}
}
