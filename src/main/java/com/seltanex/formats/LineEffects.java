package com.seltanex.formats;

/**
 * SFM2 per-line effects: whether each line flashes and its graphic (-1 none; 0/1 static left and
 * right arrows, 2/3 sliding arrows, 4/5 chevrons).
 */
public class LineEffects
{
	/** For messages that have no lines to give effects to. */
	public static final LineEffects NO_LINE_EFFECTS = new LineEffects(new boolean[0], new int[0], -1);

	public int lineCount;
	public boolean[] flashing;
	public int[] graphics;

	public LineEffects(boolean[] flashing, int[] graphics) {
		// The line count comes from flashing, so graphics must have at least as many entries.
		this(flashing, graphics, flashing.length);
	}

	private LineEffects(boolean[] flashing, int[] graphics, int lineCount) {
		this.flashing = flashing;
		this.graphics = graphics;
		this.lineCount = lineCount;
	}

	public boolean usesEffects() {
		// NO_LINE_EFFECTS has a line count of -1 and empty arrays; clamping to 0 means the loop
		// does not run for it.
		for(int i = 0; i < Math.max(0, lineCount); i++)
			if(flashing[i] || graphics[i] != -1)
				return true;
		return false;
	}
}
