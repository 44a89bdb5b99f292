/*
 * Accepts a Runnable tagged with a key of type T through submit.
 */
package com.seltanex.util;

public interface KeyedWorkQueue<T>
{
    void submit(T key, Runnable runnable);
}
