/*
 * Callback that receives a LineEffects object through handleLineEffects.
 */
package com.seltanex.util;

import com.seltanex.formats.LineEffects;

public interface LineEffectsRequester
{
    public void handleLineEffects(LineEffects lineEffects);
}
