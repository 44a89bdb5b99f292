package com.seltanex.net;

import com.seltanex.formats.Sequence;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The libraries of a unit as far as they are known: each message name, with the message once it
 * has been seen. A null library name stands for the unit's own library.
 */
public class MessageCache
{
	private final Map<String, SortedMap<String, Sequence>> libraries = new ConcurrentHashMap<String, SortedMap<String, Sequence>>();

	private SortedMap<String, Sequence> library(String libraryName)
	{
		// null and "" name the same library; a TreeMap keeps each list in name order.
		return libraries.computeIfAbsent(libraryName == null ? "" : libraryName, k -> Collections.synchronizedSortedMap(new TreeMap<String, Sequence>()));
	}

	/** The library holds these names only; messages already seen under them are kept. */
	public void putList(String libraryName, String[] names)
	{
		SortedMap<String, Sequence> l = library(libraryName);
		synchronized (l)
		{
			// Names missing from the list go, along with their messages: {A=a, B=b} listed as [B,
			// C] becomes {B=b, C=null}.
			l.keySet().retainAll(Arrays.asList(names));
			for (String name : names)
				l.putIfAbsent(name, null);
		}
	}

	public String[] getList(String libraryName)
	{
		SortedMap<String, Sequence> l = library(libraryName);
		synchronized (l)
		{
			// Iterating a synchronized map's key set needs the map's own lock.
			return l.keySet().toArray(new String[0]);
		}
	}

	/** The libraries by name, the unit's own ("") among them once it is known. */
	public String[] getLibraries()
	{
		return libraries.keySet().toArray(new String[0]);
	}

	public void put(String libraryName, Sequence message)
	{
		// Keyed by title; a message with the same title replaces the one held.
		library(libraryName).put(message.getTitle(), message);
	}

	public Sequence get(String libraryName, String name)
	{
		return library(libraryName).get(name);
	}

	public void remove(String libraryName, String name)
	{
		library(libraryName).remove(name);
	}
}
