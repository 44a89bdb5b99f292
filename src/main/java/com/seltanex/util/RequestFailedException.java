/*
 * Defines an IOException subtype, with an optional message, for requests that failed.
 */
package com.seltanex.util;

import java.io.IOException;

public class RequestFailedException extends IOException
{
	public RequestFailedException(){
		super();
	}
	
	public RequestFailedException(String string) {
		super(string);
	}
}
