/*
 * Fills a main-window tab with a toolbar and a table of organizations held by the inner
 * OrganizationModel. The constructor builds the GUI and then asks controlCenter for the list. The
 * reply comes back through organizationsList, which replaces the model rows on the event thread,
 * sorted by name. Creating a row or editing a cell records that organization in the model's
 * changed set. Save Changes checks the names, hands the set to controlCenter.updateOrganizations
 * and empties it. Switch To passes the selected organization's id and name to controlCenter, but
 * not while that organization is still unsaved.
 */
package com.seltanex.controlcenter;

import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * This panel occupies a "tab" in the main window of the ControlCenter and
 * lets the user view and edit information about the organizations that they have
 * access to.
 */
public class OrganizationManagementPage extends JPanel
{
    private static final long serialVersionUID = 1L;


    ControlCenter controlCenter;

    
    private JTable table;
    private OrganizationModel model;
    private JButton saveChangesButton;
    

    public OrganizationManagementPage(ControlCenter cs)
    {
        controlCenter = cs;



        createGUI();
        
        // The list is requested after createGUI, so the model already exists when
        // organizationsList is called.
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
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                model.createNewOrganization();
            }
        });
        toolbar.add(button);
        
        button = saveChangesButton = new JButton(TR.get("Save Changes"));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                saveChanges();
                saveChangesButton.setEnabled(false);
            }
        });
        toolbar.add(button);
        
        // Only setValueAt in the model enables this button again; creating a new organization does
        // not.
        saveChangesButton.setEnabled(false);
        
        toolbar.add(Box.createHorizontalStrut(32));
        
        button = new JButton(TR.get("Switch To"));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                ListSelectionModel sel = table.getSelectionModel();
                if(sel.isSelectionEmpty())
                {
                    ControlCenter.alert("You must select an organization to switch to.");
                    return;
                }
                    
                // This takes the lowest selected row when several are selected. It indexes orgData
                // directly, since no row sorter is installed and view rows equal model rows.
                MsgOrganizationList.Organization org = model.orgData.get(sel.getMinSelectionIndex());
                // createNewOrganization puts each new organization into changed, so it cannot be
                // switched to until it has been saved.
                if(model.changed.contains(org))
                {
                    ControlCenter.alert("You may not switch to an unsaved organization.");
                    return;
                }
                controlCenter.switchOrganization(org.id, org.name);
            }
        });
        toolbar.add(button);
        
        toolbar.add(Box.createHorizontalGlue());
        
        ButtonGroup view = new ButtonGroup();
        
        button = new JToggleButton(TR.get("All"));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                
            }
        });
        toolbar.add(button);
        view.add(button);
        
        button = new JToggleButton(TR.get("Enabled"));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                
            }
        });
        button.setSelected(true);
        toolbar.add(button);
        view.add(button);
        
        // So I'm using a JTable for this.....
        model = new OrganizationModel();
        table = new JTable(model);
        
        JScrollPane sp = new JScrollPane(table);
        panel.add(sp);

        // The very large preferred size lets the scroll pane claim all the space the page-axis
        // BoxLayout can give it.
        sp.setPreferredSize(new Dimension(8000, 8000));
    }
    
    protected void saveChanges()
    {
        for (MsgOrganizationList.Organization o : model.changed)
        {
            // A single changed organization with a null or empty name aborts the whole save.
            // Nothing is sent, and the changed set is kept so the user can fix the name and save
            // again.
            if(o.name == null || "".equals(o.name))
            {
                ControlCenter.alert(TR.get("Invalid username"));
                return;
            }
        }
        
        controlCenter.updateOrganizations(model.changed);
        model.changed.clear();
        
    }

    private class OrganizationModel extends AbstractTableModel 
    {
        private static final long serialVersionUID = 1L;

        private ArrayList<String> labels = new ArrayList<String>();
        ArrayList<MsgOrganizationList.Organization> orgData = new ArrayList<MsgOrganizationList.Organization>();
        /**
         * These are the organizations created or edited since the last save. Adding the same
         * object again does not duplicate it, so many edits to one row still send it once.
         */
        HashSet<MsgOrganizationList.Organization> changed = new HashSet<MsgOrganizationList.Organization>();
        
        /**
         * All four stay -1 until the constructor gives them their positions, in the same order the
         * labels are added.
         */
        int orgIndex = -1;
        int commentIndex = -1;
        int enabledIndex = -1;
        int unitCountIndex = -1;

        public OrganizationModel()
        {
            super();
            // Each i++ hands out the next column, so Organization is 0, Enabled is 1, Comment is 2
            // and Unit Count is 3. Reordering the label additions reorders the columns without
            // touching the other methods.
            int i = 0;
            labels.add(TR.get("Organization"));
            orgIndex = i++;
            
            labels.add(TR.get("Enabled"));
            enabledIndex = i++;
            
            labels.add(TR.get("Comment"));
            commentIndex = i++;
            
            labels.add(TR.get("Unit Count"));
            unitCountIndex = i++;
        }
        
        public void createNewOrganization()
        {
            MsgOrganizationList.Organization org = new MsgOrganizationList.Organization();
            org.enabled = true;
            changed.add(org);
            // The new row goes to the top with no name and is not re-sorted until a name is
            // entered. The comparator puts unnamed rows first anyway.
            orgData.add(0, org);
            fireTableRowsInserted(0, 0);
        }
        
        @Override
        public int getColumnCount()
        {
            return labels.size();
        }
        
        @Override
        public String getColumnName(int col)
        {
            return labels.get(col);
        }

        @Override
        public int getRowCount()
        {
            return orgData != null ? orgData.size() : 0;
        }
        
        @Override
        public Class<?> getColumnClass(int col) 
        {
            // Reporting Boolean and Integer makes JTable's default renderers draw a checkbox for
            // Enabled and a right-aligned number for Unit Count.
            if(col == enabledIndex)
                return Boolean.class;
            
            if(col == unitCountIndex)
                return Integer.class;
            
            return String.class;
        }
        
        @Override
        public boolean isCellEditable(int row, int col) 
        {
            // Unit Count is read-only, so setValueAt never has to handle that column.
            if(col == unitCountIndex)
                return false;
            
            return true;
        }
        
        @Override
        public Object getValueAt(int row, int col)
        {
            MsgOrganizationList.Organization org = orgData.get(row);
            
            if(col == orgIndex)
                return org.name;
            
            if(col == enabledIndex)
                return org.enabled;
            
            if(col == commentIndex)
                return org.comment;
            
            if(col == unitCountIndex)
                return org.unitCount;
            
            return null;
        }
        
        @Override
        public void setValueAt(Object value, int row, int col)
        {
            MsgOrganizationList.Organization org = orgData.get(row);
            
            if(col == orgIndex)
            {
                // Renaming re-sorts every row and fires a full data change, so the edited row can
                // move to a new position in the table.
                org.name = value.toString();
                sortOrganizations();
            }
            if(col == enabledIndex)
                org.enabled = (Boolean)value;
            if(col == commentIndex)
                org.comment = value.toString();
            
            // Every edit marks the organization changed, even one that writes back the same value.
            changed.add(org);
            saveChangesButton.setEnabled(true);
        }

        private void sortOrganizations()
        {
            Collections.sort(orgData, new Comparator<MsgOrganizationList.Organization>()
            {
                public int compare(MsgOrganizationList.Organization t1, MsgOrganizationList.Organization t2)
                {
                    // Null entries sort before non-null ones, and two nulls count as equal.
                    if(t1 == null || t2 == null)
                    {
                        if(t1 == t2)
                            return 0;
                        if(t1 == null)
                            return -1;
                        return 1;
                    }
                    
                    // Organizations without a name sort before named ones.
                    if(t1.name == null || t2.name == null)
                    {
                        if(t1.name == t2.name)
                            return 0;
                        return t1.name == null ? -1 : 1;
                    }
                    // String.compareTo is case-sensitive and compares character codes, so "Zeta"
                    // sorts before "alpha".
                    return t1.name.compareTo(t2.name);
                }
            });
            
            fireTableDataChanged();
        }
        
        public void setOrganizations(MsgOrganizationList.Organization[]data)
        {
            // The incoming array is copied into the existing list, so orgData keeps its identity
            // and the table sees one data-changed event from sortOrganizations.
            orgData.clear();
            for (MsgOrganizationList.Organization org : data)
                orgData.add(org);
            sortOrganizations();
        }
    };
    
    public void organizationsList(MsgOrganizationList msg)
    {
        // Server messages arrive off the event thread, so the model is replaced on it.
        SwingUtilities.invokeLater(() -> model.setOrganizations(msg.organizations));
    }
}
