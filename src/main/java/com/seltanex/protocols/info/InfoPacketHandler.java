/*
 * Receives decoded info packets by double dispatch: a packet's runHandler calls the method here
 * that takes its type. Every method has an empty body, so a subclass overrides only the ones it
 * needs, and any other packet is dropped without error. There are also empty hooks for the
 * protocol object and for a connection opening and closing.
 */
package com.seltanex.protocols.info;

public abstract class InfoPacketHandler
{
	/**
	 * Empty by default; a subclass can override it to keep the protocol reference it is given.
	 */
	public void setProtocol(InfoProtocol protocol) {}
	
	/**
	 * The packet type in each parameter decides the call. Some method names differ from their
	 * class, such as ping for InfoPingPacket and adjustTime for InfoTimeAdjustmentPacket.
	 */
	public void componentInformationPacket(InfoComponentInformationPacket packet) {}
	public void categoryListRequestPacket(InfoCategoryListRequestPacket packet) {}
	public void categoryListPacket(InfoCategoryListPacket packet) {}
	public void componentListRequestPacket(InfoComponentListRequestPacket packet) {}
	public void componentListPacket(InfoComponentListPacket packet) {}
	public void componentQueryPacket(InfoComponentQueryPacket packet) {}
	public void componentDeregistrationPacket(InfoComponentDeregistrationPacket packet) {}
	public void errorPacket(InfoErrorPacket packet) {}
	public void setComponentNotesPacket(InfoSetComponentNotesPacket packet) {}
	public void clearCategoryNotesPacket(InfoClearCategoryNotesPacket packet) {}
	public void clearNotesPacket(InfoClearNotesPacket packet) {}
	public void getTimePacket(InfoGetTimePacket packet) {}
	public void setTimePacket(InfoSetTimePacket packet) {}
	public void getPhotocellLimitsPacket(InfoGetPhotocellLimitsPacket packet) {}
	public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket packet) {}
	public void setSolarPanelOrientationPacket(InfoSetSolarPanelOrientationPacket packet) {}
	
	public void fontListRequestPacket(InfoFontListRequestPacket packet) {}
	public void fontListPacket(InfoFontListPacket packet) {}
	public void setSecretPacket(InfoSetSecretPacket packet) {}
	public void configurationPacket(InfoConfigurationPacket packet) {}
	public void fontsDigestRequestPacket(InfoFontsDigestRequestPacket packet) {}
	public void fontsDigestPacket(InfoFontsDigestPacket packet) {}
	/**
	 * Both request type codes, 22 and 30, arrive here; use requestIsForNtcipFonts to tell them
	 * apart.
	 */
	public void fontsDescriptionRequestPacket(InfoFontsDescriptionRequestPacket packet) {}
	public void fontsDescriptionPacket(InfoFontsDescriptionPacket packet) {}
	public void getFontPacket(InfoGetFontPacket packet) {}
	public void fontPacket(InfoFontPacket packet) {}
	public void rebootPacket(InfoRebootPacket packet) {}
	public void configurationNotificationPacket(InfoConfigurationNotificationPacket packet) {}
	public void fileManagementPacket(InfoFileManagementPacket packet) {}
	public void commandPacket(InfoCommandPacket packet) {}
	public void compactConfigurationQueryPacket(InfoCompactConfigurationQueryPacket packet) {}
	public void compactConfigurationPacket(InfoCompactConfigurationPacket packet) {}
	public void debugLogPacket(InfoDebugLogPacket packet) {}
	public void emsDataLogRequestPacket(InfoEmsDataLogRequestPacket packet) {}
	public void emsDataLogPacket(InfoEmsDataLogPacket packet) {}
	public void emsCurrentDataRequestPacket(InfoEmsCurrentDataRequestPacket packet) {}
	public void emsCurrentDataPacket(InfoEmsCurrentDataPacket packet) {}
	public void ping(InfoPingPacket packet) {}
	public void sensorLogRequestPacket(InfoSensorLogRequestPacket packet) {}
	public void sensorLogPacket(InfoSensorLogPacket packet) {}
	public void adjustTime(InfoTimeAdjustmentPacket packet) {}
	public void historicalBatteryVoltageRequestPacket(InfoHistoricalBatteryVoltageRequestPacket packet) {}
	/**
	 * The response to the request above arrives here, under a plural name unlike its class.
	 */
	public void historicalBatteryVoltagesPacket(InfoHistoricalBatteryVoltagePacket packet) {}
	public void radarBinaryPacket(InfoRadarBinaryPacket packet) {}
	
	/**
	 * These connection hooks take no packet and do nothing unless overridden.
	 */
	public void connectionOpened() {}
	public void connectionClosed() {}
}
