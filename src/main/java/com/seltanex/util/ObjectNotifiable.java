/*
 * Defines a single callback that receives an arbitrary Object value.
 */
package com.seltanex.util;

public interface ObjectNotifiable
{
	public void notify(Object value);
}
