/*
 * Hands out reusable int arrays matched by exact length. get returns a remembered array of the
 * requested length if one exists. Otherwise it allocates one and remembers it while fewer than
 * capacity arrays are stored; beyond that it returns fresh arrays that are not kept. Repeated
 * calls for one length return the same array with whatever contents it last held. In alternate
 * mode two pools are used in turn on successive calls, so two back-to-back requests for one length
 * get different arrays.
 */
package com.seltanex.util;

public class IntArrayCache
{
    final int[][] cache;
    final int[][] cache2;

    /**
     * When true, cache2 is allocated and get switches pools on every call.
     */
    final boolean alternate;

    int count = 0;
    int count2 = 0;

    final int capacity;

    /**
     * Pool for the next alternate-mode call: 0 means cache, 1 means cache2.
     */
    int which = 0;

    public IntArrayCache(int capacity)
    {
        this.capacity = capacity;
        cache = new int[capacity][];
        cache2 = null;
        alternate = false;
    }

    public IntArrayCache(int capacity, boolean alternate)
    {
        this.capacity = capacity;
        cache = new int[capacity][];
        cache2 = alternate ? new int[capacity][] : null;
        this.alternate = alternate;
    }

    public int[] get(int size)
    {
        if(alternate)
        {
            // Example: get(10) returns array A from cache, the next get(10) returns B from cache2,
            // and a third returns A again.
            if(which == 0)
            {
                which = 1;

                for(int i 	= 0; i < count; i++)
                {
                    if(cache[i].length == size)
                    {
                        return cache[i];
                    }
                }

                if(count < capacity)
                {
                    return cache[count++] = new int[size];
                }
                else
                {
                    // The pool already holds capacity arrays, so this one is not stored and will
                    // not be handed out again.
                    return new int[size];
                }
            }
            else
            {
                which = 0;

                for(int i 	= 0; i < count2; i++)
                {
                    if(cache2[i].length == size)
                    {
                        return cache2[i];
                    }
                }

                if(count2 < capacity)
                {
                    return cache2[count2++] = new int[size];
                }
                else
                {
                    return new int[size];
                }
            }
        }
        else
        {
            for(int i 	= 0; i < count; i++)
            {
                if(cache[i].length == size)
                {
                    return cache[i];
                }
            }

            if(count < capacity)
            {
                return cache[count++] = new int[size];
            }
            else
            {
                return new int[size];
            }
        }
    }
}
