/*
 * Callback through which a host is asked to repaint everything or one rectangle.
 */
package com.seltanex.gui;

public interface RepaintListener
{
 public void repaintRequested();
 public void repaintRequested(int x, int y, int width, int height);
}
