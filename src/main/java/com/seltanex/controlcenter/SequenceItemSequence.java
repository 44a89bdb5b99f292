/*
 * Wraps a library Sequence as one item of a sequence being built. The constructor checks a
 * renderer out of a shared pool and points it at that sequence. Editing either asks the media
 * fetcher for a fresh copy of the sequence, which EditHandler swaps in and hands to the renderer,
 * or shows a notice that editing is unsupported. Converting to a sequence component returns the
 * renderer to the pool, then returns the wrapped sequence.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;

import javax.swing.JComponent;

public class SequenceItemSequence extends SequenceItem
{
  private Sequence sequence;
  private SequenceRenderer renderer;
  
  public SequenceItemSequence(MediaFetcher msgFetcher, BoardDisplayPanel disp, DisplayFontManager font, Sequence sequence, int displayTime, ComboBoxDataString priorityComp, Annotation[] annotations, OperatingEnvironment env)
  {
    super(msgFetcher, displayTime, priorityComp, annotations, disp, font);
    this.sequence = sequence;
    // The pool may give back null, which the next check handles; the item then works without a
    // renderer, and every later use of the renderer checks for null first.
    renderer = SequenceRendererThreadPool.checkOutThread(this);
    
    if (renderer!=null)
    	{
    		renderer.setParameters(disp, font, 10, 0, env, new SpecialEffects());
        renderer.setSequence(sequence);
    	}
  }
  
  @Override
  public void selectItem()
  {
  }
  
  @Override
  public boolean handleText(String text)
  {
    // Free text does not apply to a wrapped sequence, so any text is ignored and reported as
    // handled.
    return true;
  }
  
  @Override
  public boolean edit(JComponent owningParent)
  {
    // A fresh copy is requested only when useTooltips() returns true; otherwise the user just sees
    // the notice and the sequence stays as it is.
    if(mediaFetcher.useTooltips())
    {
      mediaFetcher.getSequence(sequence.getTitle(), new EditHandler(), sequence);
    }
    else
    {
      mediaFetcher.showText(TR.get("Editing Library sequences while creating a new sequence in not supported in Control Console. Please edit it directly or use ControlCenter instead."));
    }
    return true;
  }
  
  
  class EditHandler implements SequenceRequester
  {
    public boolean handleRequestedSequence(Sequence ss)
    {
      // A null reply leaves the current sequence and renderer untouched but still counts as
      // handled.
      if(ss == null)
        return true;
      
      // This writes the enclosing item's field, so a later toSequenceComponent returns the edited
      // copy.
      sequence = ss;
      
      if(renderer != null)
        renderer.setSequence(sequence);
 
      return true;
    }
  }

  
  @Override
	public Sequence toSequenceComponent()
	{
    SequenceRendererThreadPool.returnThread(this);

		return sequence;
  }
}
