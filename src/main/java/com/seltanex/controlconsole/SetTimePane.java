/*
 * Lets the operator pick a date, time and time zone and sends them to InformationDaemon as the
 * device clock. showPane reads the current epoch seconds and zone ID from InformationDaemon and
 * loads them into the spinner models. The zone is split into an area spinner and a city spinner,
 * and changing the area swaps the city list through stateChanged. The OK button runs setTime,
 * which rebuilds the instant from the spinners in the chosen zone and sends it, then moves to pane
 * 52; Cancel goes back. The sorted timeZones array must be in place before setTimeZone is called,
 * because it is searched by binary search.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.SpinnerModels;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.ChoiceRequester;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SetTimePane extends JPanel implements ControlPane, ActionListener,
    ChoiceRequester, ChangeListener
{
  private JButton	okButton;
  private JButton	cancelButton;

  private JLabel	yearLabel;
  private JLabel	monthLabel;
  private JLabel	dayLabel;
  private JLabel	hourLabel;
  private JLabel	minuteLabel;
  private JLabel	tzLabel;

  /**
   * The spinner models hold the edited values, and setTime reads these models rather than the int
   * fields below.
   */
  private final SpinnerNumberModel yearModel;
  private final SpinnerNumberModel dayModel;
  private final SpinnerNumberModel hourModel;
  private final SpinnerNumberModel minuteModel;
  private final SpinnerListModel monthModel;
  private final SpinnerListModel tzAreaModel;
  /**
   * Holds the cities of the currently selected area; stateChanged replaces its list whenever
   * tzAreaModel changes.
   */
  private final SpinnerModels.ListModel tzCityModel;
  private JSpinner yearSpinner;
  private JSpinner monthSpinner;
  private JSpinner daySpinner;
  private JSpinner hourSpinner;
  private JSpinner minuteSpinner;
  private JSpinner	tzAreaSpinner;
  private JSpinner	tzCitySpinner;

  /**
   * Shared by showPane, to read the current time, and by setTime, to build the new instant;
   * setTime clears it before use.
   */
  private Calendar	rightNow = Calendar.getInstance();
  private int year;
  private int month;
  private int day;
  private int hour;
  private int minute;
  /**
   * Maps each area, the zone ID text before the first '/', to its cities in sorted order; areas
   * taken from IDs without a '/' have no entry here.
   */
  private final HashMap<String,ArrayList<String>> cityLists;
  private final NumberFormat timeFormat;

  /**
   * Month names in Calendar.MONTH order, so an index here equals the Calendar month (January is
   * 0); the month spinner holds these strings, and setTime maps a name back to its index.
   */
  private final String[]	MONTHS = {
	  TR.get("January"),	TR.get("February"), 
	  TR.get("March"),  	TR.get("April"),
	  TR.get("May"),    	TR.get("June"),
	  TR.get("July"),   	TR.get("August"),
	  TR.get("September"),	TR.get("October"),
	  TR.get("November"),	TR.get("December") };

  private static final String LOG_ID = "GUI";

    /**
     * Sorted in the constructor; setTimeZone(String) depends on that order for
     * Arrays.binarySearch.
     */
    private final String[] timeZones = TimeZone.getAvailableIDs();

  public SetTimePane(MediaFetcher mediaFetcher)
  {
      // Sorting also places IDs that share an area next to each other, which the grouping loop
      // below relies on.
      Arrays.sort(timeZones);
    timeFormat = NumberFormat.getInstance();
    timeFormat.setMinimumIntegerDigits(2);
    timeFormat.setGroupingUsed(false);
    timeFormat.setMinimumFractionDigits(0);
    timeFormat.setMaximumFractionDigits(0);

    Insets buttonInsets = new Insets(1, 8, 1, 8);

    Border inputBorder = BorderFactory.createCompoundBorder(
      BorderFactory.createLoweredBevelBorder(), 
      BorderFactory.createEmptyBorder(1, 2, 1, 2));

    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    setBorder(inputBorder);
    add(Box.createVerticalStrut(8));

    JPanel mainPanel = new JPanel(new SpringLayout());
    add(mainPanel);
    // Seven rows of label and spinner pairs: year, month, day, hour, minute, the zone area, and a
    // city row whose left cell is an empty label. This GridLayout replaces the SpringLayout passed
    // to the constructor.
    mainPanel.setLayout(new GridLayout(7, 2, 8, 4));
    mainPanel.setOpaque(true);
    mainPanel.setAlignmentX(0.5f);

    
    mainPanel.add((yearLabel = new JLabel(TR.get("Year:"), JLabel.RIGHT)));
    // The start value of 2010 shows only until showPane loads the real date; years are limited to
    // 2000 through 9999.
    yearModel = new SpinnerNumberModel(2010, 2000, 9999, 1);
    JSpinner spinner = (yearSpinner = new JSpinner(yearModel));
    // "#0000" forces four digits, and the "00" editors below pad to two, so 7 minutes shows as 07.
    spinner.setEditor(new JSpinner.NumberEditor(spinner, "#0000"));
    mainPanel.add(spinner);
    spinner.setUI(new InlineSpinnerUI(spinner));

    mainPanel.add((monthLabel = new JLabel(TR.get("Month:"), JLabel.RIGHT)));
    monthModel = new SpinnerListModel(MONTHS);
    spinner = (monthSpinner = new JSpinner(monthModel));
    mainPanel.add(spinner);
    spinner.setUI(new InlineSpinnerUI(spinner));

    mainPanel.add((dayLabel = new JLabel(TR.get("Day:"), JLabel.RIGHT)));
    dayModel = new SpinnerNumberModel(1, 1, 31, 1);
    spinner = (daySpinner = new JSpinner(dayModel));
    spinner.setEditor(new JSpinner.NumberEditor(spinner, "00"));
    mainPanel.add(spinner);
    spinner.setUI(new InlineSpinnerUI(spinner));

    mainPanel.add((hourLabel = new JLabel(TR.get("Hour:"), JLabel.RIGHT)));
    hourModel = new SpinnerNumberModel(1, 0, 23, 1);
    spinner = (hourSpinner = new JSpinner(hourModel));
    spinner.setEditor(new JSpinner.NumberEditor(spinner, "00"));
    mainPanel.add(spinner);
    spinner.setUI(new InlineSpinnerUI(spinner));

    mainPanel.add((minuteLabel = new JLabel(TR.get("Minute:"), JLabel.RIGHT)));
    minuteModel = new SpinnerNumberModel(1, 0, 59, 1);
    spinner = (minuteSpinner = new JSpinner(minuteModel));
    spinner.setEditor(new JSpinner.NumberEditor(spinner, "00"));
    mainPanel.add(spinner);
    spinner.setUI(new InlineSpinnerUI(spinner));

	// Create the time zone spinners.
    mainPanel.add((tzLabel = new JLabel(TR.get("Daylight Savings Rules:"), JLabel.RIGHT)));
    ArrayList<String> areaList=new ArrayList<String>();
    ArrayList<String> cityList=null;
    cityLists=new HashMap<String,ArrayList<String>>();
    int idx;
    String ctz=null;
    // Zone IDs without a '/' are added as bare areas with no city list, so setTimeZone(int) can
    // select them through tzAreaModel.
    for(int i=0;i<timeZones.length;i++){ // parse each "Area/City" into its two parts and add it to the list
	// Splits at the first '/', so "America/Argentina/Buenos_Aires" gives area "America" and city
	// "Argentina/Buenos_Aires".
	if((idx=timeZones[i].indexOf('/'))!=-1){
	  String area=timeZones[i].substring(0,idx);
	  String city=timeZones[i].substring(idx+1);
	  // ctz is the area of the previous ID; a new area starts a fresh city list, and the IDs that
	  // follow with the same area append to it.
	  if(!area.equals(ctz)){
	    areaList.add(ctz=area);
	    cityLists.put(ctz,cityList=new ArrayList<String>());
	  }
	  cityList.add(city);
	} else {
	  areaList.add(timeZones[i]);
	}
    }
    tzAreaModel=new SpinnerListModel(areaList);
    // The listener is on the model, not the spinner, so stateChanged compares the event source
    // with tzAreaModel.
    tzAreaModel.addChangeListener(this);
    // The city list starts with the cities of the first shown area. The placeholder is used only
    // when that area has no city list.
    List<String> firstCities=areaList.isEmpty()?null:cityLists.get(areaList.get(0));
    tzCityModel=new SpinnerModels.ListModel(firstCities!=null?firstCities:Arrays
                 .asList(new String[]{"fetching time zone information..."}));
    spinner = (tzAreaSpinner = new JSpinner(tzAreaModel));
    mainPanel.add(spinner);
    spinner.setUI(new InlineSpinnerUI(spinner));
    mainPanel.add(new JLabel(""));
    spinner = (tzCitySpinner = new JSpinner(tzCityModel));
    mainPanel.add(spinner);
    spinner.setUI(new InlineSpinnerUI(spinner));
    // The city spinner is disabled when the first area has no cities; setTime then sends the area
    // alone as the zone ID.
    tzCitySpinner.setEnabled(firstCities!=null);
    
      // add/populate the bottom button panel
      add(Box.createVerticalGlue());
    JPanel panel = new JPanel();
    panel.setOpaque(true);
    panel.setAlignmentX(0f);
    panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));
    add(panel);
      panel.add(Box.createHorizontalGlue());

    JButton button;
    panel.add(button=(cancelButton=new JButton(TR.get("Cancel"))));
	button.setBackground(ControlConsole.CANCEL_COLOR);
	button.addActionListener(this);
	button.setMargin(ControlConsole.buttonMargins);

      panel.add(Box.createHorizontalStrut(15));

    panel.add(button=(okButton=new JButton(TR.get("OK"))));
	button.setBackground(ControlConsole.OK_COLOR);
	button.addActionListener(this);
	button.setMargin(ControlConsole.buttonMargins);

      panel.add(Box.createHorizontalStrut(4));
  }


  /**
   * Advances to pane 52 without applying the spinner values; only the OK button handler calls
   * setTime.
   */
  public void chosenOK()
  {
    ControlConsole.go(52);
  }


  public void chosenCancel()
  {
	    ControlConsole.goBack();
  }


  public void actionPerformed(ActionEvent ev)
  {
    Object source = ev.getSource();
    // setTime runs before navigation and catches its own IOException, so the pane moves on even
    // when sending fails.
    if(source==okButton){
      setTime();
      ControlConsole.go(52);
    }
    if(source==cancelButton){
      ControlConsole.goBack();
    }
  }


  public boolean isOpaque()
  {
    return true;
  }


  /**
   * Each setter updates both the int field and the spinner model, so the spinner shows the value
   * read in showPane.
   */
  private void setYear(int year)
  {
    this.year = year;
    yearModel.setValue(new Integer(year));
  }


  private void setMonth(int month)
  {
    this.month = month;
    // month must be 0 to 11, the Calendar.MONTH range.
    monthModel.setValue(MONTHS[month]);
  }


  private void setDay(int day)
  {
    this.day = day;
    dayModel.setValue(new Integer(day));
  }


  private void setHour(int hour)
  {
    this.hour = hour;
    hourModel.setValue(new Integer(hour));
  }


  private void setMinute(int minute)
  {
    this.minute = minute;
    minuteModel.setValue(new Integer(minute));
  }

    private void setTimeZone(String tz) {
	// The binarySearch result is used directly as an index into the sorted timeZones array.
	setTimeZone(Arrays.binarySearch(timeZones, tz));
    }

    private void setTimeZone(int index) {
	int idx=timeZones[index].indexOf('/');
	if(idx>-1){
	    // Setting the area first fires stateChanged, which loads that area's cities, so the city
	    // value set next is already in the spinner's list.
	    tzAreaModel.setValue(timeZones[index].substring(0,idx));
	    tzCitySpinner.setEnabled(true);
	    tzCityModel.setValue(timeZones[index].substring(idx+1));
	} else {
	    tzAreaModel.setValue(timeZones[index]);
	    // IDs without a '/' have no city list; disabling the city spinner makes setTime send the
	    // area alone as the zone ID.
	    tzCitySpinner.setEnabled(false);
	}
    }


  private void setTime()
  {
      String tz;

      // clear() resets every field, including seconds and milliseconds, so after the set call
      // below they remain 0.
      rightNow.clear();
      // The enabled state tells whether the zone ID is "area/city" or the area alone; tz keeps the
      // same ID that is sent to InformationDaemon.
      if(tzCitySpinner.isEnabled()){
        rightNow.setTimeZone(TimeZone.getTimeZone
                             (tz = tzAreaModel.getValue()+"/"+
                              tzCityModel.getValue()));
      } else {
        rightNow.setTimeZone
          (TimeZone.getTimeZone
           ((tz = tzAreaModel.getValue().toString())));
      }
    year = yearModel.getNumber().intValue();
    // Maps the displayed name back to its 0-based Calendar month, so "March" gives 2.
    month = Arrays.asList(MONTHS).indexOf(monthModel.getValue());
    day = dayModel.getNumber().intValue();
    hour = hourModel.getNumber().intValue();
    minute = minuteModel.getNumber().intValue();

    // The fields are read in the zone just set, so 12:00 in "Europe/Berlin" and 12:00 in
    // "Asia/Tokyo" give different instants.
    rightNow.set(year, month, day, hour, minute);

    try {
      // Calendar gives milliseconds and InformationDaemon takes whole seconds, matching the
      // multiplication by 1000 in showPane.
      InformationDaemon.setTime(rightNow.getTimeInMillis()/1000,
                                tz);
      ControlConsole.log("Set time to %s", rightNow);
    } catch(IOException ex) {
      // A failure is only logged under the "GUI" id; no message is shown on the pane.
      Log.error(LOG_ID, ex);
    }
  }

  public void stateChanged(ChangeEvent ev) {
      Object source=ev.getSource();
      if(source==tzAreaModel){
          // Areas from IDs without a '/' have no entry in cityLists, so city is null for them and
          // the city spinner is disabled.
          List<String> city=cityLists.get(tzAreaModel.getValue());
          tzCitySpinner.setEnabled(city!=null);
          if(city!=null){
              tzCityModel.setList(city);
          } else {
              System.out.println("SetTimePane.stateChanged: "+tzAreaModel.getValue()+" has no city data.");
          }
      }
  }

  public void showPane(boolean forward)
  {
      try {
      if(rightNow==null) rightNow=Calendar.getInstance();
      // InformationDaemon reports epoch seconds; multiplying by 1000L in long arithmetic gives the
      // milliseconds Calendar expects.
      rightNow.setTimeInMillis(InformationDaemon.getCurrentTime() * 1000L);
      setMinute(rightNow.get(Calendar.MINUTE));
      setHour(rightNow.get(Calendar.HOUR_OF_DAY));
      setDay(rightNow.get(Calendar.DAY_OF_MONTH));
      setMonth(rightNow.get(Calendar.MONTH));
      setYear(rightNow.get(Calendar.YEAR));
      }
      catch(Exception e) {e.printStackTrace();}
      
      // A separate try means a failure while reading or matching the zone still leaves the date
      // and time fields loaded.
      try {
          setTimeZone(InformationDaemon.getTimeZone());
      }
      catch(Exception e) { e.printStackTrace(); }
      
      ControlConsole.setCenter(this, null);
  }


  public void hidePane()
  {
  }


  public JComponent getJComponent()
  {
    return this;
  }


  /**
   * Relabels the date labels and buttons and rewrites MONTHS in place; setMonth and setTime look
   * names up in this array.
   */
  public boolean switchTextLanguage()
  {
    yearLabel.setText(TR.get("Year:"));
    monthLabel.setText(TR.get("Month:"));
    dayLabel.setText(TR.get("Day:"));
    hourLabel.setText(TR.get("Hour:"));
    minuteLabel.setText(TR.get("Minute:"));

    okButton.setText(TR.get("OK"));
    cancelButton.setText(TR.get("Cancel"));

    MONTHS[0] = TR.get("January");
    MONTHS[1] = TR.get("February");
    MONTHS[2] = TR.get("March");
    MONTHS[3] = TR.get("April");
    MONTHS[4] = TR.get("May");
    MONTHS[5] = TR.get("June");
    MONTHS[6] = TR.get("July");
    MONTHS[7] = TR.get("August");
    MONTHS[8] = TR.get("September");
    MONTHS[9] = TR.get("October");
    MONTHS[10] = TR.get("November");
    MONTHS[11] = TR.get("December");

    return true;
  }
    
  public void dispose()
  {
  }
}
