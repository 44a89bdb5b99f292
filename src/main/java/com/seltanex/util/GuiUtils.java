/*
 * Caps a Swing component's maximum height at its current preferred height while keeping its
 * maximum width, so layouts that honour maximum size cannot stretch it taller.
 */
package com.seltanex.util;

import java.awt.Dimension;

import javax.swing.JComponent;

public class GuiUtils
{
    public static void limitMaximumHeightToPreferred(JComponent component)
    {
        Dimension size = component.getPreferredSize();
        Dimension max_size = component.getMaximumSize();
        max_size.height = size.height;
        component.setMaximumSize(max_size);
    }
}
