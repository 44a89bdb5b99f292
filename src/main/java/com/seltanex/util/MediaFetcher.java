/*
 * Declares the callbacks a user interface supplies for picking and editing items such as
 * sequences, effects, text, images, schedules and data sources, and for showing text, choices and
 * progress. Most get and choose methods take a requester object as a parameter, and the requester
 * types shown here each expose one handle method that takes the resulting item. Progress display
 * is split into three calls: initialize, which returns an int id, then update, then clear, either
 * by that id or without one.
 */
package com.seltanex.util;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.DataSource;
import com.seltanex.formats.Image;
import com.seltanex.formats.LineEffects;
import com.seltanex.formats.Sequence;
import com.seltanex.scheduler.Schedule;

import java.util.Calendar;
import java.util.Set;

import javax.swing.JComponent;

public interface MediaFetcher
{
	/**
	 * These are values for the flags argument of manageSchedules and getSchedule.
	 */
	static final int SCHEDULE_INTERFACE_BOTH = 0;
	static final int SCHEDULE_INTERFACE_DATE = 1;
	static final int SCHEDULE_INTERFACE_EVENT = 2;
	
	public void getNewSequence(String start, SequenceRequester requester);
	public void getSequence(String start, SequenceRequester requester, Sequence originalSequence);
	public void getSpecialEffects(Annotation[] startList,  Annotation[] endList, LineEffects effects, AnnotationRequester requester, LineEffectsRequester lineEffectRequester );
	public void getLineEffects(LineEffects original, LineEffectsRequester requester);
	public void getLibrarySequence(String start, SequenceRequester requester);
	public void getString(String start, TextRequester requester, String original);
	public void getMultiString(String original, TextRequester requester);
	public void getString(JComponent parent, String start, TextRequester requester, String original);
	public void getScrollingText(ScrollingTextRequester requester, String prefix, String current, String suffix, int lineCount);
	public void manageSchedules(int flags, Set<Schedule> schedules, Calendar startDate);
	public void getSchedule(int flags, Schedule schedule, Calendar startDate, ScheduleRequester requester);
	public void getImage(String start, ImageRequester requester, Image orig);
	public void getDynamicString(String start, TextRequester requester, String orig);
	public void chooseDataSource(String start, DataSourceRequester requester, DataSource orig);
	public void getLongString(String original, TextRequester requester);
	public void getTextAreaBlock(String text);
	public void showText(String text);
	public void presentChoice(String choices, String currentChoice, String title, ChoiceRequester requester);
	public void showTemporaryText(String text);
	/**
	 * The int returned here is the displayId that clearProgress(int) takes.
	 */
	public int initializeProgressDisplay(String itemToShow, int windowSize);
	public void displayProgress(int percent);
	public void clearProgress(int displayId);
	public void clearProgress();
	public boolean useTooltips();
	public boolean framed();
	public void getPixelDisplaySizes(int maxX, int maxY, int[] modes, boolean lastMode);
	public void askToSetOverrideSchedule(String clock, boolean kind);
}
