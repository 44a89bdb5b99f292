/*
 * Holds what is known about one sign unit: its local connection settings, its SolarNet account and
 * server record, and its on-disk property files. getAsHashMap and the HashMap constructor convert
 * the seven persisted settings to and from string maps; the server-record fields are not part of
 * that map. storeData hands saving to the CmsUnitsData set through setParent, and loadProperties
 * fills in the data directories and properties from the id. Units sort case-insensitively by id.
 */
package com.seltanex.controlcenter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class UnitData implements Comparable<UnitData>
{
  public static final long serialVersionUID = 1L;

  public String id;
  
  public String solarnetID;
  public String solarnetOrganization;
  public String solarnetUsername;
  public String solarnetPassword;
  
  public String connectionType;
  public String connectionAddress;
  public String password;
  
  public UnitProperties properties;
  public String unitDataDirectory;
  public String unitFontDirectory;

  public String   description;
  public boolean  autoOpen;
  public String   fontset;

  // True when this unit data represents a system unit.
  public boolean systemUnit = false;

  // The server's record of the unit (SolarNet units); a latitude override at or below -500 means none.
  public int      assetType;
  public boolean  active = true, deleted, fixedLocation;
  public double   latitudeOverride = -50000, longitudeOverride = -50000;
  public String   hostID, solarcommID, factorySerialNumber, ntcipTransportType, mockUnitType;
  public String   manufacturer, model, version, mbType, wan_state;
  public int      lampCount, boardWidth = -1, boardHeight = -1, fontSetId = 1, signType;
  public long     initializationDate, serviceRenewalDate, servicePeriod;
  public boolean  useConnectionlessProtocol;
  public byte[]   connectionlessKey, connectionlessIV, connectionlessSigningKey;

  /** A simulated unit: one with a mock unit type. */
  public boolean isMockUnit() { return mockUnitType != null; }
  
  public static final String CONN_TYPE_SECURE       = "secure";
  public static final String CONN_TYPE_INET         = "inet";
  public static final String CONN_TYPE_TCPMUX       = "tcp/mux";
  public static final String CONN_TYPE_SECURE_MODEM = "secure/modem";
  public static final String CONN_TYPE_MODEM        = "modem";
  public static final String CONN_TYPE_SYNTHETIC    = "synthetic";
  
  public static final String KEY_ID                  = "id";
  public static final String KEY_CONNECTION_TYPE     = "connection_type";
  public static final String KEY_CONNECTION_ADDRESS  = "connection_address";
  public static final String KEY_PASSWORD            = "password";
  /**
   * The description is saved under the key "location", so changing this string would stop saved
   * descriptions from being read back.
   */
  public static final String KEY_DESCRIPTION         = "location";
  public static final String KEY_AUTO_OPEN           = "auto_open";
  public static final String KEY_FONTSET             = "fontset";

  public final static String MULTI_PASSWORD = "This Value is irrelevant, it's only used for testing equality to the constant; it means that multiple units share the IP address and the user needs to be asked for it on the basis of the unit's provided UNIQUE ID.";
  
  public UnitData(String id, String connectionType, String connectionAddress, String password, String description)
  {
    this.id = id;
    this.connectionType = connectionType;
    this.connectionAddress = connectionAddress;
    this.password = password;
    this.description = description;
    this.autoOpen = false;
  }
  
  /**
   * Null until setParent is called, and storeData needs it set.
   */
  private CmsUnitsData parent = null;
  
  public HashMap<String, String>getAsHashMap()
  {
    HashMap<String,String> m = new HashMap<>();
    m.put(KEY_ID,id);
    m.put(KEY_CONNECTION_TYPE,connectionType);
    m.put(KEY_CONNECTION_ADDRESS,connectionAddress);
    m.put(KEY_PASSWORD,password);
    m.put(KEY_DESCRIPTION,description);
    // Saved as the text "true" or "false"; the reading constructor accepts only an exact "true".
    m.put(KEY_AUTO_OPEN, autoOpen?"true":"false");
    
    m.put(KEY_FONTSET,fontset);
    return m;
  }
  
  public UnitData()
  {
    
  }
  
  /**
   * Keys missing from the map leave the matching fields null and autoOpen false.
   */
  public UnitData(HashMap<String,String> values)
  {
    this.id = values.get(KEY_ID);
    this.connectionType = values.get(KEY_CONNECTION_TYPE);
    this.connectionAddress = values.get(KEY_CONNECTION_ADDRESS);
    this.password = values.get(KEY_PASSWORD);
    this.description = values.get(KEY_DESCRIPTION);
    // "true".equals also covers a missing entry, which gives false, as does "TRUE".
    this.autoOpen = "true".equals(values.get(KEY_AUTO_OPEN));
    this.fontset = values.get(KEY_FONTSET);
  }
  
  public void setParent(CmsUnitsData u)
  {
    parent = u;
  }
  
  /**
   * Saves by asking the parent collection to write out its data instead of writing this unit
   * alone.
   */
  public void storeData()
  {
    parent.writeUnitsData();
  }
  

  @Override
  public int compareTo(UnitData o)
  {
    // A null unit, or one without an id, compares as equal to this one.
    if(o == null || o.id == null)
      return 0;
    // Case is ignored, so "Sign2" and "sign2" compare equal and "alpha" sorts before "Beta".
    return this.id.compareToIgnoreCase(o.id);
  }
  
  
  /**
   * Load the UnitProperties for this unit.
   */
  public void loadProperties()
  {
    try
    {
      // Both directory fields are set before the properties file is opened, so they hold their
      // paths under unit_data even if loading fails.
      unitDataDirectory = "unit_data" + File.separator + UnitProperties.translateNameToPath(id) + File.separator;
      unitFontDirectory = unitDataDirectory + "fonts" + File.separator;
      properties = new UnitProperties(new File(unitDataDirectory+"properties.dat"));
    }
    catch (IOException e)
    {
      // On failure, properties keeps its earlier value, which is null if it was never loaded.
      e.printStackTrace();
    }
  }
  
  @Override
  public String toString()
  {
    return id;
  }
}
