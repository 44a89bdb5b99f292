/*
 * Builds the Swing page that lists the managed sign units and lets the user add, edit, delete or
 * open them in one of three layouts: icon grid, list or compact list. The starting layout comes
 * from a one-time view.cfg file if it can be read, otherwise from the "Unit Management View"
 * preference, and each view switch writes that preference back. createGui builds a fixed frame of
 * toolbar, logo strut and scroll pane once, while the unit cells inside unitsPanel are rebuilt
 * whenever the view changes. The iconView and compactView flags pick which of the three cell
 * builders runs, both at rebuild time and when a new unit is inserted.
 */
package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.DesktopIconLayout;
import com.seltanex.gui.IconButton;
import com.seltanex.gui.ImagePanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

public class SignPanelManagementPage extends ImagePanel implements ActionListener
{
    private static final long serialVersionUID = 1L;
    /**
     * Tag passed to Log.error when the background image cannot be applied.
     */
    private static final String LOG_ID = "CC3000";
    
    AbstractButton exitButton;
    
    IconButton newUnitButton;
    IconButton iconViewButton;
    IconButton listViewButton;
    IconButton compactListViewButton;

    ControlCenter controlCenter;
    /**
     * Together these pick the cell builder: iconView true means grid, otherwise compactView
     * chooses compact rows over full list rows.
     */
    boolean iconView;
    boolean compactView;

    /**
     * Empty spacer placed above the unit list. It is sized from the frame height when background
     * images are on, and collapsed otherwise.
     */
    Component logoStrut;

    /**
     * Holds one panel per unit. The view-switch methods clear it and refill it, and the delete
     * handlers remove single rows from it.
     */
    JPanel unitsPanel;


    /**
     * The background image is chosen before any layout exists, because the superclass constructor
     * takes it. The view flags are then settled before createGui reads them.
     */
    public SignPanelManagementPage(ControlCenter controlCenter) throws IOException
    {
        super(ControlCenter.preferences.getBoolean("Use Background Images", true) ? ControlCenter.getBackgroundImage() : null);

        this.controlCenter = controlCenter;
        
        File config_file = new File("view.cfg");

        // A readable view.cfg overrides the stored preference for this one start.
        if (config_file.canRead())
        {
            try
            {
                String cfg = FileUtils.slurp("view.cfg");
                // Any file content other than exactly "list" or "clist" selects the icon view.
                // compactView keeps its default of false in this branch.
                iconView = !("list".equals(cfg)) && !("clist".equals(cfg));
                // The file is deleted only after a successful read, so later starts fall back to
                // the preference. If slurp throws, the file stays in place.
                config_file.delete();
            }
            catch (Exception ex)
            {
                // A read failure falls back to the icon grid rather than aborting construction.
                iconView = true;
            }
        }
        else
        {
            // Unknown or missing values land in the final else branch and give the icon view.
            String view = ControlCenter.preferences.get("Unit Management View", "icon");
            
            if("list".equals(view))
            {
                iconView = false;
                compactView = false;
            }
            else if("clist".equals(view))
            {
                iconView = false;
                compactView = true;
            }
            else
            {
                iconView = true;
                compactView = false;
            }
        }

        
        createGui();
    }
    
    /**
     * Integer arithmetic on the current frame height. For a height of 850: (850-50)/5 = 160, and
     * 160-48 = 112 pixels. A height of 290 gives 0, and anything lower gives a negative height.
     */
    private final int calculateLogoStrutHeight()
    {
        return (ControlCenter.getFrameSize(false).height-50)/5-48;
    }

    /**
     * Toggles the background at runtime. It keeps the strut in step so the list starts below the
     * logo area only while the image is shown.
     */
    public void useBackgroundImage(boolean displayBackground)
    {
        logoStrut.setVisible(displayBackground);
        
        try
        {
            if(displayBackground)
            {
                setImage(ControlCenter.getBackgroundImage());
                int img_height = backgroundImage.getHeight(null);
                if(img_height == -1) img_height = 1129; // if we can't get the height, use this as a reasonable guideline
                
                // The same height formula as createGui, so toggling the image on restores the
                // original strut size. Minimum, preferred and maximum are all set, which stops
                // BoxLayout from stretching or shrinking the strut.
                Dimension d = new Dimension(0, calculateLogoStrutHeight());
                logoStrut.setMinimumSize(d);
                logoStrut.setPreferredSize(d);
                logoStrut.setMaximumSize(d);
            }
            else
            {
                // With no image the strut is forced to 0x0, so the list moves up to the top of the
                // page.
                setImage(null);
                
                Dimension d = new Dimension(0, 0);
                logoStrut.setMinimumSize(d);
                logoStrut.setPreferredSize(d);
                logoStrut.setMaximumSize(d);
            }
        }
        catch (Exception ex)
        {
            Log.error(LOG_ID, ex);
            ControlCenter.alert(TR.get("Unable to load background graphic."));
        }
    }

    public void createGui()
    {
        // BorderLayout gives the toolbar PAGE_START and the strut-plus-list column CENTER.
        setLayout(new BorderLayout());

        JPanel columns = unitsPanel = new JPanel();
        columns.setOpaque(false);
        // The grid uses DesktopIconLayout with 32 and 32 as its arguments. Both list views stack
        // one row panel per unit from top to bottom.
        if(iconView)
            columns.setLayout(new DesktopIconLayout(32, 32));
        else
            unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));

        // Every layer of the scroll pane is made transparent with no border, so the page's
        // background image shows through behind the units.
        JScrollPane sp = new JScrollPane(columns);
        sp.setOpaque(false);
        sp.setBorder(null);
        sp.getViewport().setOpaque(false);
        sp.setViewportBorder(null);

        // Horizontal scrolling is turned off, so the content must fit the viewport width. Vertical
        // scrolling appears only when the rows overflow.
        sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Each scroll-arrow or wheel step moves 22 pixels.
        sp.getVerticalScrollBar().setUnitIncrement(22);

        JPanel p1 = new JPanel();
        p1.setLayout(new BoxLayout(p1, BoxLayout.PAGE_AXIS));
        p1.setOpaque(false);
        
        // An anonymous bare JComponent is used, so the spacer paints nothing and only its fixed
        // sizes matter.
        logoStrut = new JComponent(){private static final long serialVersionUID = 1L;};

        if(ControlCenter.preferences.getBoolean("Use Background Images", true))
        {
            // add a strut to fill in the empty space of the logo panel.
            Dimension d = new Dimension(0, calculateLogoStrutHeight());
            
            logoStrut.setMinimumSize(d);
            logoStrut.setPreferredSize(d);
            logoStrut.setMaximumSize(d);
        }
        else
        {
            // The maximum here is 1x1, unlike the 0x0 that useBackgroundImage sets. The strut is
            // also hidden just below in this case.
            logoStrut.setMinimumSize(new Dimension(0, 0));
            logoStrut.setPreferredSize(new Dimension(0, 0));
            logoStrut.setMaximumSize(new Dimension(1, 1));
        }
        
        p1.add(logoStrut);
        // A hidden component takes no space in BoxLayout, so this line alone removes the gap when
        // backgrounds are disabled.
        logoStrut.setVisible(ControlCenter.preferences.getBoolean("Use Background Images", true));
        
        p1.add(sp);
        
        add(p1, BorderLayout.CENTER);

        // The initial fill appends every unit in sorted order, with position -1, and the built-in
        // entry comes last.
        UnitData[] units = getUnits();
        if(iconView)
            for(UnitData unit : units)
                createUnitButtons(unit, -1);
        else
            for(UnitData unit : units)
            {
                if(compactView)
                    createUnitButtons3(unit, -1);
                else
                    createUnitButtons2(unit, -1);
            }

        JPanel toolbar = new JPanel();
        toolbar.setOpaque(false);
        toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.LINE_AXIS));
        add(toolbar, BorderLayout.PAGE_START);

        AbstractButton button = newUnitButton = new IconButton(TR.get("Add Unit"), SolartechVsAgile.solartech ? EasyIcon.getIcon("images/icon_solartech_mb_add.png") : EasyIcon.getIcon("images/icon_agile_monument_sign_add.png"), false);
        toolbar.add(button);
        button.addActionListener(this);

        // The glue keeps "Add Unit" at the left edge and pushes the three view buttons to the
        // right.
        toolbar.add(Box.createHorizontalGlue());

        button = iconViewButton = new IconButton(TR.get("Icon View"), SolartechVsAgile.solartech ? EasyIcon.getIcon("images/icon_icon_view.png") : EasyIcon.getIcon("images/icon_icon_view.png"), false);
        toolbar.add(button);
        button.addActionListener(this);
        iconViewButton.setWrapText(false);

        button = listViewButton = new IconButton(TR.get("List View"), SolartechVsAgile.solartech ? EasyIcon.getIcon("images/icon_list_view.png") : EasyIcon.getIcon("images/icon_list_view.png"), false);
        toolbar.add(button);
        button.addActionListener(this);
        listViewButton.setWrapText(false);
        
        button = compactListViewButton = new IconButton(TR.get("Compact View"), EasyIcon.getIcon("images/icon_compact_list_view.png"), false);
        toolbar.add(button);
        button.addActionListener(this);
        compactListViewButton.setWrapText(false);
    }

    /**
     * Builds one grid cell: the unit icon, plus a column of edit and delete buttons for units that
     * are not system units. A position of 0 or more inserts the cell at that child index, and a
     * negative position appends it.
     */
    private void createUnitButtons(UnitData unit, int position)
    {
        final CmsUnitsData unitsData = controlCenter.unitsData;

        final JPanel buttons = new JPanel();
        if(position >= 0) 
            unitsPanel.add(buttons, position);
        else 
            unitsPanel.add(buttons);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
        buttons.setOpaque(false);

        // The label shown is unit.id, and the tooltip is the description. The handlers below read
        // the id back from the button text, so a rename shows up in later edits and deletes.
        final IconButton icon = new IconButton(unit.id, SolartechVsAgile.solartech ? EasyIcon.getIcon("images/message_board_icon.png") : EasyIcon.getIcon("images/icon_agile_monument_sign.png"), false);
        AbstractButton b = icon;
        buttons.add(b);
        b.setToolTipText(unit.description);

        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                manageUnit(unit, ev);
            }
        });

        // System units, such as the appended WiFi entry, get no edit or delete controls.
        if(!unit.systemUnit)
        {
            JPanel c = new JPanel();
            buttons.add(c);
            c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
            c.setOpaque(false);

            // The 14-pixel strut pushes the small buttons down, away from the top of the large
            // icon.
            c.add(Box.createVerticalStrut(14));
            b = new IconButton(EasyIcon.getIcon("images/button_wrench_small.png"));
            c.add(b);
            b.setToolTipText(TR.get("Edit the unit."));
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // The dialog is filled from the entry stored under the icon's current text,
                    // not from the captured unit. That way it sees the result of earlier renames.
                    String oldId = icon.getText();
                    NewCmsUnitDialog d = new NewCmsUnitDialog(ControlCenter.frame, 
                            unitsData, 
                            unitsData.getCmsUnit(oldId), 
                            false, false);
                    UnitData newUnit = d.getNewUnit();
                    if(newUnit != null)
                    {
                        // The edited unit is stored first. The old id is deleted only when it
                        // differs, so an unchanged id is never deleted right after being saved.
                        unitsData.setCmsUnit(newUnit);
                        if(!newUnit.id.equals(oldId))
                        {
                            icon.setText(newUnit.id);
                            unitsData.deleteCmsUnit(oldId);
                        }
                        icon.setToolTipText(newUnit.description);
                        // Only the connection fields are copied onto the captured unit object,
                        // which is what later icon clicks pass to manageUnit.
                        unit.connectionAddress = newUnit.connectionAddress;
                        unit.connectionType = newUnit.connectionType;
                        unit.password = newUnit.password;
                    }
                }
            });

            b = new IconButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
            c.add(b);
            b.setToolTipText(TR.get("Delete the unit."));
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    // On a confirmed delete, the stored unit is removed by its current id and only
                    // this cell is taken off the panel. revalidate and repaint are needed because
                    // the panel is already on screen.
                    int choice = JOptionPane.showConfirmDialog(ControlCenter.frame, TR.get("Are you sure that you would like to delete")+" "+icon.getText()+"?", TR.get("Delete Unit"), JOptionPane.YES_NO_OPTION);

                    if(choice == JOptionPane.YES_OPTION)
                    {
                        unitsData.deleteCmsUnit(icon.getText());
                        unitsPanel.remove(buttons);
                        unitsPanel.revalidate();
                        unitsPanel.repaint();
                    }
                }
            });

            c.add(Box.createVerticalGlue());
        }
    }

    /**
     * Builds one full list row: the edit and delete column (or a spacer), the icon, then the
     * description label. Positions work as in the grid builder.
     */
    private void createUnitButtons2(final UnitData unit, int position)
    {
        final CmsUnitsData unitsData = controlCenter.unitsData;

        final JPanel buttons = new JPanel();
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        if(position >= 0) 
            unitsPanel.add(buttons, position);
        else 
            unitsPanel.add(buttons);
        // A left-aligned FlowLayout keeps each row packed to the left. The LEFT_ALIGNMENT set
        // above lines rows up inside the vertical BoxLayout.
        buttons.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttons.setOpaque(false);

        final IconButton icon = new IconButton(unit.id, SolartechVsAgile.solartech ? EasyIcon.getIcon("images/message_board_icon.png") : EasyIcon.getIcon("images/icon_agile_monument_sign.png"), true);

        // For system units, the else branch adds a 22-pixel strut in place of the button column,
        // so their icons start near where the other rows place theirs.
        if(!unit.systemUnit)
        {
            JPanel c = new JPanel();
            buttons.add(c);
            c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
            c.setOpaque(false);

            c.add(Box.createVerticalStrut(14));
            
            AbstractButton b;
            b = new IconButton(EasyIcon.getIcon("images/button_wrench_small.png"));
            c.add(b);
            b.setToolTipText(TR.get("Edit the unit."));
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    String oldId = icon.getText();
                    NewCmsUnitDialog d = new NewCmsUnitDialog(ControlCenter.frame, 
                            unitsData, 
                            unitsData.getCmsUnit(oldId), 
                            false, false);
                    UnitData newUnit = d.getNewUnit();
                    if(newUnit != null)
                    {
                        unitsData.setCmsUnit(newUnit);
                        if(!newUnit.id.equals(oldId))
                        {
                            icon.setText(newUnit.id);
                            unitsData.deleteCmsUnit(oldId);
                        }
                        icon.setToolTipText(newUnit.description);
                        unit.connectionAddress = newUnit.connectionAddress;
                        unit.connectionType = newUnit.connectionType;
                        unit.password = newUnit.password;
                    }
                }
            });

            b = new IconButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
            c.add(b);
            b.setToolTipText(TR.get("Delete the unit."));
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    int choice = JOptionPane.showConfirmDialog(ControlCenter.frame, TR.get("Are you sure that you would like to delete")+" "+icon.getText()+"?", TR.get("Delete Unit"), JOptionPane.YES_NO_OPTION);

                    if(choice == JOptionPane.YES_OPTION)
                    {
                        unitsData.deleteCmsUnit(icon.getText());
                        unitsPanel.remove(buttons);
                        unitsPanel.revalidate();
                        unitsPanel.repaint();
                    }
                }
            });

            c.add(Box.createVerticalGlue());
        }
        else
            buttons.add(Box.createHorizontalStrut(22));

        AbstractButton b = icon;
        buttons.add(b);

        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                manageUnit(unit, ev);
            }
        });

        JLabel location = new JLabel(unit.description);
        buttons.add(location);
        // The label is drawn in RGB 96,144,255. XOR with BOLD flips the bold bit: a plain font
        // becomes bold and a bold font becomes plain.
        location.setForeground(new Color(96, 144, 255));
        Font f = location.getFont();
        location.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
        location.setVerticalAlignment(SwingConstants.BOTTOM);
        location.setAlignmentY(1.0f);
        Dimension d = location.getPreferredSize();
        Insets m = icon.getMargin();
        // The label height is the icon height minus the button's top margin, and the text sits at
        // the bottom. For example, a 48-pixel icon with a 2-pixel top margin gives a 46-pixel
        // label, so the description lines up with the lower edge of the icon.
        location.setPreferredSize(new Dimension(d.width, icon.getIconHeight()-m.top));
    }

    /**
     * Builds one compact single-line row from small icons, in this order: spacer, edit, spacer,
     * delete, spacer, unit icon, spacer, description, glue.
     */
    private void createUnitButtons3(final UnitData unit, int position)
    {
        final CmsUnitsData unitsData = controlCenter.unitsData;

        final JPanel buttons = new JPanel();
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        if(position >= 0) 
            unitsPanel.add(buttons, position);
        else 
            unitsPanel.add(buttons);
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.LINE_AXIS));
        buttons.setOpaque(false);
        buttons.setBorder(null);

        final IconButton icon = new IconButton(unit.id, SolartechVsAgile.solartech ? EasyIcon.getIcon("images/message_board_icon_small.png") : EasyIcon.getIcon("images/icon_agile_monument_sign_small.png"), true);

        // Each spacer overrides all three size methods to return 6x1. BoxLayout then cannot grow
        // or shrink it, and it keeps a fixed 6-pixel gap.
        JComponent strut = new JComponent(){private static final long serialVersionUID = 1L; @Override public Dimension getMinimumSize() { return new Dimension(6, 1); } @Override public Dimension getPreferredSize() { return new Dimension(6, 1); } @Override public Dimension getMaximumSize() { return new Dimension(6, 1); }};
        strut.setAlignmentY(1.0f);
        buttons.add(strut);

        // Edit and delete are added in separate checks so that spacers can sit between them. For
        // system units, each missing button is replaced by a 22x1 rigid area, which keeps the icon
        // column in line across rows.
        if(!unit.systemUnit)
        {
            AbstractButton b;
            b = new IconButton(EasyIcon.getIcon("images/button_wrench_small.png"));
            buttons.add(b);
            // Every item in the row uses Y alignment 1.0, which bottom-aligns them in the
            // horizontal BoxLayout.
            b.setAlignmentY(1.0f);
            b.setToolTipText(TR.get("Edit the unit."));
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    String oldId = icon.getText();
                    NewCmsUnitDialog d = new NewCmsUnitDialog(ControlCenter.frame, 
                            unitsData, 
                            unitsData.getCmsUnit(oldId), 
                            false, false);
                    UnitData newUnit = d.getNewUnit();
                    if(newUnit != null)
                    {
                        unitsData.setCmsUnit(newUnit);
                        if(!newUnit.id.equals(oldId))
                        {
                            icon.setText(newUnit.id);
                            unitsData.deleteCmsUnit(oldId);
                        }
                        icon.setToolTipText(newUnit.description);
                        unit.connectionAddress = newUnit.connectionAddress;
                        unit.connectionType = newUnit.connectionType;
                        unit.password = newUnit.password;
                    }
                }
            });
        }
        else
            buttons.add(Box.createRigidArea(new Dimension(22, 1)));

        strut = new JComponent(){private static final long serialVersionUID = 1L; @Override public Dimension getMinimumSize() { return new Dimension(6, 1); } @Override public Dimension getPreferredSize() { return new Dimension(6, 1); } @Override public Dimension getMaximumSize() { return new Dimension(6, 1); }};
        strut.setAlignmentY(1.0f);
        buttons.add(strut);

        if(!unit.systemUnit)
        {
            AbstractButton b;
            b = new IconButton(EasyIcon.getIcon("images/button_delete_red_small.png"));
            buttons.add(b);
            b.setAlignmentY(1.0f);
            b.setToolTipText(TR.get("Delete the unit."));
            b.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    int choice = JOptionPane.showConfirmDialog(ControlCenter.frame, TR.get("Are you sure that you would like to delete")+" "+icon.getText()+"?", TR.get("Delete Unit"), JOptionPane.YES_NO_OPTION);

                    if(choice == JOptionPane.YES_OPTION)
                    {
                        unitsData.deleteCmsUnit(icon.getText());
                        unitsPanel.remove(buttons);
                        unitsPanel.revalidate();
                        unitsPanel.repaint();
                    }
                }
            });
        }
        else
            buttons.add(Box.createRigidArea(new Dimension(22, 1)));
        
        strut = new JComponent(){private static final long serialVersionUID = 1L; @Override public Dimension getMinimumSize() { return new Dimension(6, 1); } @Override public Dimension getPreferredSize() { return new Dimension(6, 1); } @Override public Dimension getMaximumSize() { return new Dimension(6, 1); }};
        strut.setAlignmentY(1.0f);
        buttons.add(strut);

        // The unit icon is added after both button slots, so it starts at the same x position in
        // every compact row.
        AbstractButton b = icon;
        buttons.add(b);

        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                manageUnit(unit, ev);
            }
        });
        b.setAlignmentY(1.0f);
        
        strut = new JComponent(){private static final long serialVersionUID = 1L; @Override public Dimension getMinimumSize() { return new Dimension(6, 1); } @Override public Dimension getPreferredSize() { return new Dimension(6, 1); } @Override public Dimension getMaximumSize() { return new Dimension(6, 1); }};
        strut.setAlignmentY(1.0f);
        buttons.add(strut);

        JLabel location = new JLabel(unit.description);
        buttons.add(location);
        location.setForeground(new Color(96, 144, 255));
        Font f = location.getFont();
        location.setFont(f.deriveFont(f.getStyle() ^ Font.BOLD));
        location.setVerticalAlignment(SwingConstants.BOTTOM);
        location.setAlignmentY(1.0f);
        Dimension d = location.getPreferredSize();
        Insets m = icon.getMargin();
        // Compared with the full list, the label is 8 pixels wider and carries a left border of 4
        // and a bottom border of 3 inside the same height.
        location.setPreferredSize(new Dimension(d.width+8, icon.getIconHeight()-m.top));
        location.setBorder(BorderFactory.createEmptyBorder(0, 4, 3, 0));

        // The glue takes up any spare width, so the row stays packed at the left instead of
        // spreading out.
        buttons.add(Box.createHorizontalGlue());
    }

    public void manageUnit(final UnitData unit, ActionEvent ev)
    {
        int modifiers = ev.getModifiers();

        // The second argument is true for a plain click and false when Ctrl is held during the
        // click.
        controlCenter.manageCmsUnit(unit, (modifiers & ActionEvent.CTRL_MASK) != ActionEvent.CTRL_MASK);
    }

    /**
     * One handler serves every toolbar button. It dispatches on the identity of the event source.
     */
    public void actionPerformed(ActionEvent ev)
    {
        Object source = ev.getSource();
        
        if(source == newUnitButton)
        {
            NewCmsUnitDialog d = new NewCmsUnitDialog(ControlCenter.frame, controlCenter.unitsData, false, false);

            UnitData unit = d.getNewUnit();
            // A null from the dialog means there is nothing to add, and nothing changes.
            if(unit != null)
            {
                controlCenter.unitsData.addCmsUnit(unit);
                // The list is re-read after adding so the new unit is in the array. If the search
                // returns a negative index, the row builder appends the cell instead.
                UnitData[] units = getUnits();
                // This inserts a cell for the view that is currently active.
                int position = Arrays.binarySearch(units, unit);
                // This depends on the flags that the switch methods set, so a new cell matches the
                // view currently shown.
                if(iconView)
                    createUnitButtons(unit, position);
                else if(compactView)
                    createUnitButtons3(unit, position);
                else
                    createUnitButtons2(unit, position);
            }
        }

        // Each view button rebuilds the panel from scratch, even when that view is already active.
        if(source == iconViewButton)
        {
            switchToIconView();
        }

        if(source == listViewButton)
        {
            switchToListView();
        }
        
        if(source == compactListViewButton)
        {
            switchToCompactListView();
        }
        
        if(source == exitButton)
        {
            System.exit(0);
        }
    }

    /**
     * Returns the stored units sorted with controlCenter as the comparator, plus one extra
     * built-in WiFi entry. The result has length n+1 and is never empty.
     */
    public UnitData[] getUnits()
    {
        UnitData[] real_units = controlCenter.unitsData.getCmsUnits();
        // Sorts the array returned by getCmsUnits in place.
        Arrays.sort(real_units, controlCenter);

        // add SolarTech WiFi to list of units to manage
        int count = real_units.length;

        // here we fake a wifi unit. It spoofs an IP address but we'll use the string to determine if
        // it is the wifi unit.
        UnitData wifi = new UnitData("WiFi", "secure", "172.29.173.1", "This Value is irrelevant, it's only used for testing equality to the constant; it means that multiple units share the IP address and the user needs to be asked for it on the basis of the unit's provided UNIQUE ID.", "A unit using SolarTech WiFi to connect.");
        wifi.loadProperties();
        // Marked as a system unit so that every builder leaves out its edit and delete controls.
        wifi.systemUnit = true;
        
        // The WiFi entry is added after sorting, so it is always last, whatever the comparator
        // would say.
        UnitData[] units = new UnitData[real_units.length+1];
        System.arraycopy(real_units, 0, units, 0, count);
        units[count] = wifi;
        
        return units;
    }

    /**
     * Each switch follows the same steps. It sets the flags, swaps the layout, clears and refills
     * the panel, refreshes it, and stores the choice so the next construction opens this view.
     */
    private void switchToIconView()
    {
        iconView = true;
        compactView = false;

        // The layout is replaced before refilling, so the new cells are added under the manager
        // they were built for.
        unitsPanel.setLayout(new DesktopIconLayout(32, 32));
        unitsPanel.removeAll();

        UnitData[] units = getUnits();
        for(UnitData unit : units)
            createUnitButtons(unit, -1);

        unitsPanel.revalidate();
        unitsPanel.repaint();

        // The stored value "icon" is one of the three strings the constructor recognises, along
        // with "list" and "clist".
        ControlCenter.preferences.put("Unit Management View", "icon");
    }

    private void switchToListView()
    {
        iconView = false;
        compactView = false;

        unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));
        unitsPanel.removeAll();
        
        UnitData[] units = getUnits();
        for(UnitData unit : units)
            createUnitButtons2(unit, -1);

        unitsPanel.revalidate();
        unitsPanel.repaint();

        ControlCenter.preferences.put("Unit Management View", "list");
    }
    
    private void switchToCompactListView()
    {
        iconView = false;
        compactView = true;

        unitsPanel.setLayout(new BoxLayout(unitsPanel, BoxLayout.PAGE_AXIS));
        unitsPanel.removeAll();
        
        UnitData[] units = getUnits();
        for(UnitData unit : units)
            createUnitButtons3(unit, -1);

        unitsPanel.revalidate();
        unitsPanel.repaint();

        ControlCenter.preferences.put("Unit Management View", "clist");
    }
}
