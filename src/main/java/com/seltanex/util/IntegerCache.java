/*
 * Returns one shared Integer per value in 0 through 65535, so repeated calls give the identical
 * object. The objects are stored in 256 lazily created rows of 256, indexed by the value's high
 * and low bytes; 65535 lands in row 255, slot 255. Other values get a new Integer on each call.
 */
package com.seltanex.util;

public class IntegerCache 
{
    static Integer[][] cache = new Integer[256][];
    
    public static Integer get(int i)
    {
        if (i >= 0 && i < 65536)
        {
            int prefix = (i >> 8)&255;
            int suffix = i&255;
            
            Integer[] array;
            if (cache[prefix] != null)
                array = cache[prefix];
            else
                array = cache[prefix] = new Integer[256];
            
            if (array[suffix] != null)
            {
                return array[suffix];
            }
            else
            {
                return array[suffix] = new Integer(i);
            }
        }
        else
        {
            return new Integer(i);
        }
    }
}
