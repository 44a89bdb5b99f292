package com.seltanex.render;

import com.seltanex.events.SourceDaemon2;
import com.seltanex.net.ConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;

/**
 * Where messages are rendered: the desktop program or a pane of the sign's console. Renderers
 * ask it for connections, data sources and configuration.
 */
public interface OperatingEnvironment
{
	String getRemoteHostName();
	ConnectionManager getConnectionManager();
	boolean useLocalServer();
	boolean useSharedConnection();
	void subscribeToDataSource(String[] sourceID, String[] argument);
	void unsubscribeToDataSource(String sourceID, String argument);
	String getConfiguration(String id);
	boolean canDoLineEffects();
	void addListener(EventsPacketHandler h);
	void removeListener(EventsPacketHandler h);

	/**
	 * The sign's own source daemon, which MULTI fields subscribe to; null off the sign.
	 */
	default LocalSourceProvider getLocalSourceProvider() {
		return null;
	}

	/**
	 * The older type of the sign's own source daemon; null where there is none.
	 */
	default SourceDaemon2 getLocalSourceDaemon() {
		return null;
	}

	/**
	 * A librarian for the library items a message names (NTCIP graphics); null where there is none.
	 */
	default LibrarianProtocol getLibrarian() {
		return null;
	}

	/**
	 * Hands back a librarian that getLibrarian gave.
	 */
	default void doneWithLibrarian(LibrarianProtocol librarian) {
	}

	/**
	 * "fullmatrix", "charcell" or "linematrix".
	 */
	default String getMessageBoardType() {
		// An environment that does not say otherwise is taken to be a full-matrix board.
		return "fullmatrix";
	}
}
