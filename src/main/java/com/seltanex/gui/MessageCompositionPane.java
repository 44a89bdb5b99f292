/*
 * Keeps one SequenceItem per page in items, with selected marking the page that the font box and
 * the page buttons act on. refresh rebuilds the page rows from items after each add, remove or
 * load. Each row's spinner and transition box write straight back into its item. setSequence turns
 * stages into items, and save turns items back into a SequenceBuffer in the same order. Library
 * pages hold a renderer thread that clear or Remove gives back to the pool.
 */
package com.seltanex.gui;

import com.seltanex.controlcenter.DataSourcesListModel;
import com.seltanex.controlcenter.SequenceItem;
import com.seltanex.controlcenter.SequenceItemSequence;
import com.seltanex.controlcenter.SequenceItemText;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SequenceStage;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.ComboBoxDataString;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.ObjectNotifiable;
import com.seltanex.util.SequenceRendererThreadPool;
import com.seltanex.util.SequenceRequester;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The message composer: a title and a list of pages, each typed on a board of the unit's size or
 * taken from a library, with its display time and the transition into it. Save hands the
 * sequence to the requester, Cancel hands it null.
 */
public class MessageCompositionPane implements ActionListener
{
	/**
	 * A stage's transition code is the index into this array.
	 */
	private static final String[] TRANSITIONS = {"No transition", "Short blank transition", "Pixelated (morphing) transition",
		"Right-moving shudder transition", "Left-moving shudder transition", "Top-to-bottom wipe transition", "Bottom-to-top wipe transition",
		"Inside-to-outside rectangular wipe transition", "Outside-to-inside rectangular wipe transition", "Left -> Right wipe transition",
		"Right -> Left wipe transition", "Top -> Bottom slide transition", "Bottom -> Top slide transition",
		"Left -> Right slide transition", "Right -> Left slide transition"};

	/**
	 * The font of the selected page: "Automatic" or one of the font manager's fonts.
	 */
	public final JComboBox<Object> fontInput = new JComboBox<>();

	private final int boardWidth, boardHeight;
	private final DataSourcesListModel dataSources;
	private final DisplayFontManager fontManager;
	private final MediaFetcher mediaFetcher;
	private final ObjectNotifiable selectionListener;
	private final SequenceRequester requester;
	private final OperatingEnvironment env;

	private final JPanel mainPane = new JPanel(new BorderLayout());
	private final JPanel pages = new JPanel();
	private final JTextField titleInput = new JTextField(20);
	private final JButton addPageButton, libraryButton, removeButton, lineEffectsButton, dataButton, saveButton, cancelButton;
	/**
	 * Pages in display order; refresh numbers the rows and save writes the stages in this order.
	 */
	private final ArrayList<SequenceItem> items = new ArrayList<>();
	private SequenceItem selected;
	/**
	 * Checked only to enable Add Page; library pages and pages loaded by setSequence are not
	 * limited by it.
	 */
	private int maximumPages = Integer.MAX_VALUE;

	public MessageCompositionPane(int boardWidth, int boardHeight, DataSourcesListModel dataSources, DisplayFontManager fontManager, MediaFetcher mediaFetcher, ObjectNotifiable selectionListener, SequenceRequester requester, OperatingEnvironment env)
	{
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		this.dataSources = dataSources;
		this.fontManager = fontManager;
		this.mediaFetcher = mediaFetcher;
		this.selectionListener = selectionListener;
		this.requester = requester;
		this.env = env;

		JPanel top = new JPanel();
		top.add(new JLabel(TR.get("Title:")));
		top.add(titleInput);
		top.add(new JLabel(TR.get("Font:")));
		top.add(fontInput);
		// Index 0 is Automatic; select relies on this to show a board without a font.
		fontInput.addItem(TR.get("Automatic"));
		for(DisplayFont f : fontManager.getFonts())
			fontInput.addItem(f);
		fontInput.addActionListener(this);
		mainPane.add(top, BorderLayout.NORTH);

		pages.setLayout(new BoxLayout(pages, BoxLayout.PAGE_AXIS));
		mainPane.add(new JScrollPane(pages), BorderLayout.CENTER);

		JPanel bar = new JPanel();
		bar.setLayout(new BoxLayout(bar, BoxLayout.LINE_AXIS));
		addPageButton = button(bar, TR.get("Add Page"));
		libraryButton = button(bar, TR.get("Add Library Message"));
		removeButton = button(bar, TR.get("Remove Page"));
		lineEffectsButton = button(bar, TR.get("Line Effects..."));
		dataButton = button(bar, TR.get("Insert Data..."));
		bar.add(Box.createHorizontalGlue());
		cancelButton = button(bar, TR.get("Cancel"));
		saveButton = button(bar, TR.get("Save"));
		mainPane.add(bar, BorderLayout.SOUTH);
		// These dialogs all go through the media fetcher, so without one their buttons stay
		// disabled.
		libraryButton.setEnabled(mediaFetcher != null);
		lineEffectsButton.setEnabled(mediaFetcher != null);
		dataButton.setEnabled(mediaFetcher != null && dataSources != null);

		// A new composer starts with one empty text page to type on.
		addTextPage("");
	}

	private JButton button(JPanel bar, String label)
	{
		JButton b = new JButton(label);
		b.addActionListener(this);
		bar.add(b);
		return b;
	}

	public JComponent getGuiComponent()
	{
		return mainPane;
	}

	public void setMaximumPages(int pages)
	{
		maximumPages = pages;
		addPageButton.setEnabled(items.size() < maximumPages);
	}

	/**
	 * Shows the sequence's pages for editing: text pages as text, other pages as they are.
	 */
	public void setSequence(Sequence seq)
	{
		clear();
		if(seq == null)
		{
			// With no sequence, the title field keeps whatever it held before.
			addTextPage("");
			return;
		}
		titleInput.setText(seq.getTitle());
		for(SequenceStage stage : seq.getStages())
		{
			Sequence target = stage.getTarget();
			Object data = target instanceof Message ? ((Message) target).getData() : null;
			// Only plain or SFM text messages become editable boards; any other target is kept
			// whole as a preview page.
			if(data instanceof StaticString || data instanceof SfmString)
			{
				SequenceItemText item = addTextPage(data.toString());
				if(data instanceof SfmString)
				{
					((BoardEditJPanel) item.panel).setSfmText(data.toString(), fontManager);
					item.changedFont();
				}
				item.displayTime = stage.getDisplayTime();
			}
			else
				addItem(new SequenceItemSequence(mediaFetcher, new BufferJPanel(boardWidth, boardHeight), fontManager, target, stage.getDisplayTime(), null, Annotation.NULL_ARRAY, env));
			// addItem selects each new item, so selected is the page just made for this stage.
			selected.transition = transition(stage.transitionEffect);
		}
		if(items.isEmpty())
			addTextPage("");
		refresh();
	}

	/**
	 * Gives back the previews of library pages.
	 */
	public void dispose()
	{
		clear();
	}

	private void clear()
	{
		for(SequenceItem i : items)
			if(i instanceof SequenceItemSequence)
				SequenceRendererThreadPool.returnThread(i);
		items.clear();
		selected = null;
	}

	private static ComboBoxDataString transition(int choice)
	{
		// Example: code 20 gets the No transition label but keeps 20 as its choice.
		return new ComboBoxDataString(TR.get(TRANSITIONS[choice < TRANSITIONS.length ? choice : 0]), choice);
	}

	private SequenceItemText addTextPage(String text)
	{
		BoardEditJPanel board = new BoardEditJPanel(boardWidth, boardHeight, fontManager);
		board.setText(text);
		// New text pages last 3000 ms with no transition.
		SequenceItemText item = new SequenceItemText(mediaFetcher, 3000, transition(0), Annotation.NULL_ARRAY, board, fontManager, text);
		addItem(item);
		return item;
	}

	private void addItem(SequenceItem item)
	{
		items.add(item);
		item.panel.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent ev)
			{
				// Clicking a board selects its page; a double click opens the item's own editor
				// over the composer.
				select(item);
				if(ev.getClickCount() == 2)
					item.edit(mainPane);
			}
		});
		item.panel.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent ev)
			{
				select(item);
			}
		});
		select(item);
		refresh();
	}

	private void select(SequenceItem item)
	{
		selected = item;
		item.selectItem();
		// selected is set first, so the event fired by changing the font box finds a board whose
		// font already matches and changes nothing.
		if(item.panel instanceof BoardEditJPanel)
		{
			DisplayFont f = ((BoardEditJPanel) item.panel).getDisplayFont();
			if(f == null)
				fontInput.setSelectedIndex(0);
			else
				fontInput.setSelectedItem(f);
		}
		if(selectionListener != null)
			selectionListener.notify(item);
		pages.repaint();
	}

	/**
	 * Lays the pages out again: per page its board, display time and transition.
	 */
	private void refresh()
	{
		// Rows are rebuilt from scratch, so the listeners below are bound to the current items.
		pages.removeAll();
		for(SequenceItem item : items)
		{
			JPanel row = new JPanel();
			// removeAll emptied the panel, so the row count plus one is this page's number.
			row.setBorder(BorderFactory.createTitledBorder(TR.get("Page") + " " + (pages.getComponentCount() + 1)));
			row.add(item.panel);
			row.add(new JLabel(TR.get("Seconds:")));
			// The spinner shows seconds and the item keeps milliseconds: 2.5 s becomes 2500 ms.
			JSpinner time = new JSpinner(new SpinnerNumberModel(item.displayTime / 1000.0, 0.1, 3600.0, 0.5));
			time.addChangeListener(ev -> item.displayTime = (int) Math.round(1000 * ((Number) time.getValue()).doubleValue()));
			row.add(time);
			JComboBox<ComboBoxDataString> effect = new JComboBox<>();
			for(int i = 0; i < TRANSITIONS.length; i++)
				effect.addItem(transition(i));
			effect.setSelectedIndex(item.transition == null ? 0 : item.transition.choice);
			effect.addActionListener(ev -> item.transition = (ComboBoxDataString) effect.getSelectedItem());
			row.add(effect);
			pages.add(row);
		}
		addPageButton.setEnabled(items.size() < maximumPages);
		pages.revalidate();
		pages.repaint();
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();
		// Font, Line Effects and Insert Data work only on typed pages; for a library page board is
		// null and they do nothing.
		BoardEditJPanel board = selected != null && selected.panel instanceof BoardEditJPanel ? (BoardEditJPanel) selected.panel : null;
		if(source == fontInput && board != null)
		{
			Object f = fontInput.getSelectedItem();
			// Automatic chosen for a board without a font is ignored. Any real change sets the
			// font (null for Automatic) and lets the item react.
			if(f != board.getDisplayFont() && (f instanceof DisplayFont || board.getDisplayFont() != null))
			{
				board.setDisplayFont(f instanceof DisplayFont ? (DisplayFont) f : null);
				selected.changedFont();
			}
		}
		else if(source == addPageButton)
			addTextPage("");
		else if(source == libraryButton)
			mediaFetcher.getLibrarySequence(TR.get("Choose a message"), s -> {
				// A cancelled choice gives null; a chosen message keeps its own display time.
				if(s != null)
					addItem(new SequenceItemSequence(mediaFetcher, new BufferJPanel(boardWidth, boardHeight), fontManager, s, s.getDisplayTime(), transition(0), Annotation.NULL_ARRAY, env));
				return true;
			});
		else if(source == removeButton && selected != null && items.size() > 1)
		{
			// The last page is never removed; afterwards the first page is selected.
			if(selected instanceof SequenceItemSequence)
				SequenceRendererThreadPool.returnThread(selected);
			items.remove(selected);
			select(items.get(0));
			refresh();
		}
		else if(source == lineEffectsButton && board != null)
		{
			// Line effects need fixed lines, which only a chosen font gives.
			if(board.getDisplayFont() == null)
				JOptionPane.showMessageDialog(mainPane, TR.get("Choose a font for the page to give its lines effects."));
			else
			{
				// Captured now, so the effects reach the page selected when the dialog opened,
				// even if the selection changes meanwhile.
				SequenceItem item = selected;
				mediaFetcher.getLineEffects(item.lineEffects, le -> {
					if(le != null)
						item.lineEffects = le;
				});
			}
		}
		else if(source == dataButton && board != null)
			mediaFetcher.getDynamicString(TR.get("Insert Data"), t -> {
				// Characters go in one by one at the caret, each moving it on; once the board
				// holds 1024 characters the rest are dropped.
				if(t != null)
					for(char c : t.toCharArray())
						board.insertChar(c);
			}, null);
		else if(source == cancelButton)
		{
			// Library previews are released before the requester is told.
			dispose();
			requester.handleRequestedSequence(null);
		}
		else if(source == saveButton)
			save();
	}

	private void save()
	{
		String title = titleInput.getText().trim();
		// A blank or whitespace-only title stops saving.
		if(title.isEmpty())
		{
			JOptionPane.showMessageDialog(mainPane, TR.get("Please give the message a title."));
			return;
		}
		for(SequenceItem item : items)
		{
			// Only automatic-layout pages are checked, using the text as shown with data tags
			// replaced. The first page that does not fit is selected and saving stops.
			if(item instanceof SequenceItemText && ((BoardEditJPanel) item.panel).getDisplayFont() == null && !item.handleText(new DynamicString(((BoardEditJPanel) item.panel).getText()).getPrettyText()))
			{
				select(item);
				JOptionPane.showMessageDialog(mainPane, TR.get("The text of the selected page does not fit on the sign."));
				return;
			}
		}
		SequenceBuffer seq = new SequenceBuffer(title);
		for(SequenceItem item : items)
			seq.addStage(item.toSequenceComponent(), item.displayTime, item.transition == null ? 0 : item.transition.choice);
		items.clear();
		requester.handleRequestedSequence(seq);
	}
}
