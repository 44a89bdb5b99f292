package com.seltanex.render;

import com.seltanex.display.DisplayDriver;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.Sequence;
import com.seltanex.info.DiskLog;
import com.seltanex.info.Log;
import com.seltanex.scheduler.Scheduler;
import com.seltanex.util.Utilities;

import java.util.HashSet;
import java.util.Iterator;

public class SequenceRenderer extends Thread {
	
	private static final String LOG_ID = "RENDER";

	private BoardDisplayPanel displayPanel;
	private DisplayDriver displayPanelDisplayDriver;

	private final Object renderLock = new Object();
	private final Object startSequenceLock = new Object();
	/**
	 * These flags are written from other threads and read by the run loop without locks, so they
	 * are volatile.
	 */
	private volatile boolean render = false, running = true, startSequence = false, currentlyDrawing = false;
	
	private volatile DisplayFontManager fontManager;
	private Sequence sequence;
	private final Object sequenceLock = new Object();
	private final Object waitObject = new Object();
	private volatile Scheduler repeatListener;

	public boolean recordForensicData = false;
	public volatile boolean errorDisplayingMessage = false;
	
	private int minDrawDelay;
	private long displayLatency;
	private int theoreticalFrameTransmissionTime;

	private OperatingEnvironment environment;

	private volatile DisplayBuffer displayBuffer;
	private SpecialEffects specialEffects;

	private boolean activateAnnotations = false;

	/**
	 * The increment is not atomic, so renderers created at the same moment could end up sharing an
	 * index.
	 */
	private static volatile int indexGenerator = 0;
	private final int rendererIndex;

	private DisplayFrame blankFrame; // Keep a blank frame here so that we
											// don't have to create one every
											// once in a while

	private final HashSet<Sequence> loggedMessageCompletions = new HashSet<>();
	
	private volatile boolean abortFirstCycle = false;
	
	private volatile boolean debug = false;

	public SequenceRenderer() {
		rendererIndex = indexGenerator++;
	}

	/**
	 * Prepares the sequence renderer for use. NOTE: timer values are in
	 * milliseconds
	 * 
	 * @param m the panel that will get the rendered images
	 */

	public void setParameters(
			BoardDisplayPanel m,
			DisplayFontManager fontManager,
			int latency,
			int minDelay,
			OperatingEnvironment env,
			SpecialEffects fx) {

		this.displayPanel = m;
		if (displayPanel instanceof DisplayDriver) {
			displayPanelDisplayDriver = (DisplayDriver) displayPanel;
		} else {
			displayPanelDisplayDriver = null;
		}

		this.fontManager = fontManager;
		this.theoreticalFrameTransmissionTime = latency;
		this.minDrawDelay = minDelay;
		// The 10 ms added to the latency passed to effects is replaced by measured draw times once
		// drawing starts.
		displayLatency = Math.max(minDelay, latency) + 10;

		this.environment = env;

		displayBuffer = new DisplayBuffer(new NullDisplayPanel(displayPanel.boardWidth(), displayPanel.boardHeight()), fontManager);

		blankFrame = new DisplayFrame(displayPanel.boardWidth(), displayPanel.boardHeight());
		blankFrame.blank();

		specialEffects = fx;

		// This releases any sequence that was set before the parameters changed.
		if (sequence != null) {
			sequence.dispose();
		}
	}

	public SequenceRenderer(
			BoardDisplayPanel m,
			DisplayFontManager fontManager,
			int latency,
			OperatingEnvironment env,
			SpecialEffects fx,
			boolean activateAnnotations) {
		this.displayPanel = m;
		if (displayPanel instanceof DisplayDriver) {
			displayPanelDisplayDriver = (DisplayDriver) displayPanel;
		} else {
			displayPanelDisplayDriver = null;
		}

		this.fontManager = fontManager;
		minDrawDelay = 0;
		this.displayLatency = latency + 10;
		this.theoreticalFrameTransmissionTime = latency;

		displayBuffer = new DisplayBuffer(new NullDisplayPanel(displayPanel.boardWidth(), displayPanel.boardHeight(), displayPanel.getDrawTime()), fontManager);

		blankFrame = new DisplayFrame(displayPanel.boardWidth(), displayPanel.boardHeight());
		blankFrame.blank();

		this.environment = env;
		this.specialEffects = fx;

		this.activateAnnotations = activateAnnotations;

		rendererIndex = indexGenerator++;
	}

	@Override
	public void run() {
		boolean renderThrewException = false;
		// It starts at -1 because the first iterator fetch increments it to 0. A value of 1
		// therefore means one full cycle has completed.
		int timesWeveCompletedTheMessage = -1;
		long loopLatency = 8;

		Sequence lastMessage = null;

		while (running) {
			synchronized (startSequenceLock) {
				// The thread sleeps here until setStartSequence(true) or finish() is called.
				// Interrupts are ignored.
				while (!startSequence && running) {
					try {
						startSequenceLock.wait();
					} catch (java.lang.InterruptedException e) {
					}
				}
			}
			if (!running) {
				break;
			}

			// Annotation activation and error state are reset only when the sequence object itself
			// changes. Reloading the same object keeps them.
			if (sequence != lastMessage) {
				if (debug) Log.info("RENDER", "Current sequence is not equal to the last message");
				if (activateAnnotations) {
					// Mark all of the previous messages annotations as
					// inactive.
					if (lastMessage != null) {
						for (Annotation a : lastMessage.getAnnotations())
							a.deactivate();
					}

					// Mark the annotations for this message as active.
					if (sequence != null) {
						for (Annotation a : sequence.getAnnotations())
							a.activate();
					}
				}

				lastMessage = sequence;

				errorDisplayingMessage = false;
				timesWeveCompletedTheMessage = -1;
			}

			// Clearing startSequence first means the next setSequence call raises it again. That
			// ends this inner loop through render=false and restarts here.
			setStartSequence(false);
			setRender(true);

			boolean loop = true;

			Iterator<DisplayFrame> i = null;
			Iterator<DisplayFrame> transitionIterator = null;
			DisplayFrame sequenceFrame = null;
			DisplayFrame currentDisplayFrame = null;

			long beforeLoop = System.currentTimeMillis(), afterLoop = 0;

			while (loop) {
				try {
					afterLoop = System.currentTimeMillis();
					if (afterLoop >= beforeLoop) {
						// Loop latency ignores backward clock jumps and is kept within 8 ms to 10
						// s.
						loopLatency = Math.min(10 * 1000, Math.max(8, afterLoop - beforeLoop));
					}
					if (debug) Log.info("RENDER", "loop latency is %dms", (afterLoop - beforeLoop));

					// Draw the picture representing the current
					// display frame to the displayPanel.
					long beforeDraw = System.currentTimeMillis();

					Sequence loopStartSequence;
					// The sequence is snapshotted once per pass, so a concurrent setSequence
					// cannot mix two sequences inside one frame.
					synchronized (sequenceLock) {
						loopStartSequence = sequence;
					}

					// Prepare to render the body of the sequence.
					// If we're starting a new message display cycle, then
					// we need to get a new iterator.
					if (debug) Log.info("RENDER", "handle whether we're finished with the message cycle.");
					// An exhausted iterator marks the end of a display cycle. Errors from the
					// finished cycle are only reported at this point.
					if (i == null || !i.hasNext()) {
						// Now we need to get a new Frame Iterator.
						if (debug) Log.info("RENDER", "Getting a frame iterator from the start of the cycle.");
						i = loopStartSequence
								.frameIterator(displayPanel.boardWidth(), displayPanel.boardHeight(),
										displayBuffer, fontManager, environment, (int) displayLatency);
						if (debug) Log.info("RENDER", "got the frame iterator.");

						// If we got an exception during the last cycle
						// then we did NOT complete the message.
						errorDisplayingMessage = renderThrewException;

						// Start tracking exceptions for the new cycle.
						renderThrewException = false;

						timesWeveCompletedTheMessage++;

						// Record a forensic data entry the first
						// time we see this message complete
						// successfully.
						if (recordForensicData) {
							// The success entry is written at most once per sequence object. Only
							// a cycle with no exceptions counts.
							if (!errorDisplayingMessage && timesWeveCompletedTheMessage == 1) {
								try {
									if (!loggedMessageCompletions.contains(loopStartSequence)) {
										DiskLog.log("Completed one display cycle of \"%s\" without incident.",
												loopStartSequence.getTitle());
										loggedMessageCompletions.add(loopStartSequence);
									}
								} catch (Error | Exception ex) {
									Log.error("RENDER", "Unable to log the successful completion of the current message.");
								}
							}
						}
					} else if (abortFirstCycle) {
						// We need to start the message over.
						if (debug) Log.info("RENDER", "aborting the first cycle.");
						abortFirstCycle = false;

						i = loopStartSequence.frameIterator(displayPanel.boardWidth(), displayPanel.boardHeight(),
								displayBuffer, fontManager, environment, (int) displayLatency);
					}

					if (i == null) {
						Log.error("RENDER", "With sequence %s (%s), we got a null frame iterator!", 
								loopStartSequence, loopStartSequence.getClass().getName());
					}

					// Now determine what frame to display.
					if (debug) Log.info("RENDER", "figuring out which frame to display.");

					int wait = 0;
					try {
						if(transitionIterator == null) {
							DisplayFrame oldFrame = sequenceFrame;
							sequenceFrame = i.next();
							
							if (debug) Log.info("RENDER", "Next Sequence Frame is:\n" + sequenceFrame);

							// Every sequence frame goes through the effect lookup, using the
							// previous frame, which is null on the first pass, as the source.
							transitionIterator = specialEffects.getEffect(oldFrame, sequenceFrame, (int) displayLatency);
							if (transitionIterator.hasNext()) {
								currentDisplayFrame = transitionIterator.next();
							} else {
								transitionIterator = null;
								currentDisplayFrame = sequenceFrame;
							}
						} else if(transitionIterator.hasNext()) {
							currentDisplayFrame = transitionIterator.next();
							if (debug) Log.info("RENDER", "transition frame == %s", currentDisplayFrame);
						} else {
							transitionIterator = null;
							currentDisplayFrame = sequenceFrame;
							if (debug) Log.info("RENDER", "message frame == %s", currentDisplayFrame);
						}
						

						// Frames without a valid cache drop their
						// transition effect.
						if (!currentDisplayFrame.cacheValid) {
							currentDisplayFrame.transitionEffect = null;
						}

						wait = Math.max(currentDisplayFrame.getDisplayTime(), minDrawDelay);
						if (debug) Log.info("RENDER", "displaying frame for %dms", wait);
						
						// Only send the frame to the display while rendering is on.
						if (render) {
							if (debug) Log.info("RENDER", "drawing the frame");
							currentlyDrawing = true;
							if (displayPanelDisplayDriver != null) {
								// Display drivers draw from the cached pixel density, while plain
								// panels use the live one.
								displayPanelDisplayDriver.draw(currentDisplayFrame,
										currentDisplayFrame.getCachedPixelDensity());
							} else {
								displayPanel.draw(currentDisplayFrame, currentDisplayFrame.getPixelDensity());
							}
							currentlyDrawing = false;
						}
					} catch (Exception ex) {
						// Record the first failure for this message.
						if (recordForensicData) {
							if (!errorDisplayingMessage) {
								DiskLog.log(ex, "While playing message \"%s\":", sequence.getTitle());
							}
						}

						renderThrewException = true;
						errorDisplayingMessage = true;
						Log.warn("RENDER", ex);

						// Draw a blank.
						// Note that we actually draw a blank frame,
						// since we can't trust the current frame.
						// It may cause the exception.
				
						if (render) {
							try {
								if (debug) Log.info("RENDER", "drawing the frame");
								currentlyDrawing = true;
								if (displayPanelDisplayDriver != null) {
									displayPanelDisplayDriver.draw(blankFrame, 0);
								} else {
									displayPanel.draw(blankFrame, 0);
								}
								currentlyDrawing = false;
							} catch (Exception ex2) {
								Log.error("RENDER", ex2);
							}
						}

						// After a failure the loop pauses one second so a broken frame cannot spin
						// the thread.
						Utilities.sleep(1000);
					}

					long afterDraw = System.currentTimeMillis();
					if (afterDraw >= beforeDraw) {
						// The measured draw time becomes the latency passed to the next effects,
						// capped at 10 s and ignoring backward clock jumps.
						displayLatency = Math.min(10000, afterDraw - beforeDraw);
					}

					// If the measured draw latency is below the minimum
					// draw delay, sleep for the difference and use the
					// minimum instead.
					if (displayLatency < minDrawDelay) {
						try {
							Thread.sleep(minDrawDelay - displayLatency);
						} catch (Exception e) {
						}
						displayLatency = minDrawDelay;
					}

					long latency = displayLatency + loopLatency;
					// Draw and loop time count against the frame's display time, so only the rest
					// is waited out.
					long timeRemaining = (wait - latency);

					while (timeRemaining > 0 && render) {
						// Rather than waiting for the entire display duration,
						// we wait in chunks and redraw the current frame
						// between them.

						if (timeRemaining <= 3000) {
							// We can spend up to timeRemaining waiting for
							// messages from controllers waiting to communicate with us.
							if (displayPanel instanceof DisplayDriver && timeRemaining > 50) {
								long paranoiaStart = System.currentTimeMillis();

								((DisplayDriver) displayPanel).commParanoia(timeRemaining);

								timeRemaining -= (System.currentTimeMillis() - paranoiaStart);

								if (timeRemaining <= 0) {
									// We've used up all our time.
									break;
								}
							}

							// And the remaining time we'll just wait.
							synchronized (waitObject) {
								try {
									// setRender(false) calls notifyAll on waitObject, which ends
									// this wait early so a new sequence starts promptly.
									waitObject.wait(timeRemaining);
								} catch (java.lang.InterruptedException e) {
								}

								timeRemaining = 0;
							}

							continue;
						} else {
							synchronized (waitObject) {
								try {
									// Long display times are split into waits of about 2 s, and
									// the frame is redrawn after each one. If the wait is
									// interrupted, timeRemaining is not reduced, so the loop waits
									// again.
									waitObject.wait(Math.max(1, 2000 - latency));
									timeRemaining -= 2000;
								} catch (java.lang.InterruptedException e) {
								}
							}
							if (!render) {
								break;
							}

							// Redraw the current frame to keep the board's
							// attention.
							try {
								displayPanel.draw(currentDisplayFrame, currentDisplayFrame.getPixelDensity());
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

					beforeLoop = System.currentTimeMillis();

					// Now that we've finished sending one cycle of
					// this message, check if we should send another one.
					boolean sequenceStable;
					synchronized (sequenceLock) {
						sequenceStable = (sequence == loopStartSequence);
					}

					// The scheduler hears about cycle completion only if the sequence did not
					// change during the pass.
					if (sequenceStable && i != null && !i.hasNext() && repeatListener != null) {
						repeatListener.firstCycleCompleted();
						repeatListener.calculateScheduledSequence();
					}

					// The inner loop ends only when rendering is off, after the current frame's
					// wait has finished.
					if (!render) {
						loop = false;
					}

				} catch (Exception ex) {
					Log.warn("RENDER", ex);

					errorDisplayingMessage = true;
					renderThrewException = true;

					if (!render) {
						loop = false;
					}
				}
			}
		}
	}

	/**
	 * This call allows anyone to change the font manager in the sequence renderer.
	 * 
	 * @param manager a new font manager
	 */
	public void setFontManager(DisplayFontManager manager) {
		fontManager = manager;
		displayBuffer.setFontManager(manager);
		setRender(false);
		// Nothing is disposed or restarted if no sequence has been set yet.
		if (sequence != null) {
			sequence.dispose();
			setStartSequence(true);
		}
	}

	/**
	 * Flags whether this renderer actually renders (as opposed to populating a
	 * display buffer)
	 * 
	 * @param render a flag indicating whether this renderer should actually display
	 *               frames
	 */
	public void setRender(boolean render) {
		synchronized (renderLock) {
			if(debug) Log.info("RENDER", "Turning render to %b", render);
			this.render = render;
			// Turning rendering off always forces the next pass to restart the message from its
			// start.
			if(!render) abortFirstCycle = true;
			renderLock.notify();
			
			if(!render) {
				synchronized(waitObject) {
					waitObject.notifyAll();
				}
			}
		}
	}

	/**
	 * Flags whether this renderer should actually render (as opposed to populating
	 * a display buffer).
	 * 
	 * This call can also block waiting for the render thread to finish drawing the
	 * current frame.
	 * 
	 * @param render a flag indicating whether this renderer is to actually display
	 *               the sequence.
	 * @param wait   a flag indicating whether the caller would like to block until
	 *               the render thread has stopped drawing the sequence.
	 */
	public void setRender(boolean render, boolean wait) {
		synchronized (renderLock) {
			this.render = render;
			renderLock.notify();

			if(!render) {
				abortFirstCycle = true;
				synchronized(waitObject) {
					waitObject.notifyAll();
				}
			}
			
			if (!render && wait) {
				// The caller blocks for at most about 1 second, 200 waits of 5 ms, for an
				// in-progress draw to end. Because currentlyDrawing is never signalled, this is a
				// polling loop.
				for (int i = 0; currentlyDrawing && i < 200; i++) {
					try {
						renderLock.wait(5);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Signals to the renderer that is should start the new sequence from the
	 * beginning.
	 */
	public void setStartSequence(boolean start) {
		synchronized (startSequenceLock) {
			if(debug) Log.info("RENDER", "setStartSequence(%b)", start);
			startSequence = start;
			// Each start or stop clears the error flag, so a new run begins without errors.
			errorDisplayingMessage = false;
			startSequenceLock.notify();
		}
	}

	/**
	 * Returns the state of the renderers render flag. This will be false if the
	 * renderer is just writing into the buffer, and true if the buffer is being
	 * transmitted to the display.
	 * 
	 * @return whether the buffer is being transmitted to the display.
	 */
	public boolean getRender() {
		return render;
	}
	
	/**
	 * Returns the state of the startSequence flag. If this flag is true, the
	 * sequence render thread will reset to the beginning of the current message
	 * and begin rendering.
	 * 
	 * This flag is set to false after the current message has been reset and the
	 * new message begins playing.
	 * 
	 * @return the status of the startSequence flag.
	 */
	public boolean getStartSequence() {
		return startSequence;
	}

	/**
	 * Sets a repeat listener for our current message.
	 * 
	 * @param s the scheduler to handle the firstCycleCompleted event.
	 */
	public void setRepeatListener(Scheduler s) {
		this.repeatListener = s;
	}
	
	/**
	 * Replace the current sequence to display with another one.
	 * This method is asynchronous. A call to setSequence() will force
	 * the renderer to stop rendering frames covering the current
	 * message and to start rendering frames associated with the new
	 * sequence.
	 * 
	 * The Sequence to be displayed. If this parameter is null an
	 * IllegalArgumentException will be thrown. 
	 */
	public void setSequence(Sequence sequence) {
		setSequence(sequence, null);
	}

	/**
	 * Replace the current sequence to display with another one.
	 * This method is asynchronous. A call to setSequence() will force
	 * the renderer to stop rendering frames covering the current
	 * message and to start rendering frames associated with the new
	 * sequence.
	 * 
	 * The Sequence to be displayed. If this parameter is null an
	 * IllegalArgumentException will be thrown.
	 * The repeat listener is notified when a display cycle completes. 
	 */
	public void setSequence(Sequence sequence, Scheduler repeatListener) {
		if(sequence == null) {
			throw new IllegalArgumentException("SequenceRenderer.setSequence() may not be called with a null value.");
		}
		
		// MultiString data is reparsed before it is published to the render thread.
		if(sequence instanceof Message && ((Message) sequence).getData() instanceof MultiString) {
			((MultiString) ((Message) sequence).getData()).reparse();
		}
		
		if(debug) Log.info("RENDER", "setSequence(%s, %s)",sequence, repeatListener);
		
		synchronized (sequenceLock) {
			this.sequence = sequence;
			this.repeatListener = repeatListener;
			errorDisplayingMessage = false;
		}

		// Stop the rendering of the current sequence in order to
		// ensure that the new sequence is rendered.
		setRender(false);
		setStartSequence(true);
	}
	
	/**
	 * Loads the given sequence, but does not start rendering until
	 * setStartSequence(true) is called.
	 * 
	 * The Sequence to be displayed. If this parameter is null a
	 * NullPointerException will be thrown. 
	 */
	public void loadSequence(Sequence sequence) {
		loadSequence(sequence, null);
	}

	/**
	 * Loads the given sequence, but does not start rendering until
	 * setStartSequence(true) is called.
	 * 
	 * The Sequence to be displayed. If this parameter is null a
	 * NullPointerException will be thrown.
	 * The repeat listener is notified when a display cycle completes. 
	 */
	public void loadSequence(Sequence sequence, Scheduler repeatListener) {
		if(sequence == null) {
			throw new NullPointerException("setSequence() may not be called with a null value.");
		}
		
		if(sequence instanceof Message && ((Message) sequence).getData() instanceof MultiString) {
			((MultiString) ((Message) sequence).getData()).reparse();
		}
		
		synchronized (sequenceLock) {
			this.sequence = sequence;
			this.repeatListener = repeatListener;
		}
		errorDisplayingMessage = false;
		
		// Both flags end up false, so the thread waits at the start gate until someone calls
		// setStartSequence(true).
		setStartSequence(false);
		setRender(false);
	}
	
	/**
	 * Replaces the current sequence with one of the same title and restarts
	 * it. Does nothing if the titles differ.
	 */
	public void reloadSequence(Sequence seq) {
		if(seq == null) {
			throw new NullPointerException("reloadSequence() may not be called with a null value.");
		}
		
		// Only a sequence with the same title replaces the current one. Otherwise the call is
		// ignored.
		if(sequence == null || !sequence.getTitle().equals(seq.getTitle())) {
			return;
		}
		
		// This reparses the current sequence, not seq.
		if(sequence instanceof Message && ((Message) sequence).getData() instanceof MultiString) {
			((MultiString) ((Message) sequence).getData()).reparse();
		}

		Sequence old;
		synchronized (sequenceLock) {
			old = sequence;
			sequence = seq;
			errorDisplayingMessage = false;
		}

		// Rendering stops before the old sequence is disposed, to keep it from being drawn while
		// it is torn down.
		setRender(false);

		try {
			if (old != null)
				old.dispose();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		setStartSequence(true);
	}

	public SpecialEffects getSpecialEffects() {
		return specialEffects;
	}

	/**
	 * Return the sequence currently being rendered.
	 */
	public Sequence getSequence() {
		return sequence;
	}

	/**
	 * Sets the absolute minimum interval between frames, in milliseconds.
	 */
	public void setMinimumDrawDelay(int delay) {
		minDrawDelay = delay;
	}

	/**
	 * Set the theoretical frame transmission time.
	 * 
	 * @param delay - The new frame transmission time.
	 */
	public void setDrawDelay(int delay) {
		if (theoreticalFrameTransmissionTime != delay) {
			theoreticalFrameTransmissionTime = delay;

			// If we've changed the drawing latency then this sequence and its
			// effects need to be fully re-downloaded as the new latency may
			// alter the number of frames drawn by the effect.
			if (sequence != null) {
				sequence.invalidateDisplayCaches();
			}
		}
	}

	/**
	 * Call this method to indicate that the sequence renderer is no longer needed
	 * and may stop execution
	 */
	public void finish() {
		// The start gate is woken so the thread sees that running is cleared.
		running = false;
		setRender(false);
		synchronized (startSequenceLock) {
			startSequenceLock.notifyAll();
		}
	}
	
	public void setDebug(boolean d) {
		debug = d;
	}
}
