/*
 * Stand-in for the sign's LED display driver, which is the device's software, not this project's:
 * it plays the sequence its scheduler chooses, taken from the controller's librarian, and passes the
 * frames to a panel on screen (or any other BoardDisplayPanel).
 */
package com.seltanex.display;

import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;
import com.seltanex.render.BoardDisplayPanel;
import com.seltanex.render.DisplayFrame;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.util.SchedulerProcess;

import java.io.IOException;

public class DisplayDriver implements BoardDisplayPanel
{
	private static final String LOG_ID = "DISPLAY_DRIVER";

	private final BoardDisplayPanel panel;
	private final Scheduler scheduler = new Scheduler();
	private final LocalLibrarianProtocol librarian = new LocalLibrarianProtocol(null, true);
	private SequenceRenderer renderer;
	private volatile boolean signOff;
	/** The title shown now; "" while the board is blank. */
	private String shown;

	public DisplayDriver(BoardDisplayPanel panel)
	{
		this.panel = panel;
	}

	/**
	 * Plays the scheduler's choice from the controller's library; the choice is checked every
	 * second on the controller's process scheduler. The library holds the blank sequence, which
	 * is the scheduler's default sequence until another is chosen and plays from the start.
	 */
	void start(DisplayController controller) throws IOException
	{
		renderer = new SequenceRenderer(this, controller.fontManager, getDrawTime(), controller.sources, controller.specialEffects, true);
		renderer.start();
		librarian.addListener(new LibrarianPacketHandler()
		{
			@Override
			public void itemInsertionPacket(LibrarianItemInsertionPacket p)
			{
				renderer.setSequence(p.getItem(), scheduler);
				renderer.setRender(true);
			}

			@Override
			public void errorPacket(LibrarianErrorPacket p)
			{
				Log.warn(LOG_ID, p.getError());
				blank();
			}
		});
		controller.librarianServer.addLocalClient(librarian);
		librarian.sendItem(new BlankSequence(boardWidth(), boardHeight()));
		scheduler.setDefaultSequence("_blank");
		update();
		DisplayController.processScheduler.addProcess(new SchedulerProcess(1000, 0, true, this::update, "Display driver"));
	}

	private synchronized void update()
	{
		scheduler.calculateScheduledSequence();
		String title = signOff ? "" : scheduler.getScheduledSequence();
		if (title.equals(shown))
			return;
		shown = title;
		try
		{
			if (title.isEmpty())
				blank();
			else
				librarian.requestItem(title);
		}
		catch (IOException ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	/** Shows the scheduler's choice again, even under the same title (the item may have changed). */
	synchronized void reload()
	{
		shown = null;
		update();
	}

	/** With nothing to play, the scheduler may choose again at once. */
	private void blank()
	{
		renderer.setRender(false, true);
		panel.draw(new DisplayFrame(boardWidth(), boardHeight()), 0);
		scheduler.firstCycleCompleted();
	}

	/** The batteries can no longer power the LEDs; the stand-in's battery does not run down. */
	public static boolean getVoltageEmergency()
	{
		return false;
	}

	public Scheduler getScheduler()
	{
		return scheduler;
	}

	public boolean getSignOff()
	{
		return signOff;
	}

	void setSignOff(boolean off)
	{
		signOff = off;
		reload();
	}

	/** The sequence playing or last played. */
	public Sequence getMessage()
	{
		return renderer.getSequence();
	}

	/** The stand-in drives a message board. */
	public boolean looksLikeRadarSpeedTrailer()
	{
		return false;
	}

	public int boardWidth() { return panel.boardWidth(); }
	public int boardHeight() { return panel.boardHeight(); }
	public int getDrawTime() { return panel.getDrawTime(); }

	public void draw(DisplayFrame frame, int pixelDensity)
	{
		panel.draw(frame, pixelDensity);
	}

	/** The sign re-checks its link to the LED modules in idle time; a panel has no such link. */
	public void commParanoia(long millis)
	{
	}
}
