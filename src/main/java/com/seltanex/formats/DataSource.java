package com.seltanex.formats;

/**
 * Records the location in message text of some external data source.
 */
public class DataSource {
	/**
	 * Name of this data source.
	 */
	public String id;

	/**
	 * String to substitute for this data source if live data isn't available
	 */
	public String alt;
	
	/**
	 * Parameter for this data source
	 */
	public String param;
	
	/**
	 * Maximum width in characters for this data source
	 */
	public int max_length;

	public DataSource(String id, String alt, String param) {
		// A max_length of -1 is the default when no width is given.
		this(id, alt, param, -1);
	}
	
	public DataSource(String id, String alt, String param, int max_length) {
		this.id = id;
		this.alt = alt;
		this.param = param;
		this.max_length = max_length;
	}

	public void setLength(int l) {
		max_length = l;
	}
	
	public int getLength() {
		return max_length;
	}

	public String toString() {
		return "<" + id + ">";
	}
	
	public boolean sameId(Object o) {
		if (o instanceof DataSource) {
			return id.equals(((DataSource) o).id);
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DataSource) {
			// Equality and hashing use only id; alt, param and max_length are ignored. A null id
			// throws here.
			return id.equals(((DataSource) o).id);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}

}
