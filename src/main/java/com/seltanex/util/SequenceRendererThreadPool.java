/*
 * Lends SequenceRenderer instances to callers identified by a library-card object. setCapacity
 * must run before any other call and selects the mode. In the unbounded mode (capacity -1), each
 * checkout creates and starts a new renderer, tracked in two maps keyed opposite ways, and
 * returning it calls finish. In pooled mode, renderers are created and started up front. A card
 * gets a free slot, or its existing one, matched by identity, and returning stops rendering and
 * clears the repeat listener while keeping the renderer for reuse.
 */
package com.seltanex.util;

import com.seltanex.render.SequenceRenderer;

import java.util.HashMap;

public class SequenceRendererThreadPool
{
	private static SequenceRenderer[] renderers = null;
	private static Object[] libraryCards = null;
	/**
	 * map goes from card to renderer and map2 is its inverse; both are guarded by map's lock and
	 * are only used in unbounded mode.
	 */
	private static HashMap<Object, SequenceRenderer> map;
	private static HashMap<SequenceRenderer, Object> map2;
	public static void setCapacity(int capacity)
	{
		if (capacity == -1)
		{
			map = new HashMap<Object, SequenceRenderer>();
			map2 = new HashMap<SequenceRenderer, Object>();
			return;
		}
		renderers = new SequenceRenderer[capacity];
		libraryCards = new Object[capacity];

		for (int i = 0; i < capacity; i++)
		{
			renderers[i] = new SequenceRenderer();
			renderers[i].setStartSequence(false);
			renderers[i].start();
			libraryCards[i] = null;
		}
	}

	public static int available()
	{
		// A result of -1 means unbounded mode, where there is no fixed count.
		if (renderers == null)
			return -1;

		int count = 0;
		synchronized (libraryCards)
		{
			for (Object card : libraryCards)
				if (card == null)
					count++;
		}

		return count;
	}

	public static void printCheckoutList()
	{
		if (renderers == null)
			return;

		synchronized (libraryCards)
		{
			for (Object card : libraryCards)
				if (card != null)
					System.out.println("\t" + card.toString());
		}

	}

	public static SequenceRenderer checkOutThread(Object libraryCard)
	{
		if (renderers == null)
		{
			SequenceRenderer r = new SequenceRenderer();
			synchronized (map)
			{
				// In unbounded mode a card already in use is rejected, but in pooled mode the same
				// card gets its existing renderer back.
				if (map.containsKey(libraryCard))
					throw new IllegalArgumentException("The same library card cannot be used to check out two different Sequence Renderers");
				map.put(libraryCard, r);
				map2.put(r, libraryCard);
			}
			r.setStartSequence(false);
			r.start();
			return r;
		}
		
		synchronized (libraryCards)
		{
			for (int i = 0; i < libraryCards.length; i++)
				if (libraryCards[i] == libraryCard)
					return renderers[i];
			// Cards are matched with ==, so in pooled mode a different but equal object takes a
			// new slot.
			for (int i = 0; i < libraryCards.length; i++)
				if (libraryCards[i] == null)
				{
					libraryCards[i] = libraryCard;
					return renderers[i];
				}
		}

		// no free renderer in the pool
		return null;
	}

	public static void returnThread(Object libraryCard)
	{
		if (renderers == null)
		{
			synchronized (map)
			{
				if (map.containsKey(libraryCard))
				{
					SequenceRenderer r = map.get(libraryCard);
					r.finish();
					map.remove(libraryCard);
					map2.remove(r);
				}
			}
			return;
		}
		// release the card's slot and stop its renderer
		synchronized (libraryCards)
		{
			for (int i = 0; i < libraryCards.length; i++)
				if (libraryCards[i] == libraryCard)
				{
					libraryCards[i] = null;
					// The renderer is paused rather than finished so the slot can be lent out
					// again.
					renderers[i].setRender(false);
					renderers[i].setRepeatListener(null);
					return;
				}
		}
	}

	public static void returnThread(SequenceRenderer renderer)
	{
		if (renderers == null)
		{
			synchronized (map)
			{
				if (map2.containsKey(renderer))
				{
					Object libraryCard = map2.get(renderer);
					map.remove(libraryCard);
					map2.remove(renderer);
				}
			}
			renderer.finish();
			return;
		}
		// This null check applies only in pooled mode, where a null renderer still falls through
		// to the slot search, which finds no match.
		if (renderer != null)
		{	
			renderer.setRender(false);
			renderer.setRepeatListener(null);
		}
		// release the slot held by this renderer
		synchronized (libraryCards)
		{
			for (int i = 0; i < renderers.length; i++)
				if (renderers[i] == renderer)
				{
					libraryCards[i] = null;
					return;
				}
		}
	}
}
