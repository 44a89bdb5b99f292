package com.seltanex.util;

/** Receives the annotations edited by MediaFetcher.getSpecialEffects. */
public interface AnnotationRequester
{
}
