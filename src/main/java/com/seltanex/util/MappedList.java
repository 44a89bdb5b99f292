/*
 * Maps each key to an ArrayList of distinct values. It also keeps every registered non-empty list
 * packed at the front of the lists array, in order of first put. ValuesIterator walks that array
 * to visit all values across keys without touching the map, and size sums the same lists. put
 * registers a key's list and skips values already present by equals. remove takes a value out and,
 * once a list empties, drops the key and shifts later lists down to keep the array packed.
 */
package com.seltanex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stores a list of values associated with each key.
 * 
 *
 */
public class MappedList<K,V> 
{
    HashMap<K,ArrayList<V>> map;
    /**
     * Non-null entries always form a prefix; the iterator stops at the first null slot.
     */
    ArrayList<V>[] lists;
    
    public MappedList()
    {
        map = new HashMap<K,ArrayList<V>>();
        lists = new ArrayList[8]; 
    }

    public MappedList(int i)
    {
        map = new HashMap<K,ArrayList<V>>(i);
        // lists starts with i slots and grows only by doubling, so i must be at least 1.
        lists = new ArrayList[i];
    }

    public MappedList(int i, float f)
    {
        map = new HashMap<K,ArrayList<V>>(i,f);
        lists = new ArrayList[i];
    }

    
    public void put(K key, V value)
    {
        ArrayList<V> ourList = map.get(key);
        
        // A list created by iterator or getArrayList is in the map but not yet in lists, so it is
        // registered here.
        if(ourList == null || isListed(ourList) == false)
        {
            if(ourList == null)
            {
                ourList = new ArrayList<V>();
                map.put(key, ourList);
            }
            
            boolean needToGrow = true;
            for(int i = 0; i < lists.length; i++)
            {
                if(lists[i] == null)
                {
                    needToGrow = false;
                    break;
                }
            }
            
            // All slots are taken: with 8 lists registered, the 9th key doubles the array to 16
            // and lands in slot 8.
            if(needToGrow)
            {
                ArrayList<V>[] newL2 = new ArrayList[lists.length*2];
                System.arraycopy(lists, 0, newL2, 0, lists.length);
                lists = newL2;
            }
            
            for(int i = 0; i < lists.length; i++)
            {
                if(lists[i] == null)
                {
                    lists[i] = ourList;
                    break;
                }
            }
        }
        else
        {
            ourList = map.get(key);
        }
        
        // Duplicates are detected by equals, so a put of an existing value changes nothing.
        if(ourList.contains(value) == false)
        {
            ourList.add(value);
        }
    }
    
    /**
     * Compares by identity, since two different keys may hold equal lists.
     */
    private boolean isListed(ArrayList<V> list)
    {
        for(int i = 0; i < lists.length; i++)
        {
            if(lists[i] == list)
            {
                return true;
            }
        }
        
        return false;
    }
    
    public Iterator<K> keyIterator()
    {
    	return map.keySet().iterator();
    }
    
    /**
     * Asking for an unknown key creates an empty mapped list whose list is not in lists until put
     * adds a value under the key, so the value iterators do not see it before then.
     */
    public Iterator<V> iterator(K key)
    {
        ArrayList<V> ourList;
        
        if(map.containsKey(key) == false)
        {
            ourList = new ArrayList<V>();
            map.put(key, ourList);
        }
        else
        {
            ourList = map.get(key);
        }
        
        return ourList.iterator();
    }
    
    /**
     * Values added directly to the returned list for a new key stay invisible to the values
     * iterators and to size until put is called for that key, because only put registers the list.
     */
    public ArrayList<V> getArrayList(K key)
    {
        ArrayList<V> ourList;
        
        if(map.containsKey(key) == false)
        {
            ourList = new ArrayList<V>();
            map.put(key, ourList);
        }
        else
        {
            ourList = map.get(key);
        }
        
        return ourList;
    }
    
    /**
     * This Iterator gets reused, so don't save a permanent reference to it. Methods
     * that return an Iterator that you save a reference to should use valuesIterator() instead.
     */
    public Iterator<V> reusableValuesIterator()
    {
        reusableIterator.reset();
        return reusableIterator;
    }
    
    private final ValuesIterator reusableIterator = new ValuesIterator();

    public Iterator<V> valuesIterator()
    {
        return new ValuesIterator();
    }
    
    class ValuesIterator implements Iterator<V>
    {
        /**
         * i is the slot in lists, j the next position in that list, and count that list's size
         * when the iterator reached it.
         */
        int i, j, count;

        public ValuesIterator()
        {
            reset();
        }
                
        public void reset()
        {
            i 		= 0;
            j 		= 0;
            count   = 0;
            
            if(lists != null && lists[0] != null)
            {
                count = lists[0].size();
            }
        }

        @Override
        public boolean hasNext()
        {
            // Moving to the next slot assumes its list is non-empty, which put and remove maintain
            // for registered lists.
            if(j < count)
            {
                return true;
            }
            else if(i < (lists.length - 1) && lists[i + 1] != null)
            {
                return true;
            }

            return false;
        }

        @Override
        public V next()
        {
            if(j < count)
            {
                return lists[i].get(j++);
            }
            else
            {
                i++;
                j 		= 0;
                // count is captured on arrival, so values appended to this list later are not
                // seen.
                count   = lists[i].size();

                return lists[i].get(j++);
            }
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
    
    public void remove(K key, V value)
    {
        ArrayList<V> ourList;
        
        // An unknown key gets an empty list that is then found empty, removed from the map and not
        // found in lists, so the call changes nothing.
        if(map.containsKey(key) == false)
        {
            ourList = new ArrayList<V>();
            map.put(key, ourList);
        }
        else
        {
            ourList = map.get(key);
        }
        
        ourList.remove(value);
        
        if(ourList.size() == 0)
        {
            map.remove(key);
            
            int index = -1;
            
            for(int i = 0; i < lists.length; i++)
            {
                if(lists[i] == ourList)
                {
                    index = i;
                    break;
                }
            }
            
            if(index == -1)
            {
                return;
            }
            
            // Shifts later lists down one slot: [A, B, C, null] with B emptied becomes [A, C,
            // null, null].
            for(int i = index; i < (lists.length - 1); i++)
            {
                lists[i] = lists[i + 1];
            }
            
            lists[lists.length - 1] = null;            
        }
    }
    
    public int size()
    {
        int size = 0;
        
        // Counts only the lists registered in lists.
        for(int i = 0; i < lists.length; i++)
        {
            if(lists[i] != null)
            {
                size += lists[i].size();
            }
        }
        
        return size;
    }
}
