/*
 * Memoizes decimal strings for 0 through 65535 in 256 lazily created rows of 256 slots. The row is
 * chosen by the high byte and the slot by the low byte, so 1000 maps to row 3, slot 232. Other
 * values are converted on every call. Row creation and slot filling happen under one lock, so each
 * cached value is built once and later calls return that same String.
 */
package com.seltanex.util;

public class IntToStringCache 
{
    static String[][] cache = new String[256][];
    
    static Object allocationLock = new Object();
    
    public static String get(int i)
    {
        if (i >= 0 && i < 65536)
        {
            int prefix = (i >> 8)&255;
            int suffix = i&255;
            
            synchronized(allocationLock)
            {
                String[] array;
                if (cache[prefix] != null)
                    array = cache[prefix];
                else
                    array = cache[prefix] = new String[256];
                
                if (array[suffix] != null)
                {
                    return array[suffix];
                }
                else
                {
                    return array[suffix] = Integer.toString(i);
                }
            }
        }
        else
        {
            return Integer.toString(i);
        }
    }
}
