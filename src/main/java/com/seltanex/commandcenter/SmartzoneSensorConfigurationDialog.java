/*
 * Lets the user manage which units act as sensors. setSources fills a list of the current sources,
 * and selecting an entry enables the Configure and Deactivate buttons. New Sensor offers the
 * active assets, sorted by name, and sends a MsgItsDataSources change carrying an addList.
 * Deactivate maps the selected sources back to assets and sends a removeList. The dialog never
 * edits its list itself; the list only changes when the next sources message arrives through
 * setSources.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ListDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.ThinVerticalStrut;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class SmartzoneSensorConfigurationDialog
{
    private static final String LOG_ID = "SmartZoneSensorConfigurationDialog";
    private JDialog dialog;
    private JTabbedPane tabs;

    /**
     * Backs the JList and is changed only inside setSources.
     */
    private final DefaultListModel<MsgItsDataSources.ItsSource> sensorListModel = new DefaultListModel<>();
    private JList<MsgItsDataSources.ItsSource> sensorList;
    /**
     * Units this dialog has already asked to add; entries are only added, and a unit already here
     * is not sent again.
     */
    private final ArrayList<PowerUnit> sensorUnits = new ArrayList<>();
    JButton newButton;
    JButton deactivateButton;
    JButton configureButton;

    public SmartzoneSensorConfigurationDialog() {
        createGui();
    }

    void createGui() {
        // Without the modal flag this constructor makes a non-modal dialog with no owner.
        dialog = new JDialog((Dialog)null, TR.get("Sensor Configuration"));
        dialog.setSize(1280,720);

        Container mainPane = dialog.getContentPane();
        mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.LINE_AXIS));

        tabs = new JTabbedPane();
        mainPane.add(tabs);

        sensorList = new JList<>(sensorListModel);
        JScrollPane sp = new JScrollPane(sensorList);

        tabs.add(TR.get("Units"), sp);

        // Each selection change re-runs selectionChanged so the buttons follow the selection.
        sensorList.addListSelectionListener(ev -> selectionChanged());

        Box bbox = Box.createVerticalBox();
        mainPane.add(bbox);
        JButton button;

        bbox.add(new ThinVerticalStrut(30));

        button = newButton = new JButton(TR.get("New Sensor"));
        bbox.add(button);
        button.addActionListener(  e -> newSensor(e) );
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));

        bbox.add(new ThinVerticalStrut(8));

        button = configureButton = new JButton(TR.get("Configure Sensor"));
        bbox.add(button);
        button.addActionListener(  e -> configureSensor(e) );
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        // Configure and Deactivate start disabled because nothing is selected yet.
        button.setEnabled(false);

        bbox.add(new ThinVerticalStrut(8));

        button = deactivateButton = new JButton(TR.get("Deactive Sensor"));
        bbox.add(button);
        button.addActionListener(  e -> deactivateSensor(e) );
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
        button.setEnabled(false);

        bbox.add(Box.createVerticalGlue());

        button = new JButton(TR.get("Done"));
        bbox.add(button);
        // Done only hides the dialog, so show() can bring the same one back later.
        button.addActionListener( e -> dialog.setVisible(false) );
        button.setAlignmentX(0.5f);
        button.setMaximumSize(new Dimension(1000, 80));
    }

    private void selectionChanged() {
        MsgItsDataSources.ItsSource sel = sensorList.getSelectedValue();
        // Any selection, single or multiple, enables both buttons.
        configureButton.setEnabled(sel != null);
        deactivateButton.setEnabled(sel != null);

    }

    private void newSensor(ActionEvent e) {
        Map<String, PowerUnit> assets = CommandCenter.getAssets();
        ArrayList<PowerUnit> active = new ArrayList<>();
        for (PowerUnit u : assets.values()) {
            // Only active assets are offered for activation.
            if (u.isActive()) {
                active.add(u);
            }
        }

        // The choices are sorted by unit name, ignoring case.
        Collections.sort(active, (a, b) -> a.getUnitName().compareToIgnoreCase(b.getUnitName()));

        ListDialog<PowerUnit> dialog = new ListDialog<>();
        PowerUnit selection = dialog.getSelection("Please choose a unit to activate as a sensor", "Select", active.toArray(PowerUnit.NULL_ARRAY), null);
        // Nothing is sent when no unit is chosen or when the unit was already added from this
        // dialog; contains compares with equals.
        if (selection != null && !sensorUnits.contains(selection)) {
            sensorUnits.add(selection);

            configureUnitAsSmartzoneSensor(selection);
        }
    }

    private void configureUnitAsSmartzoneSensor(PowerUnit selection) {
        Log.info(LOG_ID, "configureUnitAsSmartzoneSensor(%s)", selection);
        MsgItsDataSources msg = new MsgItsDataSources();
        // A message that is not a query, has null sources and carries a one-entry addList holding
        // the unit's solarnetID asks for a change rather than a listing.
        msg.query = false;
        msg.sources = null;
        msg.addList = new String[] { selection.solarnetID };

        try {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
    }

    private void deconfigureUnitAsSmartzoneSensor(List<PowerUnit> selection) {
        Log.info(LOG_ID, "configureUnitAsSmartzoneSensor(%s)", selection);
        MsgItsDataSources msg = new MsgItsDataSources();

        ArrayList<String> remove_list = new ArrayList<>();
        for (PowerUnit s: selection) {
            remove_list.add(s.solarnetID);
        }

        msg.query = false;
        msg.sources = null;
        // Every selected unit's solarnetID goes into a single removeList, so one message covers
        // the whole selection.
        msg.removeList = remove_list.toArray(new String[remove_list.size()]);

        try {
            CommandCenter.sendControlMessage(msg);
        }
        catch (Exception | Error ex) {
            Log.error(LOG_ID, ex);
        }
    }

    public void deactivateSensor(ActionEvent e) {
        // The JList keeps its default selection mode, which allows several sources to be selected
        // at once.
        List<MsgItsDataSources.ItsSource> selection = sensorList.getSelectedValuesList();

        // This guard covers a call with nothing selected even though the button is normally
        // disabled then.
        if (selection.isEmpty()) {
            CommandCenter.alert(TR.get("You must select a unit to deactivate."));
            return;
        }

        ArrayList<PowerUnit> sel = new ArrayList<>();
        for (MsgItsDataSources.ItsSource s: selection) {
            // Each source's id is used as the key for looking up its asset.
            sel.add(CommandCenter.getAsset(s.id));
        }

        deconfigureUnitAsSmartzoneSensor(sel);
    }

    public void configureSensor(ActionEvent e) {}

    public void show() {
        dialog.setVisible(true);
    }

    /**
     * Replaces the whole list on the event thread; a null source array empties it.
     */
    public void setSources(final MsgItsDataSources itsSources) {
        Log.info(LOG_ID, "Got the sources.");
        SwingUtilities.invokeLater(() -> {
            sensorListModel.clear();

            for (MsgItsDataSources.ItsSource i : itsSources.sources != null ? itsSources.sources : new MsgItsDataSources.ItsSource[0]) {
                sensorListModel.addElement(i);
            }
        });
    }
}
