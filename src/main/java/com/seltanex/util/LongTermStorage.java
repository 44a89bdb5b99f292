/*
 * Abstract typed storage of settings, addressed by an owner class plus a key string, with matching
 * retrieve and store overloads for boolean, int, long, double and String. Each retrieve takes a
 * default of its own type. Java picks the overload from the argument type, so retrieve with 0
 * calls the int version and with 0L the long one.
 */
package com.seltanex.util;

public abstract class LongTermStorage {
	public abstract boolean retrieve(Class<?> owner, String key, boolean deflt);
	public abstract int retrieve(Class<?> owner, String key, int deflt);
	public abstract long retrieve(Class<?> owner, String key, long deflt);
	public abstract double retrieve(Class<?> owner, String key, double deflt);
	public abstract String retrieve(Class<?> owner, String key, String deflt);

	
	public abstract void store(Class<?> owner, String key, boolean value);
	public abstract void store(Class<?> owner, String key, int value);
	public abstract void store(Class<?> owner, String key, long value);
	public abstract void store(Class<?> owner, String key, double value);
	public abstract void store(Class<?> owner, String key, String value);
}
