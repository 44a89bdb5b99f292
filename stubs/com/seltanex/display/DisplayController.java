/*
 * Stand-in for the sign controller: the device's own software (display drivers, librarian server,
 * source daemon, process scheduler), which is not part of this project. It holds what the
 * project's code reaches through DisplayController.dc so that code can run off the sign.
 */
package com.seltanex.display;

import com.seltanex.librarian.Librarian;

public class DisplayController
{
	public static DisplayController dc;

	public final Librarian librarianServer;

	public DisplayController(String libraryDirectory)
	{
		librarianServer = new Librarian(libraryDirectory);
	}
}
