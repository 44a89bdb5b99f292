package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.ScheduleBundle;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.SequenceRequester;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient	 {
	
	private JPanel rootPane;
	private JPanel mousePane;
	private JPanel scrollPanel;

	private TransparentLabel glassPane;
	
	private DisplayDriverProtocol displayDriver;
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private DisplayFontManager fontManager;

	private JComponent displayPanelContainer;
	private JList activeLibraryList;
	private DefaultListModel activeLibraryListModel;
	private BufferJPanel boardDisplayPanel = null;
	private BufferJPanel previewPanel = null;
	private SequenceRenderer previewRenderer = null;
	private Map<String,Sequence> activeLibrarySequences;
	private ArrayList<String> quickPicks = new ArrayList<String>();
	
	private MonthCalendar scheduleCalendar;
	private Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
	private Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();
	private JPanel calendarPanel;
	private CardLayout calendarLayout;
	private JLabel calendarHeading;
	private DataSourcesListModel dataSourcesListModel;
	private ScheduleEditorFrame timeBasedScheduleEditor;
	private ScheduleEditorFrame dataBasedScheduleEditor;

	private JLabel statusLabel;
	private JLabel voltageLabel;
	private JLabel photoLabel;
	private JLabel photoLimitLabel;
	private JLabel timeLabel;
	private JLabel softwareVersionLabel;
	private JLabel uptimeLabel;
	private JLabel currentRuntimeLabel;
	private JLabel lifetimeRuntimeLabel;
	private JLabel sizeLabel;
	private JLabel fpsLabel;
	private JLabel nowPlayingLabel;
	private JLabel defaultSequenceLabel;
	private JLabel runtimeLabel;
	private JLabel temperatureLabel;
	private JLabel refreshedLabel;
	private JLabel compassLabel;
	private JLabel gpsLabel;

	private TransparentLabel reconnectLabel;
	private JProgressBar progressBar;
	private JLabel connectionStatusLabel;
	private JLabel encryptedStatusLabel;

	private JButton clearOverrideButton;
	
	private Timer displayRefreshTimer;
	
	private volatile int progressMax = -1;
	private volatile int progressValue = -1;

	private MappedActionQueue itemInsertionQueue = new MappedActionQueue();	
	private MappedActionQueue insertionActions = new MappedActionQueue();	

	public int boardWidth;
	public int boardHeight;
	private String defaultSequence = "";
	private boolean resetInProgress = false;
	ActionQueue schedulerInformationPacketQueue = new ActionQueue();

	/**
	 * Builds the whole pane: a glass label on layer 1, the working UI on layer 0 and a transparent
	 * mouse pane on layer 2. It reads fontManager, scheduler and dataSourcesListModel, so those
	 * fields must be set before this runs, or the calendar gets nulls.
	 */
	private final void createGuiComponents()
	{
		glassPane = reconnectLabel = new TransparentLabel(TR.get("Connecting..."));
		// Layer 1 sits above rootPane (layer 0), so the "Connecting..." label overlays the
		// controls until it is hidden.
		add(glassPane, new Integer(1));

		rootPane = new JPanel();
		add(rootPane, new Integer(0));

		rootPane.setLayout(new BoxLayout(rootPane, BoxLayout.PAGE_AXIS));
		rootPane.setOpaque(true);

		displayPanelContainer = new JPanel();
		displayPanelContainer.setOpaque(false);
		displayPanelContainer.setLayout(new BoxLayout(displayPanelContainer, BoxLayout.LINE_AXIS));
		rootPane.add(displayPanelContainer);
		
		displayPanelContainer.add(Box.createHorizontalGlue());

		
		// Both panels start at 12x9. They are expected to be resized once the unit reports its
		// real resolution.
		boardDisplayPanel = new BufferJPanel(12,9);
		boardDisplayPanel.setLedColor(255, 204, 0);
		boardDisplayPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));
		displayPanelContainer.add(boardDisplayPanel);
		
		displayPanelContainer.add(Box.createHorizontalGlue());

		previewPanel = new BufferJPanel(12,9);
		previewPanel.setLedColor(102, 187, 255);
		displayPanelContainer.add(previewPanel);
		previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));

		displayPanelContainer.add(Box.createHorizontalGlue());
		
		JPanel bodyPanel = new JPanel();
		bodyPanel.setOpaque(false);
		bodyPanel.setLayout(new BoxLayout(bodyPanel, BoxLayout.LINE_AXIS));
		rootPane.add(bodyPanel);

		JPanel leftColumn = new JPanel();
		leftColumn.setOpaque(false);
		leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.PAGE_AXIS));
		bodyPanel.add(leftColumn);
		
		// Schedule panel.
		JPanel schedulePanel = new JPanel();
		schedulePanel.setOpaque(false);
		schedulePanel.setAlignmentX(0.0f);
		schedulePanel.setAlignmentY(0.0f);
		leftColumn.add(schedulePanel);
		schedulePanel.setBorder(BorderFactory.createTitledBorder(ControlCenter.CMS_NAME + TR.get(" Schedule")));
		schedulePanel.setLayout(new BoxLayout(schedulePanel, BoxLayout.PAGE_AXIS));

		// The calendar starts on the current month and shares the scheduler and data source model
		// with the editors.
		scheduleCalendar = new MonthCalendar(this, System.currentTimeMillis(), fontManager, scheduler, dataSourcesListModel);
		
		JPanel headerPanel = new JPanel();
		headerPanel.setOpaque(false);
		schedulePanel.add(headerPanel);
		headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.LINE_AXIS));
		
		JButton button = new JButton(EasyIcon.getIcon("images/left_arrow.png"));
		button.setMargin(new Insets(1,1,1,1));
		headerPanel.add(button);
		button.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent ev) {
				goToPreviousCalendar();
			}
		});
		
		headerPanel.add(Box.createHorizontalGlue());
		
		calendarHeading = new JLabel(scheduleCalendar.getHeading());
		headerPanel.add(calendarHeading);
		
		headerPanel.add(Box.createHorizontalGlue());

		button = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
		button.setMargin(new Insets(1,1,1,1));
		headerPanel.add(button);
		button.addActionListener(new ActionListener()  {
			public void actionPerformed(ActionEvent ev) {
				goToNextCalendar();
			}
		});
		
		calendarLayout = new CardLayout();
		calendarPanel = new JPanel(calendarLayout);
		schedulePanel.add(calendarPanel);
		calendarPanel.setMaximumSize(scheduleCalendar.getMaximumSize());
		calendarPanel.setAlignmentX(0.5f);
		// Each month card is keyed by its heading string, so two calendars with the same heading
		// would replace each other in the CardLayout.
		calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
		scheduleCalendar.setAlignmentX(0.5f);

		// The calendar is filled only when the scheduler information queue runs. Building it here
		// does not load any schedules.
		schedulerInformationPacketQueue.queueAction(new Runnable() {
			public void run() {
				setScheduleCalendar();
			}
		});

		
		JPanel sbp = new JPanel();
		sbp.setOpaque(false);
		schedulePanel.add(sbp);
		sbp.setLayout(new BoxLayout(sbp, BoxLayout.LINE_AXIS));
		
		button = new JButton(TR.get("Schedules"));
		sbp.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// The editor is created once and reused. Its listeners are registered only on
				// first creation, so reopening it does not add duplicate packet handlers.
				if (timeBasedScheduleEditor == null) {
					// 1 selects the time-based schedule editor
					timeBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Schedules"), new TreeSet<Schedule>(timeBasedSchedules), 1);
					librarian.addListener(timeBasedScheduleEditor.editor.librarianPacketHandler);
					scheduler.addListener(timeBasedScheduleEditor.editor.schedulerPacketHandler);
				}
				
				setEventScheduleEditor();
				
				timeBasedScheduleEditor.frame.setVisible(true);
			}
		});
		
		sbp.add(Box.createHorizontalGlue());

		
		button = new JButton(TR.get("Import"));
		sbp.add(button);
		button.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent ev) {
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Schedule Bundles"),"stb"));
				fileChooser.setSelectedFile(new File("schedules.stb"));
				
				// The import dialog starts in the directory the last export saved to, or in the
				// working directory if none was stored.
				fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("Schedule Bundle Directory",".")));
				int ret = fileChooser.showOpenDialog(ControlCenter.frame);
				
				if(ret == JFileChooser.APPROVE_OPTION)
					try {
						File file=fileChooser.getSelectedFile();
						// An early return inside the try leaves no stream open, because the file
						// is only opened after both checks pass.
						if (!file.exists()) {
							alert(TR.get("Unable to load file: no such file."));
							return;
						}
						
						String ext=ExtensionFilter.getExtension(file);
						if(! "stb".equals(ext)) {
							alert(TR.get("You can only import schedules from .stb files."));
							return; 
						}
						
						InputStream in = new BufferedInputStream(new FileInputStream(file));
						// The stream is closed only after a successful parse. If ScheduleBundle
						// throws, the close is skipped and the error is reported below.
						final ScheduleBundle bundle = new ScheduleBundle(in);
						in.close();
						final Vector<Schedule> schedules = bundle.getSchedules();
						
						// A conflict with any existing schedule stops the scan at once. One
						// conflict is enough to ask the user how to proceed.
						boolean conflict = false;
						for(Schedule s : schedules) {
							for (Schedule cs : timeBasedSchedules) {
								if (s.conflicts(cs)) {
									conflict = true;
									break;
								}
							}
							if (conflict) break;
							
							for (Schedule cs : dataBasedSchedules) {
								// Do not consider the operator's low battery message as a conflict.
								// It's handled with special controls.
								if (s.conflicts(cs)  &&  !("BatteryVoltage".equals(cs.getSourceID()) && "Low Battery Warning".equals(cs.getScheduledSequence()))) {
									conflict = true;
									break;
								}
							}
							if (conflict) break;
						}
						
						if (conflict) {
							// The first option imports only the schedules that do not conflict
							// (chosenOK). The second option cancels every schedule on the unit
							// first (chosenCancel).
							presentChoice(TR.get("There are schedules present in your system. How would you like conflicts to be handled?"), TR.get("Import non-conflicting Schedules"), TR.get("Clear Schedules then Import"), new ChoiceRequester() {
								public void chosenOK() {
									try {
										importSchedules(schedules);
									} catch (IOException ex) {
										alert(TR.get("Unable to send the schedules to the unit:") + " " + ex);
									}
								}
								
								public void chosenCancel() {
									try {
										// Each schedule is cancelled on the unit before the local
										// lists are cleared. If a cancel throws, the rest are
										// skipped and neither list is cleared, but the import is
										// still tried.
										for (final Schedule s : timeBasedSchedules) {
											scheduler.cancelSchedule(s);
										}

										timeBasedSchedules.clear();
										
										for (final Schedule s : dataBasedSchedules) {
											scheduler.cancelSchedule(s);
										}

										dataBasedSchedules.clear();
									}
									catch (IOException ex) {
										ex.printStackTrace();
									}
									
									try {
										importSchedules(schedules);
									} catch (IOException ex) {
										alert(TR.get("Unable to send the schedules to the unit:") + " " + ex);
									}
								}
							});
						}
						else
							importSchedules(schedules);
					}
					catch(IOException ex) {
						ex.printStackTrace();
						alert(TR.get("Unable to load messages from file: ") + ex);
					}
			}
		});
		
		sbp.add(Box.createRigidArea(new Dimension(16, 1)));

		
		button = new JButton(TR.get("Export"));
		sbp.add(button);
		button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					JFileChooser fileChooser = new JFileChooser();
					fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Schedule Bundles"),"stb"));
					fileChooser.setSelectedFile(new File("schedules.stb"));
					
					fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("Schedule Bundle Directory",".")));
			   		int ret = fileChooser.showSaveDialog(ControlCenter.frame);
			   		
			   		if(ret == JFileChooser.APPROVE_OPTION) {
			   			// Only export stores the chosen directory. Import reads it but never
			   			// updates it.
			   			ControlCenter.preferences.put("Schedule Bundle Directory", fileChooser.getCurrentDirectory().getAbsolutePath());
			   			
			   			File f = fileChooser.getSelectedFile();
				   			String ext=ExtensionFilter.getExtension(f);
				   			// Adds ".stb" when the extension is missing, so "sched" is saved as
				   			// "sched.stb". A name like "a.txt" becomes "a.txt.stb".
				   			if(! "stb".equals(ext))
				   				 f = new File(f.getPath() + ".stb");
				   			
			   			try {
				   			OutputStream out = new BufferedOutputStream(new FileOutputStream(f));
				   			ScheduleBundle bundle = new ScheduleBundle();
				   			// The bundle holds the time-based schedules first, then the data-based
				   			// ones, in the order of the local vectors.
				   			for(Schedule s : timeBasedSchedules) {
				   				bundle.add(s);
				   			}

				   			for(Schedule s : dataBasedSchedules) {
				   				bundle.add(s);
				   			}
				   			
				   			bundle.write(out,-1);
				   			out.close();
			   			}
						catch(IOException ex) {
							ex.printStackTrace();
							alert(TR.get("Unable to export schedules:") + " " + ex);
						}
			   		}
				}
			});
		
		sbp.add(Box.createRigidArea(new Dimension(16, 1)));
		
		sbp.add(Box.createHorizontalGlue());

		button = new JButton(TR.get("Events"));
		sbp.add(button);
		button.setAlignmentX(0.5f);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if (dataBasedScheduleEditor== null) {
					// 2 selects the data-based event editor
					dataBasedScheduleEditor = new ScheduleEditorFrame(CmsUnitManagementPane.this, TR.get("Data-based Events"), new TreeSet<Schedule>(dataBasedSchedules), 2);
					librarian.addListener(dataBasedScheduleEditor.editor.librarianPacketHandler);
					scheduler.addListener(dataBasedScheduleEditor.editor.schedulerPacketHandler);
				}
				
				setEventScheduleEditor();
				
				dataBasedScheduleEditor.frame.setVisible(true);
			}
		});
		
		
		// End of schedule panel.
		
		
		// Sign information panel.

		JPanel unitPanel = new JPanel();
		unitPanel.setOpaque(false);
		unitPanel.setAlignmentX(0.0f);
		leftColumn.add(unitPanel);
		unitPanel.setBorder(BorderFactory.createTitledBorder(ControlCenter.CMS_NAME + " Information"));
		unitPanel.setLayout(new BoxLayout(unitPanel, BoxLayout.PAGE_AXIS));

		JPanel msp = new JPanel();
		msp.setOpaque(false);
		unitPanel.add(msp);
		msp.setLayout(new BoxLayout(msp, BoxLayout.LINE_AXIS));
		msp.setAlignmentX(0.0f);
		
		JPanel labelPanel = new JPanel();
		labelPanel.setOpaque(false);
		msp.add(labelPanel);
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.PAGE_AXIS));
		labelPanel.setAlignmentX(0.0f);
		
		JPanel statusPanel = new JPanel();
		statusPanel.setOpaque(false);
		statusPanel.setAlignmentX(0.0f);
		labelPanel.add(statusPanel);
		labelPanel.add(statusPanel);
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.LINE_AXIS));
		statusPanel.add(statusLabel = new JLabel(TR.get("Sign Status: fetching.")));
		statusPanel.add(new JLabel("    "));
		clearOverrideButton = new JButton("Clear Override Message");
		statusPanel.add(clearOverrideButton);
		clearOverrideButton.setVisible(false);
		clearOverrideButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				clearOverrideMessage(true);
			}
		});
		
		JPanel displayingPanel = new JPanel();
		displayingPanel.setOpaque(false);
		displayingPanel.setAlignmentX(0.0f);
		labelPanel.add(displayingPanel);
		displayingPanel.setLayout(new BoxLayout(displayingPanel, BoxLayout.LINE_AXIS));
		displayingPanel.add(nowPlayingLabel = new JLabel(TR.get("Now Displaying: fetching.")));
		displayingPanel.add(Box.createHorizontalGlue());
		
		JPanel defaultMessagePanel = new JPanel();
		defaultMessagePanel.setOpaque(false);
		defaultMessagePanel.setAlignmentX(0.0f);
		labelPanel.add(defaultMessagePanel);
		defaultMessagePanel.setLayout(new BoxLayout(defaultMessagePanel, BoxLayout.LINE_AXIS));
		defaultMessagePanel.add(defaultSequenceLabel = new JLabel(TR.get("Default Message: fetching.")));
		defaultMessagePanel.add(Box.createHorizontalGlue());
		
		JPanel refreshPanel = new JPanel();
		refreshPanel.setOpaque(false);
		refreshPanel.setAlignmentX(0.0f);
		labelPanel.add(refreshPanel);
		refreshPanel.setLayout(new BoxLayout(refreshPanel, BoxLayout.LINE_AXIS));
		refreshPanel.add(refreshedLabel = new JLabel(TR.get("Last Updated: ")));
		refreshPanel.add(Box.createHorizontalGlue());
		
		JPanel utilButtonPanel = new JPanel();
		utilButtonPanel.setOpaque(false);
		msp.add(utilButtonPanel);
		utilButtonPanel.setLayout(new GridLayout(0, 2));
		
		final JButton blank = new JButton(TR.get("Blank the Sign Panel"));
		utilButtonPanel.add(blank);
		blank.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Blanking is done by making the sequence "_blank" the default message.
				setDefaultMessageAsAppropriate("_blank", true);
				try {
					displayDriver.everythingWorkingPerfectly();
					// Restarts the refresh timer with a 1-second delay, so the display panel is
					// polled again soon after the change.
					displayRefreshTimer.setInitialDelay(1000);
					displayRefreshTimer.restart();
				} catch(IOException ex) {
					alert("Unable to check display status.");
				}
			}
		});

		JButton rs = new JButton(TR.get("Get Radar Statistics"));
		utilButtonPanel.add(rs);
		rs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev)
			{
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int returnVal = chooser.showSaveDialog(ControlCenter.frame);
				if(returnVal == JFileChooser.APPROVE_OPTION) {
					retrieveRadarAll(chooser.getSelectedFile());
				}
			}
		});
		
		JButton im = new JButton(TR.get("Instant Message"));
		utilButtonPanel.add(im);
		im.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				new MessageCompositionFrame(CmsUnitManagementPane.this, boardWidth, boardHeight, dataSourcesListModel, fontManager, new SequenceRequesterHandler(), new SequenceBuffer("Instant Message"), CmsUnitManagementPane.this);
			}

			class SequenceRequesterHandler implements SequenceRequester {
				public boolean handleRequestedSequence(Sequence sequence) {
					if (sequence == null)
						return true;
					
					// The progress total is 5 steps. This send advances it once, and the rest
					// happen as the unit replies.
					initializeProgressDisplay(TR.get("Sending Instant Message"), 5);
					displayProgress(++progressValue);
					
					try {
						// The action is queued under the sequence title before the item is sent.
						// This way it is already waiting when the librarian confirms the insert,
						// even if the reply comes quickly.
						insertionActions.queueAction(sequence.getTitle(), new SetDisplayRunnable());
						librarian.sendItem(sequence);
						return true;
					} catch (IOException e) {
						alert(TR.get("Unable to insert Instant Message into ") + ControlCenter.CMS_NAME + TR.get(" library: ") + e);
						e.printStackTrace();
						return false;
					}
				}

				class SetDisplayRunnable implements Runnable {
					public void run() {
						try {
							setDefaultMessageAsAppropriate(TR.get("Instant Message"), false);
							displayDriver.everythingWorkingPerfectly();
						} catch (IOException e) {
							alert(TR.get("Unable to set message as active message: ") + e);
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		
		JButton dis = new JButton(TR.get("Disconnect"));
		utilButtonPanel.add(dis);
		dis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// Disconnect is put off until after this event, so it does not tear the pane down
				// while the listener is still running.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						disconnect();
					}
				});
			}
		});
		
		JButton refreshButton = new JButton(TR.get("Update System Status"));
		utilButtonPanel.add(refreshButton);
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				refreshCmsInformation();
			}
		});
		
		JButton disconnect = new JButton(TR.get("Close Unit"));
		utilButtonPanel.add(disconnect);
		disconnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				close();
			}
		});
		
		// Fixing both sizes to the minimum keeps the button grid from stretching in the BoxLayout
		// row.
		utilButtonPanel.setPreferredSize(utilButtonPanel.getMinimumSize());
		utilButtonPanel.setMaximumSize(utilButtonPanel.getMinimumSize());


		scrollPanel = new JPanel();
		scrollPanel.setOpaque(false);
		scrollPanel.setLayout(new BoxLayout(scrollPanel, BoxLayout.PAGE_AXIS));
		JScrollPane usp = new JScrollPane(scrollPanel);
		usp.setBorder(BorderFactory.createLoweredBevelBorder());
		usp.addMouseMotionListener(this);
		usp.setAlignmentX(0.0f);
		unitPanel.add(usp);
		
		scrollPanel.add(timeLabel = new JLabel(TR.get("Unit Time: fetching.")));
		// Battery or power supply wording depends on the product line. The voltage label exists in
		// both cases.
		if (SolartechVsAgile.solartech)
			scrollPanel.add(voltageLabel = new JLabel(TR.get("Battery Voltage: fetching.")));
		else 
			scrollPanel.add(voltageLabel = new JLabel(TR.get("Power Supply Voltage: fetching.")));
		scrollPanel.add(runtimeLabel = new JLabel(TR.get("Estimated Runtime: fetching.")));
		runtimeLabel.addMouseListener(this);
		scrollPanel.add(photoLabel = new JLabel(TR.get("Photocell Reading: fetching.")));
		scrollPanel.add(photoLimitLabel = new JLabel(TR.get("Photocell Limits: fetching.")));
		scrollPanel.add(temperatureLabel = new JLabel(TR.get("Temperature: fetching.")));
		scrollPanel.add(uptimeLabel = new JLabel(TR.get("Up-Time: fetching.")));
		scrollPanel.add(currentRuntimeLabel = new JLabel(TR.get("Current Run-Time: fetching.")));
		scrollPanel.add(lifetimeRuntimeLabel = new JLabel(TR.get("Lifetime Run-Time: fetching.")));
		// fpsLabel is created only when agility is set, so in other cases it stays null.
		if (SolartechVsAgile.agility)
			scrollPanel.add(fpsLabel = new JLabel(TR.get("Refresh Rate: fetching.")));
		scrollPanel.add(sizeLabel = new JLabel(TR.get("Resolution: fetching.")));
		scrollPanel.add(gpsLabel = new JLabel(TR.get("GPS Location: fetching.")));
		scrollPanel.add(compassLabel = new JLabel(TR.get("Sign Panel Heading: fetching.")));
		scrollPanel.add(softwareVersionLabel = new JLabel(TR.get("Software Version: fetching.")));
		gpsLabel.addMouseListener(this);
		
		labelPanel.add(Box.createHorizontalGlue());

		JPanel libraryPanel = new JPanel();
		libraryPanel.setOpaque(false);
		bodyPanel.add(libraryPanel);
		libraryPanel.setBorder(BorderFactory.createTitledBorder(ControlCenter.CMS_NAME + " Library"));
		libraryPanel.setLayout(new BoxLayout(libraryPanel, BoxLayout.PAGE_AXIS));
		

		JPanel toolbar = new JPanel();
		toolbar.setOpaque(false);
		libraryPanel.add(toolbar);
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
		
		button = new JButton(TR.get("Default"), EasyIcon.getIcon("/images/button_make_default_sequence.png"));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// This never-taken throw makes the IOException catch below legal to the
					// compiler.
					if (false) {
						throw (IOException) null;
					}
					Object selectedValue = activeLibraryList.getSelectedValue();
					if(selectedValue!=null)
						setDefaultMessageAsAppropriate(selectedValue.toString(), true);
					else
						alert(TR.get("You must select a message before it can be made the default message."));
				} catch (IOException ex) {
					alert(TR.get("Cannot set the default message: ") + ex.toString());
				}
			}
		});
		toolbar.add(button);
		button.setToolTipText(TR.get("Make the selected message the default message"));

		button = new JButton(TR.get("New"), EasyIcon.getIcon("images/button_add_new_sequence.png"));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getNewSequence(TR.get("Create Message"), new SequenceRequesterHandler());
			}
			
			class SequenceRequesterHandler implements SequenceRequester {
				public boolean handleRequestedSequence(Sequence sequence) {
					if (sequence == null)
						return true;
					
					if (sequence instanceof SequenceBuffer) {
						String seqTitle = sequence.getTitle();
						String newName;
						// Loops while the name is taken. Typing the same name again breaks out and
						// overwrites. Any other input, including null from Cancel, is tried as the
						// new name, and a null name ends the loop.
						for(newName = seqTitle;activeLibraryListModel.contains(newName);) {
							String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message") + " \"" + newName + "\" " + TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),newName);
							if(newName.equals(input)) {
								break;
							} else {
								newName = input;
							}
						}
						
						((SequenceBuffer)sequence).setTitle(newName);
					}
					
					try {						
						// The progress total is 4 steps. Only one is advanced here, and the
						// remainder depend on later replies.
						initializeProgressDisplay("Sending \"" + sequence.getTitle() + "\"", 4);
						setGuiBusy(true);
						librarian.sendItem(sequence);
						displayProgress(++progressValue);
						displayDriver.everythingWorkingPerfectly();						
						return true;
					} catch (IOException e) {
						alert(TR.get("Unable to insert message into ") + ControlCenter.CMS_NAME + TR.get(" library: ") + e.toString());
						e.printStackTrace();
						return false;
					}
				}
			}
			
		});
		toolbar.add(button);
		button.setToolTipText(TR.get("Put a new message in the library"));
		
		// this one also makes the new message be the default message
		button = new JButton(TR.get("New Default"), EasyIcon.getIcon("images/button_add_new_default_sequence.png"));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new MessageCompositionFrame(CmsUnitManagementPane.this, boardWidth, boardHeight, dataSourcesListModel, fontManager, new SequenceRequesterHandler(), CmsUnitManagementPane.this);
			}
			
			class SequenceRequesterHandler implements SequenceRequester {
				public boolean handleRequestedSequence(Sequence sequence) {
					if (sequence == null)
						return true;
					
					if (sequence instanceof SequenceBuffer) {
						String seqTitle = sequence.getTitle();
						String newName;
						for(newName = seqTitle; activeLibraryListModel.contains(newName);) {
							String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message") + " \"" + newName + "\" " + TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),newName);
							if(newName.equals(input)) {
								break;
							} else {
								newName = input;
							}
						}
						
						((SequenceBuffer)sequence).setTitle(newName);
					}
					
					initializeProgressDisplay("Sending \"" + sequence.getTitle() + "\"", 5);
					displayProgress(++progressValue);
					
					try {
						// The display runnable is keyed by title, so it fires only when the item
						// with that exact title is inserted. That makes the new message the
						// default.
						insertionActions.queueAction(sequence.getTitle(), new SetDisplayRunnable(sequence.getTitle()));
						librarian.sendItem(sequence);
						displayDriver.everythingWorkingPerfectly();
						return true;
					} catch (IOException e) {
						alert(TR.get("Unable to insert message into ") + ControlCenter.CMS_NAME + TR.get(" library: ") + e);
						e.printStackTrace();
						return false;
					}
				}

				class SetDisplayRunnable implements Runnable {
					String title;
					
					public SetDisplayRunnable(String title) {
						this.title = title;
					}
					
					public void run() {
						try {
							setDefaultMessageAsAppropriate(title, false);
							displayDriver.everythingWorkingPerfectly();
						} catch (IOException e) {
							alert(TR.get("Unable to set message as active message: ") + e);
							e.printStackTrace();
						}
					}
				}

			}
		});
		toolbar.add(button);
		button.setToolTipText(TR.get("Put a new message in the library and make it the default"));

		button = new JButton(TR.get("Edit"), EasyIcon.getIcon("images/button_edit.png"));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object selectedValue = activeLibraryList.getSelectedValue();
					if(selectedValue!=null) {
						String title = selectedValue.toString();
						initializeProgressDisplay("Fetching \"" + title + "\"", 2);
						// The editor is queued under the title before the request goes out, so the
						// fetched item opens the editor when it arrives.
						itemInsertionQueue.queueAction(title, new SequenceEditor(title));
						librarian.requestItem(title);
						displayProgress(++progressValue);
						
					} else {
						alert(TR.get("You must select a message before you can edit it."));
					}
				} catch (IOException ex) {
					alert(TR.get("Cannot edit message: ") + ex);
				}

			}
			
			class SequenceEditor implements Runnable {
				String seqTitle;
				
				public SequenceEditor(String title) {
					seqTitle = title;
				}
				
				public void run() {
					displayProgress(++progressValue);
					// The sequence comes from activeLibrarySequences, which must hold the fetched
					// item by the time this runs.
					getSequence(TR.get("Edit Message"), new SequenceRequesterHandler(seqTitle), activeLibrarySequences.get(seqTitle));
				}
			}
			
			class SequenceRequesterHandler implements SequenceRequester {
				String seqTitle;

				public SequenceRequesterHandler(String title) {
					seqTitle = title;
				}

				public boolean handleRequestedSequence(Sequence sequence) {
					if (sequence == null)
						return true;
					
					String title = sequence.getTitle();
					
					// Renaming is checked only when the title changed. Keeping the original title
					// overwrites the item being edited without asking.
					if (!seqTitle.equals(title)  &&  sequence instanceof SequenceBuffer) {
						String newName;
						// Reaching the original title again also ends the loop, because
						// overwriting the edited message itself is expected.
						for(newName = title; !seqTitle.equals(newName) && activeLibraryListModel.contains(newName);) {
							String input = JOptionPane.showInputDialog(CmsUnitManagementPane.this, TR.get("The message") + " \"" + newName + "\" " + TR.get("already exists. If you wish to overwrite it press OK, otherwise please enter a different title:"),newName);
							if (newName.equals(input)) {
								break;
							} else {
								newName = input;
							}
						}
						
						((SequenceBuffer)sequence).setTitle(newName);
					}
					
					try {						
						// Progress uses the title as first edited, even if the loop above renamed
						// the sequence.
						initializeProgressDisplay("Sending \"" + title + "\"", 3);
						librarian.sendItem(sequence);
						displayProgress(++progressValue);
						displayDriver.everythingWorkingPerfectly();						
						displayProgress(++progressValue);
						return true;
					} catch (IOException e) {
						alert(TR.get("Unable to insert message into ") + ControlCenter.CMS_NAME + TR.get(" library: ") + e.toString());
						clearProgress();
						e.printStackTrace();
						return false;
					}
				}
			};
		});
		toolbar.add(button);
		button.setToolTipText(TR.get("Edit the selected message."));

		button = new JButton(TR.get("Delete"), EasyIcon.getIcon("images/button_delete.png"));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				Object selectedValue = activeLibraryList.getSelectedValue();
				if (selectedValue == null) {
					alert(TR.get("You must select a message in order to delete it."));
					return;
				}
				
				String title = selectedValue.toString();
				
				// Blocked from deletion: the default message, any Quick Pick, and any message
				// named by a time- or data-based schedule.
				if (defaultSequence.equals(selectedValue)) {
					alert(TR.get("You may not delete the default message."));
				}
				else if (quickPicks.contains(selectedValue)) {
					alert(TR.get("The message you want to delete is in the Quick Picks library. Please remove it from Quick Picks before deleting it."));
				}
				else {
					boolean inASchedule = false;
					for (Schedule s : timeBasedSchedules) {
						if (title.equals(s.getScheduledSequence()))
							inASchedule = true;
					}

					for (Schedule s : dataBasedSchedules) {
						if (title.equals(s.getScheduledSequence()))
							inASchedule = true;
					}
					
					if (inASchedule) {
						alert(TR.get("The message \"") + title + TR.get("\" is in a schedule. Please delete the schedule before deleting this message."));
						return;
					}
					else {
						int choice=JOptionPane.showOptionDialog(CmsUnitManagementPane.this, TR.get("Are you sure that you want to delete the selected message?"), TR.get("Choose"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new String [] {TR.get("Cancel"),TR.get("Delete")}, null);
						// Option 0 is "Cancel", because the custom button order puts Cancel first.
						// Closing the dialog returns -1 and goes on to delete.
						if(choice==0)
							return;
						try {
							setGuiBusy(true);
							initializeProgressDisplay(TR.get("Deleting") + " \"" + title + "\"", 2);
							displayProgress(++progressValue);
							// Preview rendering is stopped and cleared before the delete, so the
							// preview does not keep drawing a message that is being removed.
							previewRenderer.setRender(false);
							previewPanel.clearBoard();
							librarian.deleteItem(title);
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						return;
					}
				}
			}
		});
		toolbar.add(button);
		button.setToolTipText(TR.get("Delete the selected message."));
		
		activeLibraryListModel = new DefaultListModel();
		activeLibraryList = new JList(activeLibraryListModel);
		activeLibraryList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only the final selection triggers a fetch. Changes made while the selection is
				// still adjusting are skipped.
				if(!e.getValueIsAdjusting()) {
					try {
						Object item = activeLibraryList.getSelectedValue();
						// Programmatic list changes during a reset must not fire fetches, so they
						// are ignored while resetInProgress is set.
						if(item!=null && !resetInProgress) {
							setGuiBusy(true);
							String title = item.toString();
							// If a progress display is already running, this joins it instead of
							// starting a new 2-step display.
							if (progressMax == -1)
								initializeProgressDisplay(TR.get("Fetching ") + title, 2);
							librarian.requestItem(title);
							displayProgress(++progressValue);
						}
					} catch (IOException ex) {
						alert(TR.get("Error fetching message: ") + ex);
						clearProgress();
						ex.printStackTrace();
					}
				}
			}
		});
		
		activeLibraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
        JScrollPane sp = new JScrollPane(activeLibraryList);
        libraryPanel.add(sp);
		
		JPanel statusBar = new JPanel();
		rootPane.add(statusBar);
		statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.LINE_AXIS));

		progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		statusBar.add(progressBar);
		progressBar.setAlignmentY(0);
		progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
		progressBar.setBorderPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setStringPainted(false);
		
		encryptedStatusLabel = new JLabel(EasyIcon.getIcon("images/icon_locked.png"));
		encryptedStatusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		encryptedStatusLabel.setAlignmentY(0);
		encryptedStatusLabel.setVisible(false);
		statusBar.add(encryptedStatusLabel);

		connectionStatusLabel = new JLabel("Benchmarking...");
		statusBar.add(connectionStatusLabel);
		connectionStatusLabel.setAlignmentY(0);
		connectionStatusLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(), BorderFactory.createEmptyBorder(2, 4, 2, 4)));
		
		mousePane = new JPanel();
		// The mouse pane is the top layer (2). Its background is fully transparent and it is
		// non-opaque, so it catches mouse events without hiding the controls.
		add(mousePane, new Integer(2));
		
		mousePane.setLayout(new BoxLayout(mousePane, BoxLayout.PAGE_AXIS));

		mousePane.setBackground(new Color(0, 255, 0, 0));
		mousePane.setOpaque(false);
		mousePane.addMouseMotionListener(this);
		mousePane.addMouseListener(this);
	}

}
