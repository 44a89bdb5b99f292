package com.seltanex.net;

import com.seltanex.controlcenter.UnitData;
import com.seltanex.formats.Sequence;
import com.seltanex.protocols.librarian.LibrarianProtocol;

/**
 * A communicator whose unit has no librarian to talk to: the unit's libraries are the message
 * cache, and the library requests are answered from it. It keeps whether it is connected itself.
 */
abstract class CachedLibraryCommunicator extends MessageBoardCommunicator
{
	protected final UnitData ud;
	protected MessageCache cache = new MessageCache();
	/**
	 * This is volatile so isConnected sees a change made on another thread.
	 */
	private volatile boolean connected;

	CachedLibraryCommunicator(UnitData ud)
	{
		this.ud = ud;
		id = ud.id;
		solarnetID = ud.solarnetID;
	}

	/** Tells the managers when the state changes. */
	protected void setConnected(boolean connected)
	{
		// Listeners are told only of a change; setting the same state again is silent.
		if (this.connected != connected)
		{
			this.connected = connected;
			invokeConnectionChanged(connected);
		}
	}

	@Override
	public boolean isConnected()
	{
		return connected;
	}

	@Override
	public void requestConnectionStatus()
	{
		// This always reports the state, even when it has not changed.
		invokeConnectionChanged(connected);
	}

	@Override
	public void dispose()
	{
		disconnect();
	}

	@Override
	public UnitData getUnitData()
	{
		return ud;
	}

	@Override
	public void putMessage(String libraryName, Sequence message)
	{
		// The cache is updated before the listeners are told, so getMessage already returns the
		// new item when they react.
		cache.put(libraryName, message);
		invokeMessage(libraryName, message);
	}

	@Override
	public void deleteMessage(String libraryName, String messageName)
	{
		cache.remove(libraryName, messageName);
		invokeMessageDeleted(libraryName, messageName);
	}

	@Override
	public void requestMessage(String libraryName, String name)
	{
		Sequence message = cache.get(libraryName, name);
		if (message != null)
			invokeMessage(libraryName, message);
		else
			invokeNoSuchMessage(libraryName, name);
	}

	@Override
	public void requestLibraryList(String libraryName)
	{
		invokeMessageList(libraryName, cache.getList(libraryName));
	}

	@Override
	public void requestListOfLibraries()
	{
		invokeListOfLibraries(cache.getLibraries());
	}

	@Override
	public String[] getLibraryList(String libName)
	{
		return cache.getList(libName);
	}

	@Override
	public Sequence getMessage(String libName, String messageName)
	{
		return cache.get(libName, messageName);
	}

	/** The cache becomes the unit's libraries. */
	@Override
	public void setMessageCache(MessageCache cache)
	{
		// The cache is replaced as a whole, and no listener is told of the change.
		this.cache = cache;
	}

	/** The libraries are the cache itself, so there is nothing to confirm. */
	@Override
	public void confirmLibraryCache()
	{
	}

	@Override
	public LibrarianProtocol getLibrarian()
	{
		// There is no librarian; every library request is answered from the cache.
		return null;
	}
}
