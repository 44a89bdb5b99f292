/*
 * Callback that receives an Image through handleImage.
 */
package com.seltanex.util;

import com.seltanex.formats.Image;

public interface ImageRequester
{
    public void handleImage(Image image);
}
