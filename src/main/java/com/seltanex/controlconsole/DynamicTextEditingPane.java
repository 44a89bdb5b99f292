/*
 * Embeds a DynamicTextEditor in a control-console pane, built once with the shared data sources
 * list model, board size, font manager and button margins. setText loads text into the editor, and
 * showPane centers the pane with null as setCenter's second argument. Hiding and disposing leave
 * the editor untouched, so its contents persist between showings.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.DynamicTextEditor;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class DynamicTextEditingPane extends JPanel
  implements ControlPane, ActionListener
{
  private MediaFetcher mediaFetcher;
  
  DynamicTextEditor editor;
  
  JButton okButton, cancelButton;
  
  public DynamicTextEditingPane(MediaFetcher m, TextRequester reqr)
  {
    this.mediaFetcher = m;
    this.setOpaque(true);
    
    JPanel panel = this;
    
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    // The TextRequester goes straight to the editor; this pane itself stores only the media
    // fetcher.
    editor = new DynamicTextEditor(mediaFetcher, reqr, ControlConsole.dataSourcesListModel, ControlConsole.boardWidth, ControlConsole.boardHeight, ControlConsole.fontManager, null, ControlConsole.buttonMargins);

    panel.add(editor.getGuiComponent());
  }
  
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
	}
	
	public void setText(String txt)
	{
		editor.setText(txt);
	}
	
	@Override
	public void showPane(boolean forward)
	{
		ControlConsole.setCenter(this, null);
	}

	@Override
	public void hidePane()
	{
	}

	@Override
	public JComponent getJComponent()
	{
		return this;
	}
	
	@Override
	public boolean switchTextLanguage()
	{
		return false;
	}

	@Override
	public void dispose()
	{
	}

}
