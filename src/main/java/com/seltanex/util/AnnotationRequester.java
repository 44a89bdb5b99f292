package com.seltanex.util;

import com.seltanex.formats.Annotation;

/** Receives the annotations edited by MediaFetcher.getSpecialEffects. */
public interface AnnotationRequester
{
	/** The message's and the page's annotations as the user left them. */
	public void handleAnnotations(Annotation[] messageAnnotations, Annotation[] pageAnnotations);
}
