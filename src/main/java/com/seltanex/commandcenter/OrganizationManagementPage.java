/*
 * Shows the organizations known to the command center in an editable Swing table, with a toolbar
 * to create, save, filter and switch organizations. The constructor builds the GUI and then asks
 * the command center for the list, whose reply arrives in organizationsList and is handed to the
 * model on the event thread. The model keeps every organization and the enabled ones in sorted
 * lists, and rebuilds two filtered lists from them. The table reads one filtered list or the
 * other, depending on the All/Enabled toggle held in viewDisabledUnits. Cell edits collect
 * organizations in the model's changed set, which saveChanges sends back through the command
 * center.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList.Organization;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

public class OrganizationManagementPage extends JPanel implements ControlCenterTab
{
    private static final long serialVersionUID = 1L;
    
    CommandCenter controlCenter;
    
    private JTable table;
    private OrganizationModel model;
    private JButton saveChangesButton;
    
    /**
     * True while the All toggle is selected; getRowCount and getRow then read the filtered list of
     * all organizations instead of the filtered enabled ones.
     */
    private boolean viewDisabledUnits = false;
    
    private JLabel unitCountLabel;
    
    private JTextField searchField;
    /**
     * Placeholder shown in the search field while it is empty and unfocused; getFilterText treats
     * this exact text as an empty filter.
     */
    protected final String filterInstructions = TR.get("Search Organizations...");
    
    public OrganizationManagementPage(CommandCenter cs)
    {
        controlCenter = cs;
        
        // The GUI, and with it the model, is built before the request, so a reply handled by
        // organizationsList finds model already set.
        createGUI();
        
        controlCenter.requestSolarnetOrganizations();
    }

    private void createGUI()
    {
        AbstractButton button;
        
        JPanel panel = this;
        panel.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        
        JPanel toolbar = new JPanel();
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
        panel.add(toolbar);
        
        button = new JButton(TR.get("Create New"));
        // The lambda reads model only when clicked, so it can be wired up here although model is
        // created further down.
        button.addActionListener(ev -> model.createNewOrganization());
        toolbar.add(button);
        
        button = saveChangesButton = new JButton(TR.get("Save Changes"));
        button.addActionListener(ev -> 
        { 
            saveChanges();
            saveChangesButton.setEnabled(false);
        });
        toolbar.add(button);
        saveChangesButton.setEnabled(false);
        
        toolbar.add(Box.createHorizontalStrut(32));
        
        button = new JButton(TR.get("Switch To"));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                // The table has no row sorter, so the selected view row is also the index that
                // model.getRow expects.
                ListSelectionModel sel = table.getSelectionModel();
                if(sel.isSelectionEmpty())
                    CommandCenter.alert("You must select an organization to switch to.");
                else
                {
                    MsgOrganizationList.Organization org = model.getRow(sel.getMinSelectionIndex());
                    // Organizations with unsaved edits, and new ones not yet saved, are refused
                    // here.
                    if(model.changed.contains(org))
                        CommandCenter.alert("You may not switch to an unsaved organization.");
                    else
                    {
                    	// The switch runs on a new thread, so the Swing event thread does not wait
                    	// for it.
                    	new Thread(()-> controlCenter.switchOrganization(org.id, org.name)).start();
                    }
                }
            }
        });
        toolbar.add(button);
        
        toolbar.add(Box.createHorizontalGlue());
        
        toolbar.add(Box.createHorizontalStrut(256));

        unitCountLabel = new JLabel();
        toolbar.add(unitCountLabel);

        toolbar.add(Box.createHorizontalStrut(128));
        
        toolbar.add(Box.createHorizontalGlue());
        
        // The group keeps the All and Enabled toggles mutually exclusive.
        ButtonGroup view = new ButtonGroup();

        button = new JToggleButton(TR.get("All"));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                viewDisabledUnits = true;
                // The row count and row lookup depend on the flag just changed, so the table must
                // re-query the whole model.
                model.fireTableDataChanged();
            }
        });
        toolbar.add(button);
        view.add(button);

        button = new JToggleButton(TR.get("Enabled"));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                viewDisabledUnits = false;
                model.fireTableDataChanged();
            }
        });
        // Enabled starts selected, which matches the initial false value of viewDisabledUnits.
        button.setSelected(true);
        toolbar.add(button);
        view.add(button);
        
        searchField = new JTextField(42);
        searchField.setToolTipText(TR.get("A quick filter to apply to the units' names and descriptions, press <ENTER> to activate."));
        // The placeholder is set before the document listener is added, so this setText does not
        // run a filter while model is still null.
        searchField.setText(filterInstructions);
        toolbar.add(searchField);
        // On <ENTER>, switch straight to the organization if the filter leaves exactly one
        searchField.addActionListener(
            e -> {
                filterOrganizations(getFilterText());
                // visibleOrgData holds every match whether enabled or not, so a single matching
                // disabled organization is also switched to, even in the Enabled view.
                if(model.visibleOrgData.size() == 1){
                    SwingUtilities.invokeLater(()->{
                        Organization org = model.visibleOrgData.get(0);
                        new Thread(()-> {
                            controlCenter.switchOrganization(org.id,org.name);
                            // After the switch completes, the main tab at index 1 is selected back
                            // on the event thread.
                            SwingUtilities.invokeLater(()->{controlCenter.mainTabs.setSelectedIndex(1);});
                        }).start();
                    });
                }
            }
        );
        searchField.setForeground(Color.gray);
        
        searchField.addFocusListener(new FocusListener()
        {
            @Override
            public void focusLost(FocusEvent event)
            {
                // An emptied field gets the grey placeholder back when focus leaves.
                if("".equals(searchField.getText()))
                {
                    searchField.setText(filterInstructions);
                    searchField.setForeground(Color.gray);
                }
            }
            
            @Override
            public void focusGained(FocusEvent event)
            {
                if(filterInstructions.equals(searchField.getText()))
                {
                    // Clearing the placeholder fires the document listener, which filters with an
                    // empty string and so shows every row.
                    searchField.setText("");
                }
                searchField.setForeground(Color.black);
            }
        });
        
        // Every text change re-filters at once; the placeholder text maps to an empty filter
        // through getFilterText. All these calls need model, created below, to exist before any
        // text change.
        searchField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void removeUpdate(DocumentEvent event)
            {
                filterOrganizations(getFilterText());
            }
            
            @Override
            public void insertUpdate(DocumentEvent event)
            {
                filterOrganizations(getFilterText());
            }
            
            @Override
            public void changedUpdate(DocumentEvent event)
            {
                filterOrganizations(getFilterText());
            }
        });
        
        button = new JButton("Clr");
        button.setToolTipText(TR.get("Clear the current filter"));
        toolbar.add(button);
        button.addActionListener( e -> clearFilter());

        model = new OrganizationModel();
        table = new JTable(model);
        table.getColumnModel().getColumn(0).setPreferredWidth(384);
        table.getColumnModel().getColumn(model.enabledIndex).setPreferredWidth(42);
        table.getColumnModel().getColumn(model.commentIndex).setPreferredWidth(1024);
        table.getColumnModel().getColumn(model.unitCountIndex).setPreferredWidth(128);
        
        JScrollPane sp = new JScrollPane(table);
        panel.add(sp);
        
        sp.setPreferredSize(new Dimension(8000, 8000));
    }

    private void filterOrganizations(String filter)
    {
        this.model.filterOrganizations(filter);
    }

    protected void clearFilter()
    {
        // Setting the placeholder text already fires the document listener with an empty filter;
        // the explicit calls that follow repeat the empty filter and refresh the table.
        searchField.setText(filterInstructions);
        searchField.setForeground(Color.gray);
        filterOrganizations("");
        setVisibleOrgs();
    }

    private void setVisibleOrgs()
    {
        model.fireTableDataChanged();
    }

    protected String getFilterText()
    {
        String text = searchField.getText();
        if(filterInstructions.equals(text))
        {
           return "";
        }
        return text;
    }
    
    protected void saveChanges()
    {
        // Any organization with a null or empty name stops the save, and nothing is sent; the
        // changed set is kept as it is.
        for(MsgOrganizationList.Organization o : model.changed)
        {
            if(o.name == null || "".equals(o.name))
            {
                CommandCenter.alert(TR.get("Invalid username"));
                return;
            }
        }
        
        controlCenter.updateOrganizations(model.changed);
        // The set is emptied after being handed over, so the next save only carries edits made
        // from now on.
        model.changed.clear();
    }
    

    /**
     * Table model over shared Organization objects: cell edits change those objects directly.
     * Column positions are held in the index fields so that getValueAt and setValueAt can tell
     * columns apart, whichever optional column is present.
     */
    private class OrganizationModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        private final ArrayList<String> labels = new ArrayList<String>();
        /**
         * orgData holds every organization and enabledOrgData the enabled subset; both are kept
         * sorted by name. The two visible lists are rebuilt from orgData by filterOrganizations.
         */
        ArrayList<MsgOrganizationList.Organization> orgData = new ArrayList<MsgOrganizationList.Organization>();
        ArrayList<MsgOrganizationList.Organization> visibleOrgData = new ArrayList<>();
        ArrayList<MsgOrganizationList.Organization> enabledOrgData = new ArrayList<MsgOrganizationList.Organization>();
        ArrayList<MsgOrganizationList.Organization> visibleEnabledOrgData = new ArrayList<>();
        /**
         * Organizations edited or created since the last save; saveChanges sends exactly this set.
         */
        HashSet<MsgOrganizationList.Organization> changed = new HashSet<MsgOrganizationList.Organization>();
        
        
        /**
         * Each index stays -1 until its column is added; serverIndex stays -1 when the server
         * column is left out, and no real column number matches -1.
         */
        int orgIndex = -1;
        int commentIndex = -1;
        int enabledIndex = -1;
        int unitCountIndex = -1;
        int serverIndex = -1;
        int ntcipIndex = -1;
        
        public OrganizationModel()
        {
            int index = 0;
            
            labels.add(TR.get("Organization"));
            // Columns end up as Organization 0, Enabled 1, NTCIP 2, Comment 3, Unit Count 4 and,
            // when App.hasThePower is set, Server 5.
            orgIndex = index++;
            
            labels.add(TR.get("Enabled"));
            enabledIndex = index++;

            labels.add("NTCIP");
            ntcipIndex = index++;

            labels.add(TR.get("Comment"));
            commentIndex = index++;
            
            labels.add(TR.get("Unit Count C/A/T"));
            unitCountIndex = index++;
            
            if(App.hasThePower)
            {
                labels.add(TR.get("Server"));
                serverIndex = index++;
            }
        }

        public void createNewOrganization()
        {
            Organization org = new Organization();
            // A new organization starts enabled, so it shows up in both the All and the Enabled
            // views.
            org.enabled = true;
            org.enterprise = true;

            // Marking it changed at once means the next save sends it even if no cell is edited.
            // Creating it does not enable the Save button; the first edit through setValueAt does.
            changed.add(org);
            // It goes to the top of every list, ignoring the current filter and sort order, so the
            // inserted row 0 is valid in either view.
            orgData.add(0, org);
            enabledOrgData.add(0, org);
            visibleOrgData.add(0,org);
            visibleEnabledOrgData.add(0,org);
            fireTableRowsInserted(0, 0);
        }
        
        public int getColumnCount()
        {
            return labels.size();
        }


        public String getColumnName(int col)
        {
            return labels.get(col);
        }


        public int getRowCount()
        {
            if(viewDisabledUnits)
                return visibleOrgData != null ? visibleOrgData.size() : 0;
            else
                return visibleEnabledOrgData != null? visibleEnabledOrgData.size() : 0;
        }

        
        public Class<?> getColumnClass(int col)
        {
            // Returning Boolean makes JTable show check boxes for these columns and pass Boolean
            // values to setValueAt, which the casts there rely on.
            if(col == enabledIndex || col == ntcipIndex)
            {
                return Boolean.class;
            }
            else if(col == unitCountIndex)
            {
                return String.class;
            }
            else
            {
                return String.class;
            }
        }


        public boolean isCellEditable(int row, int col)
        {
            // Unit counts and server are read-only; the name, enabled flag, NTCIP flag and comment
            // can all be edited.
            if(col == unitCountIndex || col == serverIndex)
                return false;
            return true;
        }
        
        
        public MsgOrganizationList.Organization getRow(int row)
        {
            // Rows are indexed into whichever filtered list the toggle selects, so the same row
            // number can mean a different organization after the view changes.
            return viewDisabledUnits ? visibleOrgData.get(row) : visibleEnabledOrgData.get(row);
        }

        
        public Object getValueAt(int row, int col)
        {
            MsgOrganizationList.Organization org = getRow(row);
            
            if(col == orgIndex)
            {
                return org.name;
            }
            else if(col == enabledIndex)
            {
                return org.enabled;
            }
            else if(col == commentIndex)
            {
                return org.comment;
            }
            else if(col == unitCountIndex)
            {
                // For example 3 connected, 5 active and 7 undeleted units show as "3 / 5 / 7".
                return String.format("%d / %d / %d",org.connectedUnitCount, org.activeUnitCount, org.undeletedUnitCount);
            }
            else if(col == serverIndex)
            {
                return org.masterServer;
            }
            else if(col == ntcipIndex)
            {
                return org.ntcip;
            }
            
            return null;
        }

        
        public void setValueAt(Object value, int row, int col)
        {
            // The organization is fetched before any re-sort, so the changed set below is given
            // the edited object even if a rename moves its row.
            MsgOrganizationList.Organization org = getRow(row);
            boolean value_changed = false;
            
            if(col == orgIndex)
            {
                if(!value.toString().equals(org.name))
                {
                    org.name = value.toString();
                    // A rename re-sorts, re-filters and refreshes the whole table, so the row may
                    // move or drop out under the current filter.
                    sortOrganizations();
                    value_changed = true;
                }
            }

            if(col == enabledIndex)
            {
                boolean new_val = (Boolean)value;
                if(org.enabled != new_val)
                    value_changed = true;
                // Only the flag is set here; the visible lists are not rebuilt, so the row keeps
                // its place until the next filter or sort.
                org.enabled = new_val;
            }

            if(col == commentIndex)
            {
                // A null comment compares unequal to anything typed, so even entering an empty
                // string marks the organization changed.
                if(!value.toString().equals(org.comment))
                {
                    value_changed = true;
                    org.comment = value.toString();
                }
            }

            if(col == ntcipIndex)
            {
                boolean new_val = (Boolean)value;
                if(org.ntcip != new_val)
                    value_changed = true;
                org.ntcip = new_val;
            }

            if(value_changed)
            {
                changed.add(org);
                saveChangesButton.setEnabled(true);
            }
        }
        
        
        private void sortOrganizations()
        {
            // Null entries and null names sort first. The names themselves are compared with
            // String.compareTo, which is case-sensitive, so "Zeta" sorts before "alpha" because
            // upper-case letters have lower code points.
            Comparator<MsgOrganizationList.Organization> comparator = new Comparator<MsgOrganizationList.Organization>()
            {
                @Override
                public int compare(Organization t1, Organization t2)
                {
                    // Nulls sort first; an organization with a null name sorts before named ones.
                    if(t1 == null || t2 == null)
                    {
                        if(t1 == t2)
                        {
                            return 0;
                        }
                        else
                        {
                            if(t1 == null)
                                return -1;
                            else
                                return 1;
                        }
                    }
                    else
                    {
                        if(t1.name == null || t2.name == null)
                            return t1.name == t2.name ? 0 : (t1.name == null ? -1 : 1);
                        return t1.name.compareTo(t2.name);
                    }
                }
            };
            Collections.sort(orgData, comparator);
            Collections.sort(enabledOrgData, comparator);
            // The visible lists are rebuilt from the re-sorted orgData with the current filter
            // text, so they follow the new order.
            filterOrganizations(getFilterText());
            fireTableDataChanged();
        }
        
        
        public void setOrganizations(MsgOrganizationList.Organization[] data)
        {
            orgData.clear();
            enabledOrgData.clear();
            
            // Replaces the whole list with the received array; enabledOrgData takes only
            // organizations whose enabled flag is set at this moment.
            for(MsgOrganizationList.Organization org : data)
            {
                orgData.add(org);
                if(org.enabled)
                    enabledOrgData.add(org);
            }
            sortOrganizations();
        }

        public void filterOrganizations(String filter)
        {
            String filter_text = filter.toLowerCase();
            visibleOrgData.clear();
            visibleEnabledOrgData.clear();
            for(Organization o:orgData)
            {
                // Matching is a case-insensitive substring test on the name only: the filter "ab"
                // keeps "Lab Corp". An organization with a null name is shown only when the filter
                // is empty.
                if(filter == null  || "".equals(filter) || (o.name != null && o.name.toLowerCase().indexOf(filter_text)!=-1))
                {
                    if (o.enabled)
                    {
                        // Matches go into the enabled list only if enabled, but into the full list
                        // in every case, so each view can be shown without filtering again.
                        visibleEnabledOrgData.add(o);
                    }
                    visibleOrgData.add(o);
                }            
            }
            fireTableDataChanged();
        }        
        
    }
    
    
    public void organizationsList(MsgOrganizationList msg)
    {
        // May be called off the event thread, so the model is replaced on it.
        SwingUtilities.invokeLater(() -> model.setOrganizations(msg.organizations));
        
        int org_count = 0;
        int active_count = 0;
        int undeleted_count = 0;
        // The totals are computed on the calling thread from the message itself and count only
        // enabled organizations. Two enabled organizations with 3 and 4 active and 10 and 5
        // undeleted units give "7 Active out of 15 Units in 2 Organizations", whatever disabled
        // ones hold.
        for(MsgOrganizationList.Organization org : msg.organizations)
        {
            if(org.enabled)
            {
                org_count++;
                active_count += org.activeUnitCount;
                undeleted_count += org.undeletedUnitCount;
            }
        }
        
        // The %,d pattern adds the default locale's digit grouping to each number.
        final String label_text = String.format("%,d Active out of %,d Units in %,d Organizations", active_count, undeleted_count, org_count);
        // Likewise the label is updated through invokeLater.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                unitCountLabel.setText(label_text);
            }
        });
    }
    
    
    public MsgOrganizationList.Organization[] getOrganizationList()
    {
        // Returns orgData in its current sorted order, including disabled and unsaved new
        // organizations, whatever filter or view is active.
        return model.orgData.toArray(new MsgOrganizationList.Organization[model.orgData.size()]);
    }
    
    
    @Override
    public void activeTab()
    {
        // Focusing the search field also clears the placeholder through its focus listener, ready
        // for typing.
        searchField.requestFocusInWindow();
    }
    
    
    @Override
    public void inactiveTab()
    {
        
    }

    public String getOrganizationId(String name){
        // Linear scan over all organizations; the first exact, case-sensitive name match wins, and
        // null is returned when none matches.
        for( MsgOrganizationList.Organization o : model.orgData)
        {
            if(name.equals(o.name)){
                return o.id;
            }
        }
        return null;
    }
}
