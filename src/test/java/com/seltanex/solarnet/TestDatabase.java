package com.seltanex.solarnet;

import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The server's database connection, made as the server makes it, to an in-process MongoDB.
 */
public final class TestDatabase {
	private static MongoServer mongo;

	public static synchronized void start() throws Exception {
		if (mongo != null)
			return;
		mongo = new MongoServer(new MemoryBackend());
		InetSocketAddress address = mongo.bind();
		File list = new File("mongo_servers.txt");
		if (list.exists())
			throw new IllegalStateException(list.getAbsolutePath() + " is in the way");
		FileUtils.writeFile(list, "127.0.0.1::::" + address.getPort());
		try {
			Method connect = SolarNetServer.class.getDeclaredMethod("makeDatabaseConnection");
			connect.setAccessible(true);
			connect.invoke(null);
		} finally {
			list.delete();
		}
		UniqueUnitIDGenerator.ensureDatabaseIsReady();
		SolarNetServer.solarnetCollaborator = new SolarNetCollaborator();
	}

	/** A new organization with the user "admin" (password "pw", e-mail set) who may do everything. */
	public static Organization organization(String name) {
		MsgCreateOrganization msg = new MsgCreateOrganization();
		msg.name = name;
		msg.enabled = true;
		Organization org = SolarNetServer.createOrganization(msg);
		org.addUser(null, true, false, "admin", "pw", "Admin", "admin@mail.example", true, true, true, true, true, true, null, 0);
		return org;
	}
}
