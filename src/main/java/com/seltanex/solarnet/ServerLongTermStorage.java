/*
 * Persists a unit's protocol values as text in the database, one Data document per value. Each
 * store call turns the value into text with String.valueOf and saves it under an ID that joins the
 * unit ID, the owner class's name and the caller's key. Each retrieve call looks that ID up and
 * parses the text back with the parser for its type, or returns the caller's default when no
 * document exists.
 */
package com.seltanex.solarnet;

import com.seltanex.util.LongTermStorage;

import java.util.function.Function;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;

/**
 * The long-term values a unit's protocol keeps (such as the connectionless protocol's packet
 * numbers), stored in the database per unit.
 */
public class ServerLongTermStorage extends LongTermStorage {
	private final String unitID;

	/** One stored value, under unit, owner and key. */
	@Entity(noClassnameStored = true)
	public static class Data {
		@Id public String key;
		public String value;
	}

	public ServerLongTermStorage(String unitID) {
		this.unitID = unitID;
	}

	/**
	 * For unit "u1", owner java.lang.Integer and key "seq" the ID is "u1::java.lang.Integer::seq",
	 * which keeps equal keys of different owners or units apart.
	 */
	private String key(Class<?> owner, String key) {
		return unitID + "::" + owner.getName() + "::" + key;
	}

	/**
	 * Parse errors are not caught: stored text the parser rejects, such as "abc" for
	 * Integer::parseInt, throws NumberFormatException to the caller.
	 */
	private <T> T get(Class<?> owner, String key, T deflt, Function<String, T> parse) {
		Data d = SolarNetServer.getMorphiaDS().get(Data.class, key(owner, key));
		return d != null ? parse.apply(d.value) : deflt;
	}

	private void put(Class<?> owner, String key, Object value) {
		Data d = new Data();
		d.key = key(owner, key);
		d.value = String.valueOf(value);
		SolarNetServer.getMorphiaDS().save(d);
	}

	@Override
	public boolean retrieve(Class<?> owner, String key, boolean deflt) {
		return get(owner, key, deflt, Boolean::parseBoolean);
	}

	@Override
	public int retrieve(Class<?> owner, String key, int deflt) {
		return get(owner, key, deflt, Integer::parseInt);
	}

	@Override
	public long retrieve(Class<?> owner, String key, long deflt) {
		return get(owner, key, deflt, Long::parseLong);
	}

	@Override
	public double retrieve(Class<?> owner, String key, double deflt) {
		return get(owner, key, deflt, Double::parseDouble);
	}

	@Override
	public String retrieve(Class<?> owner, String key, String deflt) {
		return get(owner, key, deflt, v -> v);
	}

	@Override
	public void store(Class<?> owner, String key, boolean value) {
		put(owner, key, value);
	}

	@Override
	public void store(Class<?> owner, String key, int value) {
		put(owner, key, value);
	}

	@Override
	public void store(Class<?> owner, String key, long value) {
		put(owner, key, value);
	}

	@Override
	public void store(Class<?> owner, String key, double value) {
		put(owner, key, value);
	}

	@Override
	public void store(Class<?> owner, String key, String value) {
		put(owner, key, value);
	}
}
