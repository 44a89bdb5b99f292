/*
 * Serves librarian requests from files. A library is a folder under the base directory named by
 * its URL-encoded name plus ".library", and an item is a file named by its URL-encoded title plus
 * ".seq". The active library and the auxiliary lists sit in a properties file that is read at
 * construction and rewritten on each change. Each in-process client is paired with a server-side
 * protocol whose listener, a Client, runs every request as a Reply under the librarian's lock, so
 * no two requests touch storage or settings at once.
 */
package com.seltanex.librarian;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryQueryPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryAttachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryDetachmentPacket;
import com.seltanex.protocols.librarian.LibrarianAuxiliaryLibraryListQueryPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.librarian.LocalLibrarianProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

/**
 * The librarian daemon. Each library is a folder "<name>.library" in the librarian's folder and
 * each item one file in it, written and read with the item's own Sequence.write and reader. The
 * active library and the auxiliary library lists are kept in librarian.properties. Every client
 * is answered through its own protocol object.
 */
public class Librarian
{
	private static final String LOG_ID = "LIBRARIAN";

	/**
	 * Error codes for sendError: NO_SUCH_ITEM for a missing item or a failed deletion,
	 * STORAGE_ERROR when an item cannot be written.
	 */
	public static final int NO_SUCH_ITEM = 1;
	public static final int STORAGE_ERROR = 2;

	private static final String LIBRARY_SUFFIX = ".library";
	private static final String ITEM_SUFFIX = ".seq";

	private final File directory;
	private final File settingsFile;
	/**
	 * Loaded once by the constructor and rewritten whole by setSetting. The keys are "active" and
	 * "auxiliary.<library>".
	 */
	private final Properties settings = new Properties();
	/**
	 * Maps each client end to the Client that answers it, so removeLocalClient can detach that
	 * listener again.
	 */
	private final HashMap<LocalLibrarianProtocol, Client> localClients = new HashMap<>();

	public Librarian(String directory)
	{
		this.directory = new File(directory);
		settingsFile = new File(this.directory, "librarian.properties");
		// A missing settings file leaves every setting unset. Any other read error is logged, and
		// construction goes on.
		try (InputStream in = new FileInputStream(settingsFile))
		{
			settings.load(in);
		}
		catch (FileNotFoundException ex)
		{
			// A new folder: every library is empty and "Default" is active.
		}
		catch (IOException ex)
		{
			Log.warn(LOG_ID, ex);
		}
	}

	/**
	 * Pairs an in-process client with a server-side protocol of its own, whose requests this
	 * librarian answers.
	 */
	public synchronized void addLocalClient(LocalLibrarianProtocol client)
	{
		Client c = new Client();
		// The server-side end is linked to the client's, and c receives its requests.
		// removeLocalClient later detaches c from c.protocol.
		new LocalLibrarianProtocol(client, false).addListener(c);
		localClients.put(client, c);
	}

	public synchronized void removeLocalClient(LocalLibrarianProtocol client)
	{
		Client c = localClients.remove(client);
		if (c != null)
			c.protocol.removeListener(c);
	}

	/**
	 * URL-encoding turns any name into a single file name: library "My Lib/2" becomes folder
	 * "My+Lib%2F2.library".
	 */
	private static String encode(String name)
	{
		return URLEncoder.encode(name, StandardCharsets.UTF_8);
	}

	private File libraryFolder(String library)
	{
		return new File(directory, encode(library) + LIBRARY_SUFFIX);
	}

	private File itemFile(String library, String title)
	{
		return new File(libraryFolder(library), encode(title) + ITEM_SUFFIX);
	}

	private String activeLibrary()
	{
		return settings.getProperty("active", "Default");
	}

	private String[] auxiliaryLibraries(String library)
	{
		String list = settings.getProperty("auxiliary." + library, "");
		// Names are stored one per line. The empty check is needed because "".split("\n") gives
		// one empty name, not none.
		return list.isEmpty() ? new String[0] : list.split("\n");
	}

	private void setSetting(String key, String value) throws IOException
	{
		settings.setProperty(key, value);
		// The folder is created first so that the very first setting in a new librarian folder can
		// be saved.
		directory.mkdirs();
		try (OutputStream out = new FileOutputStream(settingsFile))
		{
			settings.store(out, "Librarian settings");
		}
	}

	private String[] items(String library)
	{
		ArrayList<String> items = new ArrayList<>();
		// list() gives null when the library folder does not exist, which yields an empty list.
		// Files without the item suffix are skipped, and "A+B.seq" lists as "A B".
		String[] files = libraryFolder(library).list();
		if (files != null)
		{
			for (String f : files)
			{
				if (f.endsWith(ITEM_SUFFIX))
					items.add(URLDecoder.decode(f.substring(0, f.length() - ITEM_SUFFIX.length()), StandardCharsets.UTF_8));
			}
		}
		String[] list = items.toArray(new String[items.size()]);
		// Sorted, since File.list gives no guaranteed order.
		Arrays.sort(list);
		return list;
	}

	private void store(String library, Sequence item) throws IOException
	{
		libraryFolder(library).mkdirs();
		// The file name comes from the title alone, so inserting an item with an existing title
		// replaces the earlier file.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(itemFile(library, item.getTitle())))))
		{
			item.write(out, -1);
		}
	}

	/**
	 * Null when the library has no such item. The file holds what an item insertion packet
	 * carries after its type byte, so that packet's reader reads it.
	 */
	private Sequence load(String library, String title) throws IOException
	{
		File f = itemFile(library, title);
		// A missing file gives null, which the request handlers turn into NO_SUCH_ITEM or
		// noSuchSequence.
		if (!f.isFile())
			return null;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f))))
		{
			return new LibrarianItemInsertionPacket(in).getItem();
		}
	}

	private interface Reply
	{
		void send() throws IOException;
	}

	/**
	 * Answers the requests of one client. Replies run on the thread that delivered the request,
	 * one request at a time for the whole librarian.
	 */
	private class Client extends LibrarianPacketHandler
	{
		/**
		 * Set through setProtocolHandler. Every answer and every error goes out through it.
		 */
		LibrarianProtocol protocol;

		@Override
		public void setProtocolHandler(LibrarianProtocol p)
		{
			protocol = p;
		}

		private void reply(Reply r)
		{
			// The librarian's lock, shared with addLocalClient and removeLocalClient, serializes
			// every request. An IOException from sending is logged and not passed back to the
			// protocol.
			synchronized (Librarian.this)
			{
				try
				{
					r.send();
				}
				catch (IOException ex)
				{
					Log.warn(LOG_ID, ex);
				}
			}
		}

		private void insert(String library, Sequence item) throws IOException
		{
			try
			{
				store(library, item);
			}
			catch (IOException ex)
			{
				// A failed store is reported with STORAGE_ERROR and is not acknowledged.
				protocol.sendError(STORAGE_ERROR, "Unable to store \"" + item.getTitle() + "\" in library \"" + library + "\": " + ex);
				return;
			}
			protocol.acknowledgeInsertion(library, item.getTitle());
		}

		private void delete(String library, String title) throws IOException
		{
			// delete returns false both when the file is absent and when it cannot be removed, and
			// both cases answer NO_SUCH_ITEM.
			if (itemFile(library, title).delete())
				protocol.acknowledgeDeletion(library, title);
			else
				protocol.sendError(NO_SUCH_ITEM, "Unable to delete \"" + title + "\" from library \"" + library + "\".");
		}

		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			// Requests without a library name act on the active library, read when the reply runs.
			reply(() -> insert(activeLibrary(), p.getItem()));
		}

		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{
			reply(() -> insert(p.getLibraryName(), p.getItem()));
		}

		@Override
		public void itemRequestPacket(LibrarianItemRequestPacket p)
		{
			reply(() -> {
				Sequence item = load(activeLibrary(), p.getItemName());
				if (item != null)
					protocol.sendItem(item);
				else
					protocol.sendError(NO_SUCH_ITEM, "There is no \"" + p.getItemName() + "\" in library \"" + activeLibrary() + "\".");
			});
		}

		@Override
		public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p)
		{
			reply(() -> {
				// Requests that name a library answer a miss with noSuchSequence rather than an
				// error code.
				Sequence item = load(p.getLibraryName(), p.getItemName());
				if (item != null)
					protocol.sendLibraryItem(p.getLibraryName(), item);
				else
					protocol.noSuchSequence(p.getLibraryName(), p.getItemName());
			});
		}

		@Override
		public void itemListRequestPacket(LibrarianItemListRequestPacket p)
		{
			reply(() -> protocol.sendItemList(items(activeLibrary())));
		}

		@Override
		public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p)
		{
			reply(() -> protocol.sendLibraryItemList(p.getLibraryName(), items(p.getLibraryName())));
		}

		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p)
		{
			reply(() -> delete(activeLibrary(), p.getItemName()));
		}

		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p)
		{
			reply(() -> delete(p.getLibraryName(), p.getItemName()));
		}

		@Override
		public void activeLibraryQueryPacket(LibrarianActiveLibraryQueryPacket p)
		{
			reply(() -> protocol.setActiveLibrary(activeLibrary()));
		}

		@Override
		public void activeLibraryPacket(LibrarianActiveLibraryPacket p)
		{
			// The name is stored as given. A library without a folder lists no items until store
			// creates its folder.
			reply(() -> setSetting("active", p.getLibraryName()));
		}

		@Override
		public void auxiliaryLibraryListQueryPacket(LibrarianAuxiliaryLibraryListQueryPacket p)
		{
			reply(() -> protocol.sendAuxiliaryLibraryList(p.getLibraryName(), auxiliaryLibraries(p.getLibraryName())));
		}

		@Override
		public void auxiliaryLibraryAttachmentPacket(LibrarianAuxiliaryLibraryAttachmentPacket p)
		{
			reply(() -> {
				ArrayList<String> list = new ArrayList<>(Arrays.asList(auxiliaryLibraries(p.getLibraryName())));
				// Attaching a name already in the list leaves the list unchanged, so attaching
				// twice gives one entry.
				if (!list.contains(p.getAttachLibraryName()))
					list.add(p.getAttachLibraryName());
				setSetting("auxiliary." + p.getLibraryName(), String.join("\n", list));
			});
		}

		@Override
		public void auxiliaryLibraryDetachmentPacket(LibrarianAuxiliaryLibraryDetachmentPacket p)
		{
			reply(() -> {
				ArrayList<String> list = new ArrayList<>(Arrays.asList(auxiliaryLibraries(p.getLibraryName())));
				// Removes the first match. Detaching a name not in the list still rewrites the
				// same list, and an emptied list is saved as "", which reads back as no libraries.
				list.remove(p.getDetachLibraryName());
				setSetting("auxiliary." + p.getLibraryName(), String.join("\n", list));
			});
		}
	}
}
