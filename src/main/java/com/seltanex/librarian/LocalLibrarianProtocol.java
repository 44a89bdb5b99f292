package com.seltanex.librarian;

/**
 * The desktop program's local libraries: an in-process librarian client whose other end is a
 * Librarian over a folder of this machine.
 */
public class LocalLibrarianProtocol extends com.seltanex.protocols.librarian.LocalLibrarianProtocol
{
	public LocalLibrarianProtocol(String directory)
	{
		super(null, true);
		// Each instance gets its own Librarian over the folder, which answers this client's
		// requests.
		new Librarian(directory).addLocalClient(this);
	}

	/**
	 * Nothing to start: the pair has no connection, and every request is answered on the thread
	 * that makes it.
	 */
	@Override
	public void start()
	{
	}
}
