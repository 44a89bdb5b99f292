package com.seltanex.util;

import com.seltanex.formats.DataSource;

/**
 * Callback for choosing a data source.
 */
public interface DataSourceRequester
{
	/** Receives the data source chosen. */
	public void handleDataSource(DataSource source);
}
