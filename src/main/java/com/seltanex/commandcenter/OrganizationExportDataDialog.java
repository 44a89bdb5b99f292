/*
 * Shows a modal dialog where the user picks a target file and delimited-text options, then writes
 * the organization's active, non-deleted power units as a header row plus one row per unit. The
 * static show method builds an instance, and its constructor copies the units and calls
 * showDialog, which hops onto the Swing event thread if needed. The modal ExportDataDialog blocks
 * until Export or Cancel is pressed. On Export, getData builds a String[][] that
 * TextExportUtil.export writes out. One TextExportUtil instance is shared: the dialog's listeners
 * change its separator, quote and line-ending settings, and export and the default file name both
 * read them afterwards.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Holds the inputs for one export run; each instance shows its dialog once, from the constructor,
 * so callers use the static show method rather than keeping a reference.
 */
class OrganizationExportDataDialog
{
    private final JFrame parent;
    private final String organization;
    private final Collection<PowerUnit> units;
    /**
     * Shared with ExportDataDialog, so option changes made in the dialog are the settings export
     * uses.
     */
    private final TextExportUtil exporter;
    
    
    /**
     * Fire-and-forget entry point: the instance is not kept, and all work happens inside the
     * constructor.
     */
    public static void show(JFrame parent, String organization, Collection<PowerUnit> units)
    {
        new OrganizationExportDataDialog(parent, organization, units);
    }
    
    private OrganizationExportDataDialog(JFrame parent, String organization, Collection<PowerUnit> units)
    {
        this.parent = parent;
        this.organization = organization;
        // Copied so the filtering in getData can remove entries without changing the caller's
        // collection.
        this.units = new ArrayList<>(units);
        exporter = new TextExportUtil();
        
        // Must run last, after all fields are set, because the dialog and the export read them.
        showDialog();
    }
    
    private void showDialog()
    {
        // Off the event thread, the same method is queued with invokeLater and the constructor
        // returns at once; the real work then happens on the event thread.
        if(!SwingUtilities.isEventDispatchThread())
            SwingUtilities.invokeLater(this::showDialog);
        else
        {
            // The dialog is modal and calls setVisible(true) inside its own constructor, so this
            // line blocks until the user presses Export or Cancel or closes the window.
            ExportDataDialog dialog = new ExportDataDialog(parent, exporter, organization);
            int retVal = dialog.getValue();
            // Closing the window leaves value at its initial 0, which equals CANCEL_OPTION, so
            // that path exports nothing.
            if(retVal == ExportDataDialog.EXPORT_OPTION)
            {
                // Either the file the user confirmed or a generated default in the home folder;
                // export deletes any existing file at that path before writing.
                File file = dialog.getFile();
                String[][] data = getData();
                try
                {
                    exporter.export(file, data);
                    JOptionPane.showConfirmDialog(parent,
                            "Successfully exported unit data to " + file.getAbsolutePath(),
                            "Export Unit Data", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE);
                }
                catch(IOException e)
                {
                    // Write or delete failures end up here; the dialog is already disposed, so
                    // only the alert is shown.
                    CommandCenter.alert(TR.get("Error exporting unit data: " + e.getLocalizedMessage()));
                }
            }
        }
    }
    
    /**
     * Returns a table of units.size()+1 rows by 5 columns, with row 0 the header. For example, 3
     * remaining units give a 4x5 array.
     */
    private String[][] getData()
    {
        // Deleted and inactive units are removed from the field copy itself, so the removal
        // persists on this instance.
        units.removeIf(PowerUnit::isDeleted);
        units.removeIf(unit-> !unit.isActive());
        // The local copy hides the field; sorting by unit name gives the file a stable
        // alphabetical row order.
        List<PowerUnit> units = new ArrayList<>(this.units);
        units.sort(Comparator.comparing(PowerUnit::getUnitName));
        
        String[][] data = new String[units.size() + 1][5];
        data[0][0] = "type";
        data[0][1] = "name";
        data[0][2] = "serial_number";
        data[0][3] = "controller_id";
        data[0][4] = "ip_address";
        
        int index = 1;
        for(PowerUnit unit : units)
        {
            // Column order must match the header in row 0: type, name, serial number, controller
            // id, address.
            int column = 0;
            data[index][column++] = getPowerUnitType(unit);
            data[index][column++] = unit.getUnitName();
            // A missing factory serial is filled in from the controller id; see
            // getPowerUnitFactorySerialNumber.
            data[index][column++] = getPowerUnitFactorySerialNumber(unit.unitData.factorySerialNumber, unit.unitData.solarcommID);
            data[index][column++] = unit.unitData.solarcommID;
            data[index][column] = unit.unitData.connectionAddress;
            index++;
        }
        return data;
    }
    
    /**
     * The checks run in order and the first match wins, so a subclass must be tested before any
     * type it extends. A unit that matches none of them yields an empty type cell.
     */
    private String getPowerUnitType(PowerUnit unit)
    {
        if(unit instanceof PowerUnitMessageBoard)
            return "Message Board";
        if(unit instanceof PowerUnitRadarSpeedTrailer)
            return "Speed Trailer";
        if(unit instanceof PowerUnitArrowBoard)
            return "Arrow Board";
        if(unit instanceof PowerUnitCamera)
            return "Camera";
        return "";
    }
    
    /**
     * Falls back to the controller id only when the factory serial is null or empty and the id is
     * non-empty. Example: factory "" and id "1234" give "SN-1234"; id "SN-1234" is returned
     * unchanged. If both are empty or null, the original factory value, possibly null, is
     * returned; format later writes null as an empty field.
     */
    private String getPowerUnitFactorySerialNumber(String factorySerialNumber, String solarCommID)
    {
        if((factorySerialNumber == null || factorySerialNumber.equals(""))
                && (solarCommID != null && !solarCommID.equals("")))
        {
            if(!solarCommID.startsWith("SN-"))
                return "SN-" + solarCommID;
            else
                return solarCommID;
        }
        return factorySerialNumber;
    }
    
    
    /**
     * A modal options form whose listeners write straight into the shared TextExportUtil. Callers
     * read getValue and getFile only after the constructor returns.
     */
    private static class ExportDataDialog extends JDialog implements ActionListener
    {
        static final int EXPORT_OPTION = 1;
        static final int CANCEL_OPTION = 0;
        
        /**
         * The home folder is both the base directory for the default file name and the basis for
         * the path field's width.
         */
        private static final String HOME_FOLDER = System.getProperty("user.home");
        private static final int HOME_FOLDER_LENGTH = HOME_FOLDER.length();
        private static final String EMPTY_STRING = "";
        private static final String SEPARATOR_COMMA_OPTION = "Comma";
        private static final String SEPARATOR_OTHER_OPTION = "Other";
        /**
         * Maps combo labels to separator characters; "Other" maps to null to mean the user types
         * the character into txtOtherSeparator.
         */
        private static final HashMap<String, Character> SEPARATOR_LOOKUP;
        /**
         * Maps separators to file extensions: tab gives .tab, comma gives .csv, everything else
         * gives .txt. The null key covers "Other".
         */
        private static final HashMap<Character, String> SEPARATOR_EXT_LOOKUP;
        private static final String[] SEPARATOR_OPTIONS;
        private static final int SEPARATOR_COMMA_OPTION_INDEX;
        
        static
        {
            SEPARATOR_LOOKUP = new HashMap<>();
            SEPARATOR_LOOKUP.put("Tab", '\t');
            SEPARATOR_LOOKUP.put("Comma", ',');
            SEPARATOR_LOOKUP.put("Semicolon", ';');
            SEPARATOR_LOOKUP.put("Space", ' ');
            SEPARATOR_LOOKUP.put("Other", null);
            SEPARATOR_EXT_LOOKUP = new HashMap<>();
            SEPARATOR_EXT_LOOKUP.put('\t', ".tab");
            SEPARATOR_EXT_LOOKUP.put(',', ".csv");
            SEPARATOR_EXT_LOOKUP.put(';', ".txt");
            SEPARATOR_EXT_LOOKUP.put(' ', ".txt");
            SEPARATOR_EXT_LOOKUP.put(null, ".txt");
            
            // Option order comes from HashMap key iteration, which is unspecified, so the comma's
            // position is found by search below rather than assumed.
            String[] options = new String[SEPARATOR_LOOKUP.size()];
            options = SEPARATOR_LOOKUP.keySet().toArray(options);
            SEPARATOR_OPTIONS = options;
            int index = 0;
            for(int i = 0; i < SEPARATOR_OPTIONS.length; i++)
            {
                if(SEPARATOR_OPTIONS[i].equalsIgnoreCase(SEPARATOR_COMMA_OPTION))
                {
                    index = i;
                    break;
                }
            }
            // Stays 0 if "Comma" were absent, which would select the first option instead.
            SEPARATOR_COMMA_OPTION_INDEX = index;
        }
        
        
        private final JFrame parent;
        private final TextExportUtil exporter;
        /**
         * Defaults to 0, the same as CANCEL_OPTION, until a button sets it.
         */
        private int value;
        /**
         * Null until the user confirms a path in the text field or through Browse; getFile then
         * falls back to a generated name.
         */
        private File file;
        private final String organization;
        
        private JPanel pnlFileExport;
        private JLabel lblFileExport;
        private JTextField txtFileExport;
        private JFileChooser fcFileExport;
        private JButton btnFileExport;
        
        private JPanel pnlExportOptions;
        private JLabel lblSeparator;
        private JComboBox<String> cbSeparator;
        private JTextField txtOtherSeparator;
        private JCheckBox chkbUseQuote;
        private JTextField txtQuote;        
        private ButtonGroup bgEOL;
        private JRadioButton rbUseWindowsEOL;
        private JRadioButton rbUseUnixEOL;

        private JPanel pnlOkCancel;
        private JButton btnOK;
        private JButton btnCancel;

        
        /**
         * Builds, sizes and shows the form in one call. Because the dialog is modal, the
         * constructor does not return until it is disposed.
         */
        ExportDataDialog(JFrame frame, TextExportUtil exporter, String organization)
        {
            super(frame, TR.get("Export Unit Data"), true);
            parent = frame;
            this.exporter = exporter;
            this.organization = organization;
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            initComponents();
            pack();
            // The free-text separator field appears only when the exporter's current separator is
            // none of the named choices; the default comma hides it.
            txtOtherSeparator.setVisible(!SEPARATOR_LOOKUP.containsValue(exporter.getSeparator()));
            // The quote character field is shown only while quote-all is on.
            txtQuote.setVisible(exporter.quoteAllText());
            setVisible(true);
        }
        
        public final int getValue()
        {
            return value;
        }
        
        /**
         * Returns the user's chosen file if there is one. Otherwise it builds
         * <home>/<org>_<yyyyMMddHHmm><ext>. For example, "North Yard #2" becomes "North_Yard_2",
         * because characters other than word characters and whitespace are removed and spaces
         * become underscores. The extension follows the separator chosen when this is called.
         */
        public final File getFile()
        {
            if(file != null)
                return file;
            
            String org = organization.trim().replaceAll("[^\\w\\s]", "")
                    .replace(" ", "_");
            String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            // A separator is added only when the home path does not already end with one, avoiding
            // a doubled separator.
            String fileStr = HOME_FOLDER + (HOME_FOLDER.endsWith(File.separator) ? EMPTY_STRING : File.separator)
                    + org + "_" + timestamp + getFileExtension(exporter.getSeparator());
            return new File(fileStr);
        }
        
        private void initComponents()
        {

            // export location group
            lblFileExport = new JLabel(TR.get("Export to:"));

            // Width is the home folder's length in columns, capped at 100.
            txtFileExport = new JTextField(EMPTY_STRING, Math.min(100, HOME_FOLDER_LENGTH));
            txtFileExport.addFocusListener(new FocusListener()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                }

                // The typed path is taken only when the field loses focus. A path that is empty or
                // equal to the home folder itself leaves the current file unchanged.
                @Override
                public void focusLost(FocusEvent e)
                {
                    String saveFileStr = txtFileExport.getText();
                    if(saveFileStr != null && !EMPTY_STRING.equals(saveFileStr) && !HOME_FOLDER.equals(saveFileStr))
                    {
                        File saveFile = new File(saveFileStr);
                        if(saveFile.exists())
                        {
                            int option = JOptionPane.showConfirmDialog(ExportDataDialog.this,
                                    "Overwrite existing file?",
                                    "File Already Exists",
                                    JOptionPane.YES_NO_OPTION);
                            // Only an explicit No rejects the path and keeps the previous file;
                            // Yes, or closing the prompt, accepts the overwrite.
                            if (option == JOptionPane.NO_OPTION)
                                return;
                        }
                        file = saveFile;
                    }

                }
            });

            fcFileExport = new JFileChooser();
            fcFileExport.setApproveButtonText("Select");
            fcFileExport.setApproveButtonToolTipText("Select file to save to");
            btnFileExport = new JButton("Browse...");
            btnFileExport.addActionListener((e) ->
            {
                // Preselects the previously chosen file so Browse opens where the last choice was.
                if(file != null)
                    fcFileExport.setSelectedFile(file);
                int retVal = fcFileExport.showSaveDialog(parent);
                if(retVal == JFileChooser.APPROVE_OPTION)
                {
                    File saveFile = fcFileExport.getSelectedFile();
                    if(saveFile.exists())
                    {
                        int option = JOptionPane.showConfirmDialog(this,
                                "Overwrite existing file?",
                                "File Already Exists",
                                JOptionPane.YES_NO_OPTION);
                        if (option == JOptionPane.NO_OPTION)
                            return;
                    }
                    // Keeps the text field and the file field in agreement, so a later focus-loss
                    // read of the field picks the same path.
                    txtFileExport.setText(saveFile.getAbsolutePath());
                    file = saveFile;
                }
            });
            pnlFileExport = new JPanel();
            pnlFileExport.setLayout(new FlowLayout(FlowLayout.LEFT));
            pnlFileExport.setPreferredSize(new Dimension(300, 50));
            pnlFileExport.add(lblFileExport);
            pnlFileExport.add(txtFileExport);
            pnlFileExport.add(btnFileExport);

            // separator group
            lblSeparator = new JLabel("Delimiter: ");

            txtOtherSeparator = new JTextField(Character.toString(exporter.getSeparator()), 2);
            txtOtherSeparator.addFocusListener(new FocusListener()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                }

                // Only the first non-blank character is used. For example, "|;" sets the separator
                // to '|'. Because of trim, a space cannot be entered here; it is reachable only
                // through the "Space" option.
                @Override
                public void focusLost(FocusEvent e)
                {
                    // set the separator only if the user entered a value
                    String val = txtOtherSeparator.getText().trim();
                    if(!val.equals(EMPTY_STRING))
                    {
                        char separator = val.charAt(0);
                        exporter.setSeparator(separator);
                        txtOtherSeparator.setText(Character.toString(separator));
                        // This listener is attached before cbSeparator is created further down, so
                        // the field may still be null.
                        if(cbSeparator != null)
                        {
                            if(SEPARATOR_LOOKUP.containsValue(separator))
                            {
                                // If the typed character matches a named option, that option is
                                // selected and the free-text field is hidden. Return only ends the
                                // lambda for that entry; non-null separator values are distinct,
                                // so at most one entry matches.
                                SEPARATOR_LOOKUP.forEach((key, value) ->
                                {
                                    if(value != null && value.equals(separator))
                                    {
                                        cbSeparator.setSelectedItem(key);
                                        txtOtherSeparator.setVisible(false);
                                        return;
                                    }
                                });
                            }
                            else
                            {
                                // An unnamed character switches the combo to "Other" and keeps the
                                // field visible, showing the character now stored in the exporter.
                                cbSeparator.setSelectedItem(SEPARATOR_OTHER_OPTION);
                                txtOtherSeparator.setText(Character.toString(exporter.getSeparator()));
                                txtOtherSeparator.setVisible(true);
                            }
                        }
                    }
                }
            });

            cbSeparator = new JComboBox<>(SEPARATOR_OPTIONS);
            // Selected before the listener is added, so it triggers no change; the exporter
            // already defaults to comma.
            cbSeparator.setSelectedIndex(SEPARATOR_COMMA_OPTION_INDEX);
            cbSeparator.addActionListener((e)->
            {
                Object source = e.getSource();
                if(source instanceof JComboBox<?>)
                {
                    JComboBox<?> cb = (JComboBox<?>)source;
                    String option = (String)cb.getSelectedItem();
                    // Named options write their character to the exporter immediately. "Other", or
                    // any unknown label, only reveals the field; the exporter's separator changes
                    // once a character is typed and focus leaves.
                    if(option != null && SEPARATOR_LOOKUP.containsKey(option)
                            && !option.equals(SEPARATOR_OTHER_OPTION))
                    {
                        Character separator = SEPARATOR_LOOKUP.get(option);
                        if(separator != null)
                        {
                            exporter.setSeparator(separator);                                                       
                            txtOtherSeparator.setText(Character.toString(separator));
                            txtOtherSeparator.setVisible(false);
                        }
                    }
                    else
                    {
                        txtOtherSeparator.setText(Character.toString(exporter.getSeparator()));
                        txtOtherSeparator.setVisible(true);
                    }
                }
            });
            JPanel delimPanel = new JPanel();
            delimPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            delimPanel.add(lblSeparator);
            delimPanel.add(cbSeparator);
            delimPanel.add(txtOtherSeparator);

            // quote
            txtQuote = new JTextField(Character.toString(exporter.getEscapeQuote()), 2);
            txtQuote.addFocusListener(new FocusListener()
            {
                @Override
                public void focusGained(FocusEvent e)
                {
                }

                // A non-blank entry sets the quote to its first character and ticks the checkbox.
                // Clearing the field while the box is ticked turns quoting off and resets the
                // quote to EMPTY_QUOTE, hiding the field.
                @Override
                public void focusLost(FocusEvent e)
                {
                    String val = txtQuote.getText().trim();
                    if(!val.equals(EMPTY_STRING))
                    {
                        char quote = val.charAt(0);
                        exporter.setEscapeQuote(quote);
                        txtQuote.setText(Character.toString(quote));
                        // A programmatic setSelected does not fire the checkbox's ActionListener,
                        // so quoteAllText is not changed here; buildLine still wraps fields
                        // because the quote is no longer EMPTY_QUOTE.
                        if(chkbUseQuote != null && !chkbUseQuote.isSelected())
                            chkbUseQuote.setSelected(true);
                    }
                    else
                    {
                        if(chkbUseQuote != null && chkbUseQuote.isSelected())
                        {
                            exporter.quoteAllText(false);
                            exporter.setEscapeQuote(TextExportUtil.EMPTY_QUOTE);
                            chkbUseQuote.setSelected(false);
                            txtQuote.setText(Character.toString(TextExportUtil.EMPTY_QUOTE));
                            txtQuote.setVisible(false);
                        }
                    }
                }
            });
            chkbUseQuote = new JCheckBox("Quote");
            chkbUseQuote.setSelected(exporter.quoteAllText());
            chkbUseQuote.addActionListener((e) ->
            {
                Object source = e.getSource();
                if(source instanceof JCheckBox)
                {
                    JCheckBox cb = (JCheckBox)source;
                    // Ticking always resets the quote to the double quote, discarding any custom
                    // character typed earlier.
                    if(cb.isSelected())
                    {
                        exporter.quoteAllText(true);
                        exporter.setEscapeQuote(TextExportUtil.DEFAULT_QUOTE);
                        txtQuote.setText(Character.toString(exporter.getEscapeQuote()));
                        txtQuote.setVisible(true);
                    }
                    else
                    {
                        // Both the flag and the sentinel quote are needed, since buildLine writes
                        // unquoted fields only when both are set.
                        exporter.quoteAllText(false);
                        exporter.setEscapeQuote(TextExportUtil.EMPTY_QUOTE);
                        txtQuote.setText(Character.toString(TextExportUtil.EMPTY_QUOTE));
                        txtQuote.setVisible(false);
                    }
                }
            });
            JPanel quotePanel = new JPanel();
            quotePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            quotePanel.add(chkbUseQuote);
            quotePanel.add(txtQuote);

            // EOL
            rbUseWindowsEOL = new JRadioButton("Windows End-of-line (CR-LF)");
            // Both radio buttons drive the single useUnixLineEnding flag through complementary
            // setters. The ButtonGroup keeps exactly one selected, and the default is Windows
            // CR-LF.
            rbUseWindowsEOL.setSelected(exporter.useWindowsLineEnding());
            rbUseWindowsEOL.addActionListener((e) ->
            {
                Object source = e.getSource();
                if(source instanceof JRadioButton)
                {
                    boolean selected = ((JRadioButton)source).isSelected();
                    exporter.useWindowsLineEnding(selected);
                }
            });
            rbUseUnixEOL = new JRadioButton("Unix End-of-line (LF)");
            rbUseUnixEOL.setSelected(exporter.useUnixLineEnding());
            rbUseUnixEOL.addActionListener((e) ->
            {
                Object source = e.getSource();
                if(source instanceof JRadioButton)
                {
                    boolean selected = ((JRadioButton)source).isSelected();
                    exporter.useUnixLineEnding(selected);
                }
            });
            bgEOL = new ButtonGroup();
            bgEOL.add(rbUseWindowsEOL);
            bgEOL.add(rbUseUnixEOL);
            JPanel eolPanel = new JPanel();
            eolPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            eolPanel.add(rbUseWindowsEOL);
            eolPanel.add(rbUseUnixEOL);

            // export options group to set separator, quoting, EOL characters
            pnlExportOptions = new JPanel();
            pnlExportOptions.setLayout(new BoxLayout(pnlExportOptions, BoxLayout.Y_AXIS));
            // Empty borders give the option rows a 10-pixel left and right inset that matches the
            // file panel.
            pnlExportOptions.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
            delimPanel.setAlignmentX(LEFT_ALIGNMENT);
            pnlExportOptions.add(delimPanel);
            quotePanel.setAlignmentX(LEFT_ALIGNMENT);
            pnlExportOptions.add(quotePanel);
            eolPanel.setAlignmentX(LEFT_ALIGNMENT);
            pnlExportOptions.add(eolPanel);

            // ok/cancel
            pnlOkCancel = new JPanel();
            pnlOkCancel.setLayout(new BoxLayout(pnlOkCancel, BoxLayout.X_AXIS));
            pnlOkCancel.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
            btnOK = new JButton("Export");
            btnOK.addActionListener(this);
            pnlOkCancel.add(Box.createHorizontalGlue());
            pnlOkCancel.add(btnOK);
            btnCancel = new JButton("Cancel");
            btnCancel.addActionListener(this);
            pnlOkCancel.add(Box.createRigidArea(new Dimension(10, 0)));
            pnlOkCancel.add(btnCancel);


            // add all panels
            Container pane = getContentPane();
            pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
            pnlFileExport.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            pnlFileExport.setAlignmentX(LEFT_ALIGNMENT);
            pane.add(pnlFileExport);
            pnlExportOptions.setAlignmentX(LEFT_ALIGNMENT);
            pane.add(pnlExportOptions);
            pnlOkCancel.setAlignmentX(LEFT_ALIGNMENT);
            // A fixed 10-pixel vertical gap separates the options from the buttons.
            pane.add(Box.createRigidArea(new Dimension(0, 10)));
            pane.add(pnlOkCancel);
            
        }

        /**
         * Both buttons record the choice and dispose, which ends the modal wait in the constructor
         * and lets the outer code read value and file.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if(source instanceof JButton)
            {
                if(source == btnOK)
                {
                    value = EXPORT_OPTION;
                    dispose();
                }
                if(source == btnCancel)
                {
                    value = CANCEL_OPTION;
                    dispose();
                }
            }
        }
        
        /**
         * An unknown separator falls back to .txt; the argument comes from an autoboxed char, so
         * the null entry is not reached through this path.
         */
        private static String getFileExtension(Character separator)
        {
            return SEPARATOR_EXT_LOOKUP.getOrDefault(separator, ".txt");
        }
    }
    
    /**
     * Writes a String[][] as delimited text, one line per row. Its settings are mutable, and the
     * setters return this for chaining.
     */
    private static class TextExportUtil
    {
        private static final String UNIX_LINE_ENDING = "\n";
        private static final String WINDOWS_LINE_ENDING = "\r\n";
        private static final char DEFAULT_SEPARATOR = ',';
        /**
         * A space serves as the "no quote" sentinel rather than an actual quote character.
         */
        private static final char EMPTY_QUOTE = ' ';
        private static final char DEFAULT_QUOTE = '"';
        private static final Charset DEFAULT_CHAR_SET = StandardCharsets.UTF_8;
        
        /**
         * One flag backs both the Unix and Windows accessors, so setting either implicitly sets
         * the other. False means CR-LF.
         */
        private boolean useUnixLineEnding = false;
        private char separator = TextExportUtil.DEFAULT_SEPARATOR;
        private char quote = TextExportUtil.DEFAULT_QUOTE;
        /**
         * Starts true with a double quote, so by default every field is wrapped in double quotes.
         */
        private boolean quoteAllText = true;
        private Charset charSet = TextExportUtil.DEFAULT_CHAR_SET;
        
        TextExportUtil()
        {
            
        }
        
        final TextExportUtil useUnixLineEnding(boolean value)
        {
            useUnixLineEnding = value;
            return this;
        }
        
        final boolean useUnixLineEnding()
        {
            return useUnixLineEnding;
        }
        
        final TextExportUtil useWindowsLineEnding(boolean value)
        {
            useUnixLineEnding = !value;
            return this;
        }
        
        final boolean useWindowsLineEnding()
        {
            return !useUnixLineEnding;
        }
        
        final String getLineEnding()
        {
            if(useUnixLineEnding)
                return UNIX_LINE_ENDING;
            return WINDOWS_LINE_ENDING;
        }
        
        public final char getSeparator()
        {
            return separator;
        }
        
        public final TextExportUtil setSeparator(char separator)
        {
            this.separator = separator;
            return this;
        }
        
        final char getEscapeQuote()
        {
            return quote;
        }
        
        final TextExportUtil setEscapeQuote(char quote)
        {
            this.quote = quote;
            return this;
        }
        
        final boolean quoteAllText()
        {
            return quoteAllText;
        }
        
        /**
         * Turning quoting on while the quote is the empty sentinel restores the double quote, so
         * fields are not wrapped in spaces.
         */
        final TextExportUtil quoteAllText(boolean value)
        {
            quoteAllText = value;
            if(quoteAllText && quote == EMPTY_QUOTE)
                quote = DEFAULT_QUOTE;
            return this;
        }
        
        public final Charset getCharSet()
        {
            return charSet;
        }
        
        public final TextExportUtil setCharSet(Charset charSet)
        {
            this.charSet = charSet;
            return this;
        }
        
        /**
         * Any existing file is deleted first, and failure throws IOException. The data is written
         * with the configured charset, UTF-8 by default. Every row, including the last, ends with
         * the line ending. try-with-resources closes the writer even when a write fails.
         */
        public final void export(File output, String[][] data) throws IOException
        {
            if(output.exists())
            {
                boolean deleted = output.delete();
                if(!deleted)
                    throw new IOException("Could not delete " + output.getName());
            }
            try(Writer writer = new OutputStreamWriter(new FileOutputStream(output), charSet))
            {
                for(String[] row : data)
                {
                    String line = buildLine(row);
                    writer.append(line);
                }
                writer.flush();
            }
        }
        
        /**
         * Null becomes an empty field. Embedded double quotes are doubled whatever quote character
         * is set and even when quoting is off. For example, He said "hi" becomes He said ""hi"".
         */
        private String format(String value)
        {
            if (value == null)
                return "";
            if (value.contains("\""))
                return value.replace("\"", "\"\"");
            return value;
        }

        /**
         * Fields are joined with the separator and wrapped in the quote unless quoting is off and
         * the quote is the space sentinel. With the defaults, the row {"Camera", "Gate 1", null}
         * becomes "Camera","Gate 1","" followed by CR-LF.
         */
        private String buildLine(String[] columns)
        {
            boolean first = true;
            // The initial capacity is only a sizing hint; the builder grows as fields are
            // appended.
            StringBuilder builder = new StringBuilder(columns.length);
            for(String column : columns)
            {
                String data = format(column);
                if(!first)
                    builder.append(separator);
                if(!quoteAllText && quote == EMPTY_QUOTE)
                {
                    builder.append(data);
                }
                else
                {
                    builder.append(quote)
                    .append(data)
                    .append(quote);
                }
                first = false;
            }
            // The line ending goes after the last field, not before the first, so no line is left
            // unterminated.
            builder.append(getLineEnding());
            return builder.toString();
        }
        
    }
}
