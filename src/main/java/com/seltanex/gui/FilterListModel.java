package com.seltanex.gui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This list model allows you to attach a filter input textfield to it.
 * If the filter input textfield content changes, the list will be automatically filtered.
 */
public class FilterListModel<E> extends AbstractListModel<E>
{
	private static final long serialVersionUID = 1L;
	
	JTextField searchField;
	String filterInstructions;
	
	ArrayList<E> fullList = new ArrayList<>();
	ArrayList<E> filteredList = new ArrayList<>();
	boolean caseSensitiveSearch;
	
	protected volatile boolean haveFocus = false;
	
	
	/**
	 * Shows the instructions in gray as placeholder text until the field gains focus. The
	 * instructions string doubles as the "no filter" value.
	 */
	public FilterListModel(JTextField f, String instructions, boolean caseSensitive)
	{
		this.searchField = f;
		this.filterInstructions = instructions;
		this.caseSensitiveSearch = caseSensitive;
		
		searchField.setText(filterInstructions);
		searchField.setForeground(Color.gray);

	    searchField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent event) {
				// On leaving an empty field, the placeholder is put back. haveFocus lets the
				// document listener know whether the user is still typing.
				haveFocus = false;
				if("".equals(searchField.getText()))
				{
					searchField.setText(filterInstructions);
					searchField.setForeground(Color.gray);
				}
			}

			@Override
			public void focusGained(FocusEvent event)
			{
				haveFocus = true;
				// The placeholder is cleared only if it is still there, so typed text stays when
				// focus comes back.
				if(filterInstructions.equals(searchField.getText()))
					searchField.setText("");
				searchField.setForeground(Color.black);
			}
		});

		searchField.getDocument().addDocumentListener(new DocumentListener()
		{

			@Override
			public void removeUpdate(DocumentEvent event)
			{
				filter(getFilterText());
				
				//Put the instructions back if it's blank and the user didn't click somewhere else
				if(!haveFocus && "".equals(searchField.getText()))
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run()
						{
							searchField.setText(filterInstructions);
							searchField.setForeground(Color.gray);
						}
						
					});
			}
			
			@Override
			public void insertUpdate(DocumentEvent event)
			{
				filter(getFilterText());
			}
			
			@Override
			public void changedUpdate(DocumentEvent event)
			{
				filter(getFilterText());
				
				//Put the instructions back if it's blank and the user didn't click somewhere else
				if(!haveFocus && "".equals(searchField.getText()))
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run()
						{
							searchField.setText(filterInstructions);
							searchField.setForeground(Color.gray);
						}
						
					});
			}
		});
	}
	
	
	/**
	 * Rebuilds the visible list from fullList on every call. With case-insensitive search, filter
	 * is already lowercased and each element's text is lowercased too. An empty filter keeps every
	 * element.
	 */
	private void filter(String filter)
	{
		ArrayList<E> newList = new ArrayList<>();
		
		if(caseSensitiveSearch)
		{
			for(E e : fullList)
				if(e.toString().contains(filter))
					newList.add(e);
		}
		else
		{
			for(E e : fullList)
				if(e.toString().toLowerCase().contains(filter))
					newList.add(e);
		}

		int oldSize = filteredList.size();
		filteredList = newList;
		
		// Rows past the new end are reported removed, so views drop them from their size and
		// selection; the rest is reported changed, so views re-read every visible row.
		if(oldSize > filteredList.size())
			fireIntervalRemoved(this, filteredList.size(), oldSize - 1);
		fireContentsChanged(this, 0, filteredList.size() - 1);
	}
	
	
	private String getFilterText()
	{
		String text = searchField.getText();

		// The placeholder counts as an empty filter, so its text never filters the list.
		if(filterInstructions.equals(text)) // The search field has default text (the instructions)
		{
			return "";
		}
		else // The search field must have text that we care about
		{
			if(!caseSensitiveSearch)
				return text.toLowerCase();
			else
				return text;
		}
	}
	    
	
	public void add(int index, E element)
	{
		fullList.add(index, element);
		filter(getFilterText());
	}
	
	
	public void addElement(E element)
	{
		fullList.add(element);
		filter(getFilterText());
	}
		  
	
	/**
	 * Inserts after all entries that sort at or before it, ignoring case. An entry equal to its
	 * predecessor ignoring case is not added.
	 */
	public void addSorted(E element)
	{
		String title = element.toString();
		int index = 0;

		while(index < fullList.size() && title.compareToIgnoreCase( fullList.get(index).toString() ) >= 0)
			index++;

		if(index > 0)
		{
			if(title.compareToIgnoreCase(fullList.get(index-1).toString()) != 0)
			{
				fullList.add(index, element);
			}
		}
		else
			fullList.add(index, element);
		filter(getFilterText());
	}
	  

	@Override
	public E getElementAt(int index)
	{
		// Indexes into the filtered list, which is what views see. The size(), contains and
		// toArray methods below use the full list.
		return filteredList.get(index);
	}
	
	
	@Override
	public int getSize()
	{
		 return filteredList.size();
	}


	public Object[] toArray()
	{
		return fullList.toArray();
	}
	
	
	public void clear()
	{
		fullList.clear();
		filter(getFilterText());
	}


	public boolean contains(Object element)
	{
		return fullList.contains(element);
	}


	public void removeElement(E element)
	{
		fullList.remove(element);
		filter(getFilterText());
	}


	public int size()
	{
		return  fullList.size();
	}


}
