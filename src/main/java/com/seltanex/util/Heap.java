/*
 * Binary min-heap ordered by each HeapElement's long sortValue, with the smallest element at index
 * 0. Every swap writes the new slot into the element's heapIndex, which lets remove find an
 * arbitrary element directly. Callers that change an element's sortValue can restore order by
 * calling percolate with its heapIndex. Slot 0 sits above a 1-based tree in which slot k has
 * children 2k and 2k+1, so slot 0's only real child is slot 1.
 */
package com.seltanex.util;

public class Heap <T extends HeapElement> 
{
    /**
     * Backing store; slots at heapSize and beyond hold null once they are vacated.
     */
    HeapElement[] array;
    int arraySize;
    int heapSize;
    
    
    public Heap()
    {
        heapSize = 0;
        arraySize = 16;
        array = new HeapElement[16];
    }
    
    private void swap(int i, int j)
    {
        HeapElement iElement = array[i];
        HeapElement jElement = array[j];
        
        iElement.heapIndex = j;
        jElement.heapIndex = i;
        
        array[i] = jElement;
        array[j] = iElement;
    }
    
    public void percolate(int index)
    {
        while (true)
        {
            // The parent of 1 is 0, and the parent of 0 is 0 itself, which never compares smaller,
            // so the upward pass stops at the root.
            int parentIndex = index / 2;
            if (array[index].sortValue < array[parentIndex].sortValue)
            {
                swap(index, parentIndex);
                index = parentIndex;
            }
            else
            {
                break;
            }
        }
        
        // Sinks the element while it is larger than a child; for any one call, only one of the two
        // passes can move it.
        while (true)
        {
            // For index 0 the left index is 0 itself, which is never smaller than itself, so only
            // slot 1 is really checked.
            int leftIndex = index * 2;
            int rightIndex = index * 2 + 1;
            
            int minIndex = index;
            if (leftIndex < heapSize && array[leftIndex].sortValue < array[minIndex].sortValue)
            {
                minIndex = leftIndex;
            }
            if (rightIndex < heapSize && array[rightIndex].sortValue < array[minIndex].sortValue)
            {
                minIndex = rightIndex;
            }
            if (minIndex == index)
            {
                break;
            }
            
            swap(index, minIndex);
            index = minIndex;
        }
    }
    
    public void insert(T newElement)
    {
        heapSize++;
        
        // Growth happens one insert early: the 16th element doubles 16 slots to 32, so the array
        // always keeps a spare slot.
        if (heapSize == arraySize)
        {
            HeapElement[] newArray = new HeapElement[arraySize*2];
            for (int i = 0; i < arraySize; i++)
            {
                newArray[i] = array[i];
            }
            array = newArray;
            arraySize = arraySize * 2;
        }
        
        newElement.heapIndex = heapSize-1;
        array[heapSize-1] = newElement;
        percolate(heapSize-1);
    }
    
    private HeapElement removeElement(int index)
    {
        // An out-of-range index, including any index on an empty heap, returns null, so popMinimum
        // on an empty heap yields null.
        if (index >= heapSize)
            return null;
        heapSize--;
        HeapElement removed = array[index];
        // The last element fills the hole and is moved up or down into place; removing the last
        // slot needs no reordering.
        if (index != heapSize)
        {
            swap(index, heapSize);
            percolate(index); 
        }
        // -1 marks the element as outside the heap, so a second remove of it is ignored.
        removed.heapIndex = -1;
        array[heapSize] = null;
        return removed;
    }
    
    public void remove(T element)
    {
        if (element.heapIndex != -1)
            removeElement(element.heapIndex);
    }
    
    @SuppressWarnings("unchecked")
    public T popMinimum()
    {
        return (T)removeElement(0);
    }
    
    @SuppressWarnings("unchecked")
    public T getMinimum()
    {
        // An empty heap gives null, because emptied slots are cleared.
        return (T)array[0];
    }
    
    public int size()
    {
        return heapSize;
    }
    
    private void _debug()
    {
        System.out.println("Heap Dump:");
        
        for (int i = 0; i < heapSize; i++)
        {
            System.out.println(array[i].sortValue);
        }
        
        System.out.println("End Heap Dump");
        
    }
    
    public void debug()
    {
        System.out.println("Heap Dump:");
        
        for (int i = 0; i < heapSize; i++)
        {
            System.out.println("    " + array[i]);
        }
        
        System.out.println("End Heap Dump");
    }
    
    /**
     * Demo: inserts values 0 to 9, removes 3, 7 and 9, dumps the heap, then pops 0, 1, 2, 4, 5, 6
     * and 8 in ascending order.
     */
    public static void main(String[] args)
    {
        Heap h = new Heap();
        
        HeapElement[] elements = new HeapElement[10];
        
        for (int i = 0; i < 10; i++)
        {
            HeapElement element = new HeapElement();
            element.sortValue = i;
            elements[i] = element;
            h.insert(element);
        }
        
        h.remove(elements[3]);
        h.remove(elements[7]);
        h.remove(elements[9]);
        
        h.debug();
        System.out.println("---");
        
        while (h.size() != 0)
        {
            System.out.println(h.popMinimum().sortValue);
        }
    }
}
