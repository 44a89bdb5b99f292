package com.seltanex.controlcenter;

import com.seltanex.events.SourceDaemon2;
import com.seltanex.formats.Annotation;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.ConnectionManager;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.scheduler.Schedule;
import com.seltanex.scheduler.SingletonSchedule;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ProgressListener;
import com.seltanex.util.Utilities;

import java.awt.CardLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends javax.swing.JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient {
        
        private javax.swing.JPanel rootPane;
        private javax.swing.JPanel mousePane;
        private com.seltanex.gui.TransparentLabel glassPane;
        
        private DisplayDriverProtocol displayDriver;
        private SchedulerProtocol scheduler;
        private SourceProtocol sourceDaemon;
        private InfoProtocol infoDaemon;
        private DisplayFontManager fontManager;
        private Sequence currentMessage = null;

        private MonthCalendar scheduleCalendar;
        private LinkedList<MonthCalendar> laterMonthCalendars = new LinkedList<MonthCalendar>();
        private LinkedList<MonthCalendar> earlierMonthCalendars = new LinkedList<MonthCalendar>();
        private Vector<Schedule> timeBasedSchedules = new Vector<Schedule>();
        private Vector<Schedule> dataBasedSchedules = new Vector<Schedule>();

        private javax.swing.JPanel calendarPanel;
        private CardLayout calendarLayout;
        private javax.swing.JLabel calendarHeading;

        private DataSourcesListModel dataSourcesListModel;
        
        private ScheduleEditorFrame timeBasedScheduleEditor;
        private ScheduleEditorFrame dataBasedScheduleEditor;
        
        private javax.swing.Timer displayRefreshTimer;

        private volatile int progressValue = -1;
        public MappedActionQueue downloadedFiles = new MappedActionQueue();



        private ConnectionManager connectionManager; 
        private String connectionAddress;

        public String softwareVersion = "";

        public int boardWidth;
        public int boardHeight;


        public HashMap<String, String> configurationVariables = new HashMap<String, String>();
        private HashMap<String, String> defaultConfigurationValues = new HashMap<String, String>();


        private HashMap<String, Integer> dataSourceSubscriptions = new HashMap<String, Integer>();
        private HashMap<String, Integer> dataSourceSubscriptionIDs = new HashMap<String, Integer>();



	/**
	 * Each schedule is checked against every known time-based and data-based schedule, and one
	 * that conflicts with any of them is skipped without notice; the progress bar still advances
	 * once per input schedule, so it always reaches schedules.size().
	 */
	private void importSchedules(List<Schedule> schedules) throws IOException {
		int pid = initializeProgressDisplay(TR.get("Importing Schedules..."), schedules.size());
            
		int i = 1;
		for (Schedule s : schedules) {
			boolean conflicts = false;
                    
			// The data-based list is only scanned when no time-based conflict was found, because
			// one conflict is enough to skip the schedule.
			for(Schedule cs : timeBasedSchedules) {
				if (s.conflicts(cs)) {
					conflicts = true;
					break;
				}
			}
                
			if (!conflicts) {
				for(Schedule cs : dataBasedSchedules) {
					if (s.conflicts(cs)) {
						conflicts = true;
						break;
					}
				}
			}

			if (!conflicts)
				scheduler.send(s);

			displayProgress(i++);
		}

		clearProgress(pid);
	}


        /**
         * Only time-based schedules that are not data driven and are active at the current second
         * are considered; if several are active, the last one in the list is the one named in the
         * alert.
         */
        public void warnIfScheduleIsActive() {

                Schedule active = null;
                // Schedules are compared in seconds, not milliseconds.
                long now = System.currentTimeMillis()/1000;
                
                for(int i = 0; i < timeBasedSchedules.size(); i++) {
                        Schedule s = timeBasedSchedules.get(i);

                        if (!s.isDataDriven() && s.isActive(now)) {
                                active = s;
                        }
                        else {
                                System.out.println("\tschedule does not conflict: " + s);
                        }
                }

                if (active != null) {
                        System.out.println("Drat!");
                        alert(TR.get("There is currently an active schedule. Active schedules take priority over the default message, so you will not see the default message which you have set until the active schedule expires or is deleted. (schedule: ") + active + ")");
                }
        }

        /**
         * All three layers get the same rectangle, so the glass and mouse panes cover the root
         * pane exactly; y is reset to 0 so they start at the top of this pane rather than at its
         * offset inside the parent.
         */
        public void doLayout() {
                java.awt.Rectangle r = getBounds();
                r.y = 0;
                if (rootPane!=null) rootPane.setBounds(r);
                if (glassPane!=null) glassPane.setBounds(r);
                if (mousePane!=null) mousePane.setBounds(r);
        }
        
        public boolean useLocalServer() {
                return false;
        }
        
        public SourceDaemon2 getLocalSourceDaemon() {
                return null;
        }
        
        public String getRemoteHostName() {
                return connectionAddress;
        }
        
        public ConnectionManager getConnectionManager() {
                return connectionManager;
        }
        
        public boolean useSharedConnection() {
                return true;
        }

        public void addListener(EventsPacketHandler h) {
                sourceDaemon.addListener(h);
        }
        public void removeListener(EventsPacketHandler h) {
                sourceDaemon.removeListener(h);
        }

        /**
         * The two arrays are parallel: sourceID[i] is paired with argument[i], and the pair is
         * keyed as "source::::argument" in the subscription counts.
         */
        public void subscribeToDataSource(String[] sourceID, String argument[]) {
                
                // eliminate any we've already subscribed to.
                ArrayList<Integer> subscribeTo = new ArrayList<Integer>();
                for (int i = 0; i < sourceID.length; i++) {
                        String key = sourceID + "::::" + argument;
                        if (!dataSourceSubscriptions.containsKey(key)) {
                                subscribeTo.add(i);
                        }
                }
                
                // Only the pairs chosen above are sent, so the request arrays can be shorter than
                // the input arrays; with none chosen, a request of length zero is still sent.
                String[] sources = new String[subscribeTo.size()];
                String[] args = new String[subscribeTo.size()];
                int[] ids = new int[subscribeTo.size()];
                for (int i = 0; i < subscribeTo.size(); i++) {
                        sources[i] = sourceID[subscribeTo.get(i)];
                        args[i] = argument[subscribeTo.get(i)];
                }
                
                try {
                        sourceDaemon.subscribeData(0, boardWidth, boardHeight, 1, 1, sources.length, sources, args, ids);
                        
                        // Each key's count goes up by one per subscribe call, so that unsubscribe
                        // can cancel only when the last user leaves.
                        synchronized(dataSourceSubscriptions) {
                                for (int i = 0; i < subscribeTo.size(); i++) {
                                        String key = sourceID[i] + "::::" + argument[i];
                                        if (dataSourceSubscriptions.containsKey(key)) {
                                                dataSourceSubscriptions.put(key, dataSourceSubscriptions.get(key) + 1);
                                        }
                                        else {
                                                dataSourceSubscriptions.put(key, 1);
                                        }
                                }
                        }
                } catch (IOException ex) {
                        alert(TR.get("Unable to get the needed data sources:") + " " + ex);
                }
        }

        /**
         * An unknown key returns at once without contacting the daemon.
         */
        public void unsubscribeToDataSource(String sourceID, String argument) {
                
                String key = sourceID + "::::" + argument;
                
                synchronized(dataSourceSubscriptions) {
                        if (!dataSourceSubscriptions.containsKey(key)) return;
                }
                
                try {
                        sourceDaemon.cancelSubscription(dataSourceSubscriptionIDs.get(key));
                
                        synchronized(dataSourceSubscriptions) {
                                // A count of 1 or less removes the key, so the next subscribe
                                // starts again from 1.
                                int count = dataSourceSubscriptions.get(key);
                                if (count <= 1) dataSourceSubscriptions.remove(key);
                                else dataSourceSubscriptions.put(key, count - 1);
                        }
                } catch (IOException ex) {
                        alert(TR.get("Unable to unsubscribe from") + " " + sourceID + ": " + ex);
                }
        }

        /**
         * The lookup order is the cached value, then the remote value, then the built-in default,
         * then the empty string; the result is never null.
         */
        public String getConfiguration(String id) {
                String val = configurationVariables.get(id);
                
                if (val != null) {
                        return val;
                }

                // A one-element array serves as both the result holder and the monitor, so the
                // callback, which runs on another thread, can hand back the value and wake this
                // thread.
                final String value[] = new String[1];
                requestConfigurationVariable(id, new AugmentedRunnable() {
                                public void run(Object o) {
                                        synchronized(value) {
                                                value[0] = o.toString();
                                                value.notify();
                                        }
                                }
                        });

                synchronized(value) {
                        // The loop re-checks value[0] after every wake-up, so an early or spurious
                        // wake-up does not end the wait; at most three 10-second waits are made,
                        // 30 seconds in all, and this blocks the calling thread for that long.
                        for (int i = 0; value[0] == null && i < 3; i++) { // wait a max of 30 seconds
                                try {
                                        value.wait(10000);
                                }
                                catch (Exception ign) {}
                        }
                }
                if (value[0] != null) {
                        return value[0];
                }

                // When no reply arrives in time, the default map is used; the remote value is not
                // stored in configurationVariables here.
                val = defaultConfigurationValues.get(id);
                
                return (val != null) ? val : "";

        }
        
        public void setFlashingBeaconsOn(boolean on) {
                try {
                        infoDaemon.sendConfiguration("Flashing Beacons", on ? "on" : "off");
                } catch (Exception ex) {
                        alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
                }
        }

        /**
         * The control mode is sent first, and then the lamp state to match it; for "auto" the
         * lamps are switched on only if the current message has a FlashingBeaconsAnnotation.
         */
        public void setFlashingBeaconsControl(String state) {
                try {
                        infoDaemon.sendConfiguration("Flashing Beacons Control", state);

                        if ("on".equals(state)) {
                                infoDaemon.sendConfiguration("Flashing Beacons", "on");
                        }
                        if ("off".equals(state)) {
                                infoDaemon.sendConfiguration("Flashing Beacons", "off");
                        }
                        if ("auto".equals(state)) {
                                boolean on = false;

                                // This reads currentMessage, so "auto" expects a message to be
                                // loaded; any exception raised here goes to the handler below and
                                // is shown as an alert.
                                for (Annotation a : currentMessage.getAnnotations()) {
                                        if (a instanceof FlashingBeaconsAnnotation) {
                                                on = true;
                                        }
                                }

                                infoDaemon.sendConfiguration("Flashing Beacons", on ? "on" : "off");
                        }
                
                } catch (Exception ex) {
                        alert(TR.get("Unable to set the signal lamp state:") + " " + ex);
                }
        }

        public void setEventScheduleEditor() {
                if (dataBasedScheduleEditor != null) {
                        javax.swing.SwingUtilities.invokeLater(eventEditorSetter);
                }
        }

        EventEditorSetter eventEditorSetter = new EventEditorSetter();
        class EventEditorSetter implements Runnable {
                public void run() {
                        // The set is copied under the list's lock and then handed to the editor on
                        // the Swing thread, so the editor gets a sorted snapshot that later list
                        // changes do not alter.
                        Set<Schedule> s = null;
                        
                        synchronized(dataBasedSchedules) {
                                s = new TreeSet<Schedule>(dataBasedSchedules);
                        }
                        
                        dataBasedScheduleEditor.editor.setSchedules(s);
                }
        }

        public void setTimeBasedScheduleEditor() {
                if (timeBasedScheduleEditor != null) {
                        javax.swing.SwingUtilities.invokeLater(timeBasedEditorSetter);
                }
        }

        TimeBasedEditorSetter timeBasedEditorSetter = new TimeBasedEditorSetter();
        class TimeBasedEditorSetter implements Runnable {
                public void run() {
                        Set<Schedule> s = null;
                        
                        synchronized(timeBasedSchedules) {
                                s = new TreeSet<Schedule>(timeBasedSchedules);
                        }

                        timeBasedScheduleEditor.editor.setSchedules(s);
                }
        }

        /**
         * An empty softwareVersion, meaning the version is not yet known, makes this return false.
         */
        public boolean softwareVersionLaterThan(String version) {

                        if ("".equals(softwareVersion) ||
                            !Utilities.compareVersions(softwareVersion, version))
                                return false;

                return true;
        }

        /**
         * The arguments are in the opposite order from softwareVersionLaterThan, and there is no
         * check for an empty version here.
         */
        public boolean softwareVersionEarlierThan(String version) {
                return Utilities.compareVersions(version, softwareVersion);
        }

        public void setScheduleCalendar() {
                SwingUtilities.invokeLater(scheduleSetter);
        }

        ScheduleSetter scheduleSetter = new ScheduleSetter();
        class ScheduleSetter implements Runnable {
                public void run() {
                        int dayCount = scheduleCalendar.getDayCount();
                        long startDate = scheduleCalendar.getFirstDate();
                        scheduleCalendar.getLastDate();

                        // Each day gets one byte, holding one bit for each of its eight three-hour
                        // periods, plus the set of schedules that touch any of those periods.
                        byte[] days = new byte[dayCount];
                        Set<Schedule>[] scheduleLoads = (Set<Schedule>[]) new Set[dayCount];
                        for(int i = 0; i < dayCount; i++) {
                                scheduleLoads[i] = new TreeSet<Schedule>();
                        }

                        long d = startDate;

                        // each day is split into eight three-hour periods, one bit per period
                        SingletonSchedule period = new SingletonSchedule(0, d, d + 10799, "");

                        // Period p covers seconds d + p*10800 through d + p*10800 + 10799, where
                        // 10800 is three hours. For example, p = 13 belongs to day 13/8 = 1 and
                        // sets bit 13%8 = 5, which is 15:00 to 17:59 of the second day measured
                        // from startDate.
                        for (int p = 0; p < 8*dayCount; p++) {
                                for(Schedule s : timeBasedSchedules) {
                                        period.setDates(d + p*10800, d + p*10800 + 10799);

                                        // Priority is ignored here, so the calendar shows every
                                        // schedule that overlaps a period, even one that another
                                        // schedule would outrank.
                                        if (s.conflictsNoPriority(period)) {
                                                scheduleLoads[p/8].add(s);
                                                days[p/8] |= 1 << (p%8);
                                        }
                                }
                        }

                        scheduleCalendar.setDays(days);
                        scheduleCalendar.setSchedules(scheduleLoads);
                        scheduleCalendar.repaint();
                }
        }

        /**
         * Months are numbered 0 to 11 here. Moving forward from month 11 gives year + 12/12 = year
         * + 1 and month 12%12 = 0; from any other month the year stays the same.
         */
        public void goToNextCalendar() {
                MonthCalendar current = scheduleCalendar;
                // A calendar that was already built and left by going back is reused, so the
                // history behaves like a browser's back and forward stacks.
                if (laterMonthCalendars.size() > 0) {
                        scheduleCalendar = laterMonthCalendars.removeLast();
                }
                else {
                        int year = scheduleCalendar.getYear();
                        int month = scheduleCalendar.getMonth();
        
                        scheduleCalendar = 
                                new MonthCalendar(this,
                                                  year + (month+1)/12, (month+1)%12,
                                                  fontManager,
                                                  scheduler,
                                                  dataSourcesListModel);
                        scheduleCalendar.setBoardSize(boardWidth, boardHeight);
                        calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
                }

                calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
                setScheduleCalendar();
                calendarHeading.setText(scheduleCalendar.getHeading());
                        
                // The month being left is pushed onto the earlier stack so that going back returns
                // to it.
                earlierMonthCalendars.add(current);
        }

        public void goToPreviousCalendar() {
                MonthCalendar current = scheduleCalendar;
                if (earlierMonthCalendars.size() > 0) {
                        scheduleCalendar = earlierMonthCalendars.removeLast();
                }
                else {
                        int year = scheduleCalendar.getYear();
                        int month = scheduleCalendar.getMonth();
        
                        // Integer division truncates toward zero, so (month-12)/12 is -1 only for
                        // month 0 (-12/12) and 0 for months 1 to 11 (for example -11/12 = 0);
                        // going back from month 0 gives year - 1 and month 11.
                        scheduleCalendar = 
                                new MonthCalendar(this,
                                                  year + (month-12)/12, month-1<0?11:month-1,
                                                  fontManager,
                                                  scheduler,
                                                  dataSourcesListModel);
                        scheduleCalendar.setBoardSize(boardWidth, boardHeight);
                        calendarPanel.add(scheduleCalendar, scheduleCalendar.getHeading());
                }
                
                calendarLayout.show(calendarPanel, scheduleCalendar.getHeading());
                setScheduleCalendar();
                calendarHeading.setText(scheduleCalendar.getHeading());

                laterMonthCalendars.add(current);
        }


        /**
         * userInputReceived is cleared before the dialog is queued, so a waiting thread cannot see
         * the answer to an earlier error.
         */
        public void commErrorAbortRetry(String error, Object lock) {
                userInputReceived = false;

                SwingUtilities.invokeLater(new AbortPopup(error, lock));
        }

        private volatile boolean userWantsToAbort = false;
        private volatile boolean userInputReceived = false;

        class AbortPopup implements Runnable {
                
                String text;
                Object lock;
                
                public AbortPopup(String text, Object lock) {
                        this.text = text;
                        this.lock = lock;
                }

                public void run() {
                        int ret = JOptionPane.
                                showOptionDialog(null,
                                                 text,
                                                 "Communications Error",
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.ERROR_MESSAGE,
                                                 null,
                                                 new String[] { TR.get("Abort"), TR.get("Retry") },
                                                 TR.get("Retry"));

                        // Option 0 is "Abort"; "Retry", or closing the dialog (which returns -1),
                        // counts as not aborting.
                        userWantsToAbort = (ret == 0);
                        userInputReceived = true;

                        // The answer flags are written before notifyAll, so a thread woken on lock
                        // reads the new values.
                        synchronized(lock) {
                                lock.notifyAll();
                        }
                }
        }
        
        
        /**
         * The progress total is 2 steps, and progressValue is advanced once here; when
         * initiateProgress is false the shared counter continues from where an earlier display
         * left it.
         */
        public void setDefaultMessage(String messageTitle, boolean initiateProgress) {
                try {
				if (initiateProgress)
					initializeProgressDisplay(TR.get("Setting Default Message to") + " \"" + messageTitle + "\"", 2);

                        scheduler.setDefaultSequence(messageTitle);
				displayProgress(++progressValue);
                    
                        // The refresh timer is restarted with a 1-second initial delay so the
                        // display is read back after the scheduler has had a moment to switch
                        // messages.
                        displayDriver.everythingWorkingPerfectly();
                        displayRefreshTimer.setInitialDelay(1000);
                        displayRefreshTimer.restart();
                } catch (IOException ex) {
                        alert(TR.get("Cannot set the default message:") + " " + ex);
                }
        }

        public void setOverrideMessage(String messageTitle, boolean initiateProgress) {
                try {
				if (initiateProgress)
					initializeProgressDisplay(TR.get("Setting Override Message to") + " \"" + messageTitle + "\"", 2);

                        scheduler.setOverrideSequence(messageTitle);
				displayProgress(++progressValue);
                    
                        displayDriver.everythingWorkingPerfectly();
                        displayRefreshTimer.setInitialDelay(1000);
                        displayRefreshTimer.restart();
                } catch (IOException ex) {
                        alert(TR.get("Cannot set the Override Message:") + " " + ex);
                }
        }

        public void clearOverrideMessage(boolean initiateProgress) {
                try {
				if (initiateProgress)
					initializeProgressDisplay(TR.get("Clearing the Override Message"), 2);

                        // An empty title is what clears the override.
                        scheduler.setOverrideSequence("");
				displayProgress(++progressValue);
                    
                        displayDriver.everythingWorkingPerfectly();
                        displayRefreshTimer.setInitialDelay(1000);
                        displayRefreshTimer.restart();
                } catch (IOException ex) {
                        alert(TR.get("Cannot set the Override Message:") + " " + ex);
                }
        }

        /**
         * The handler is queued under the file name before the request is sent, so a reply that
         * comes back quickly still finds its handler.
         */
        public void fetchFile(final String filename, AugmentedRunnable handler) {
                downloadedFiles.queueAction(filename, handler);
                try {
                        infoDaemon.getFile(filename);
                } catch (Exception ex) {
                        ex.printStackTrace();
                        alert(TR.get("Unable to fetch") + " " + filename + ": " + ex);
                }
        }
        
        public void fetchFile(final String full_filename) {
                downloadedFiles.queueAction(full_filename, new AugmentedRunnable() {
                                public void run(Object arg) {
                                        InfoFileManagementPacket p = (InfoFileManagementPacket) arg;
                                        int si = full_filename.lastIndexOf('/');
                                        String file_name = full_filename.substring(si+1);
                                        File destination = null;
                                        
                                        // On Linux the file goes straight to /tmp under its own
                                        // base name, replacing any file of that name; on other
                                        // systems the user picks the location.
                                        if (System.getProperty("os.name").equals("Linux")) {
                                                destination = new File("/tmp/" + file_name);
                                        }
                                        else {
                                                // Make the user pick a save location.
                                                JFileChooser fileChooser = new JFileChooser();
                                        
                                                fileChooser.setSelectedFile(new File(file_name));
                                                fileChooser.setCurrentDirectory(new File(ControlCenter.preferences.get("I Have The Power Save Directory", ".")));
                                                int ret = fileChooser.showSaveDialog(ControlCenter.frame);

                                                // 0 is JFileChooser.APPROVE_OPTION; only an approved
                                                // save updates the remembered directory.
                                                if (ret == 0) {
                                                        ControlCenter.preferences.put("I Have The Power Save Directory", fileChooser.getCurrentDirectory().getAbsolutePath());
                                                        destination = fileChooser.getSelectedFile();
                                                }
                                        }

                                        // the user cancelled the save dialog
                                        if (destination == null) {
                                                return;
                                        }
                                        
                                        try {
                                                p.writeFile(destination);
                                                System.out.println("Wrote " + full_filename + " to " + destination.getAbsolutePath());
                                        } catch (Exception ex) {
                                                alert(TR.get("Unable to write") + " " + destination.getAbsolutePath() + ": " + ex);
                                        }
                                }
                        });
                try {
                        infoDaemon.getFile(full_filename);
                } catch (Exception ex) {
                        ex.printStackTrace();
                        alert(TR.get("Unable to fetch") + " " + full_filename + ": " + ex);
                }
        }


        /**
         * The upload runs on its own thread so that the caller, which may be the Swing thread, is
         * not blocked while the file is sent.
         */
        public void putFile(final String destName, final File f) {
                Log.info("CMS", "putFile(%s, %s)", destName, f.getAbsolutePath());
                
                new Thread() {
                        public void run() {
                                long count = f.length();
                                // The progress maximum is the byte count plus 20, so the bar does
                                // not reach its end until the steps after the transfer are done;
                                // the cast to int limits the size the bar can show correctly.
                                int pid = initializeProgressDisplay(TR.get("Uploading") + " " + destName, (int) count + 20);

                                System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                                System.out.println("uploading...");
                                try {
                                        // The file is sent in chunks through a 256 KiB (1<<18
                                        // bytes) buffer.
                                        infoDaemon.putFile(destName, f, new byte[1<<18], new ProgressListener() {
                                                        public void progress(int done, int total) {
                                                                if (done > 0) displayProgress(done);
                                                                System.out.print("\r" + done + " of " + total);
                                                        }
                                                });
                                        // The executable flag of the local file is copied to the
                                        // remote copy, and an MD5 of the remote copy is then
                                        // requested.
                                        if (f.canExecute()) {
                                                infoDaemon.setFilePermissions(destName, true);
                                        }
                                        infoDaemon.requestMD5(destName);
                                }
                                catch (Exception ex) {
                                        System.out.println("");
                                        Log.warn("CMS", ex);
                                }
                                finally {
                                        // The progress display is cleared in every case, including
                                        // when the upload fails; failures are only logged, not
                                        // shown to the user.
                                        clearProgress(pid);
                                        System.out.println("");
                                }
                        }
                }.start();
        }

        public void setFileExecutable(String name) {
                try {
                        infoDaemon.setFilePermissions(name, true);
                }
                catch (Exception ex) {
                        ex.printStackTrace();
                        alert(TR.get("Unable to set file executable:") + " " + ex);
                }
        }

}
