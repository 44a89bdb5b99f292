/*
 * Default carrier-control callbacks, each an empty no-op, so a subclass overrides only the
 * messages it handles and ignores the rest. A packet's invoke calls one method here:
 * CarrierChannelInUse calls channelInUse and CarrierConnectToUnit calls connectToUnit. Because
 * every method already has a body, adding a callback here does not force existing subclasses to
 * change.
 */
package com.seltanex.protocols.carrier;

public class CarrierControlPacketHandler {
	
	/**
	 * Called by CarrierConnectToUnit.invoke, whose message carries the channel ID and unit ID.
	 */
	public void connectToUnit(CarrierConnectToUnit msg) {
	}
	
	public void noSuchUnit(CarrierNoSuchUnit msg) {
	}
	
	/**
	 * Called by CarrierChannelInUse.invoke, whose message carries only the channel number.
	 */
	public void channelInUse(CarrierChannelInUse msg) {
	}
	
	public void electLeader(MsgElectLeader msg) {
	}
	
	public void ping(MsgPing msg) {
	}

	public void acceptNomination(MsgAcceptNomination msg) {
	}

	public void imTheLeader(MsgImTheLeader msg) {
	}

	public void requestOrganizationAssignments(MsgRequestOrganizationAssignments msg) {
	}

	public void organizationAssignments(MsgOrganizationAssignments msg) {
	}
	
	public void serverDown(MsgServerIsDown msg) {
	}

	public void leaving(MsgImLeavingTheServerPool msg) {
	}

	public void goAheadAndLeave(MsgGoAheadAndLeave msg) {
	}
	
	public void connectedToUnit(MsgConnectedToUnit msg) {
	}
	
	public void registrationSucceeded(CarrierRegistrationSucceeded msg) {
	}

	public void newOrganization(MsgNewOrganization msg) {
	}

	public void userAccountChanged(MsgUserAccountChanged msg) {
	}
	
	public void unitChanged(MsgUnitChanged msg) {
	}

	public void notificationsChanged(MsgChangedNotifications msg) {
	}
	
	public void messageChanged(MsgMessageChanged msg) {
	}

	public void unitStatus(MsgUnitStatus msg) {
	}

	public void rebalanceRequested(MsgRequestRebalancing msg) {
	}

	public void fontChanged(MsgFontChanged msg) {
	}
	
	public void logDebugInfo(MsgLogDebugInfo msg) {
	}
	
	public void getDebugLogs(MsgGetDebugLogs msg) {
	}
	
	public void debugLog(MsgDebugLog msg) {
	}

	public void libraryChanged(MsgLibraryChanged msg) {
	}
	
	public void arrowboardChanged(MsgArrowBoardChanged msg) {
	}

	public void authenticate(MsgAuthenticate msg) {
	}
	
	/**
	 * Unlike the other callbacks, this one receives a request ID and a batch start and end besides
	 * the message, so an override must accept all four arguments.
	 */
	public void unitQuery(MsgUnitQuery msg, String requestID, int batchStart, int batchEnd) {
	}

	public void queryLibrary(MsgQueryLibrary msg) {
	}
	
	public void getMessage(MsgGetMessage msg) {
	}

	public void setMessage(MsgSetMessage msg) {
	}

	public void setPattern(MsgSetPattern msg) {
	}

	public void statusMessage(MsgSetStatusMessage msg) {
	}

	public void deregisterChannel(CarrierDeregisterChannel msg) {
	}

	public void debug(MsgDebug msg) {
	}
	
	public void termsAndConditions(MsgSetTermsAndConditions msg) {
	}
	
	public void revisionNotes(MsgRevisionNotes msg) {
	}

	public void getNotifications(MsgGetMobileNotifications msg) {
	}
	
	public void setNotifications(MsgSetMobileNotifications msg) {
	}

	public void validateKey(MsgValidateApiKey msg) {
	}

	public void reconnectRequested(MsgReconnectRequested msg) {
	}

	public void setFlashingBeacons(MsgSetFlashingBeacons msg) {
	}
	
	/**
	 * Takes only the message, unlike unitQuery, so no request ID or batch range is passed with it.
	 */
	public void cancelUnitQuery(MsgCancelUnitQuery msg) {
	}
}
