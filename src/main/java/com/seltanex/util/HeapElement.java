/*
 * Heap entry: sortValue orders it, smallest first; heapIndex is its current heap slot, or -1 when
 * it is outside any heap.
 */
package com.seltanex.util;

public class HeapElement {
    long sortValue = 0;
    int heapIndex =  -1;
}
