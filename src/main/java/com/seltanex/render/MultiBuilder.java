package com.seltanex.render;

/**
 * Builds a MULTI string; each builder added is a further page.
 */
public class MultiBuilder
{
	private final StringBuilder multi = new StringBuilder();
	private boolean empty = true;

	/**
	 * Appends within the current page, without a page break.
	 */
	public MultiBuilder add(String text) {
		multi.append(text);
		empty = false;
		return this;
	}

	public MultiBuilder add(MultiBuilder pages) {
		// The break goes only between pages: adding builders holding A and then B to an empty one
		// gives "A[np]B".
		if(!empty)
			multi.append("[np]");
		return add(pages.toString());
	}

	@Override
	public String toString() {
		return multi.toString();
	}
}
