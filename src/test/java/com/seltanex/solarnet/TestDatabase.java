package com.seltanex.solarnet;

import com.seltanex.solarnet.messages.MsgCreateOrganization;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The server's database connection, made as the server makes it, to an in-process MongoDB.
 */
public final class TestDatabase {
	private static MongoServer mongo;
	private static int port;
	private static boolean serving;

	public static synchronized void start() throws Exception {
		// The in-memory server and the connection are made once per JVM, and later calls reuse
		// them.
		if (mongo != null)
			return;
		mongo = new MongoServer(new MemoryBackend());
		// bind() with no address takes a free port, which the Mongo list files below name.
		port = mongo.bind().getPort();
		withFiles(() -> {
			// Reflection reaches the server's private field and method, so the connection is made
			// by the server's own code.
			Field suffix = SolarNetServer.class.getDeclaredField("databaseSuffix");
			suffix.setAccessible(true);
			suffix.set(null, ""); // the database SolarNet, as the server's main picks it
			Method connect = SolarNetServer.class.getDeclaredMethod("makeDatabaseConnection");
			connect.setAccessible(true);
			return connect.invoke(null);
		}, "mongo_servers.txt");
		UniqueUnitIDGenerator.ensureDatabaseIsReady();
		SolarNetServer.solarnetCollaborator = new SolarNetCollaborator();
	}

	/**
	 * The whole server (SolarNetServer.main) started in-process on this database, on its fixed
	 * ports (2006 for carrier clients), with a TLS key made by the JDK's keytool that its trust
	 * store also holds.
	 */
	public static synchronized void startServer() throws Exception {
		start();
		// serving is set before the start runs, so a failed start is not tried again by a later
		// call.
		if (serving)
			return;
		serving = true;
		withFiles(() -> {
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			if (new ProcessBuilder(keytool, "-genkeypair", "-keystore", "solarnet_server_keystore.jks", "-storepass", "password", "-alias", "solarnet",
					"-keyalg", "RSA", "-dname", "CN=localhost").inheritIO().start().waitFor() != 0)
				throw new IllegalStateException("keytool failed");
			// The trust store is a copy of the key store, so the server's own certificate is
			// trusted.
			Files.copy(Paths.get("solarnet_server_keystore.jks"), Paths.get("truststore.ts"));
			SolarNetServer.main(new String[0]);
			return null;
		}, "mongo_servers.txt", "mongo_interchange_servers.txt", "solarnet_server_keystore.jks", "solarnet_server_keystore.password", "truststore.ts", "truststore.password");
	}

	/** Runs job with these of the server's files in the working directory (Mongo lists naming this database, passwords), then removes them. */
	private static void withFiles(Callable<Object> job, String... names) throws Exception {
		// The finally deletes every named file, so this refuses to run when one already exists.
		for (String name : names)
			if (new File(name).exists())
				throw new IllegalStateException(new File(name).getAbsolutePath() + " is in the way");
		try {
			for (String name : names)
				if (!name.endsWith(".jks") && !name.endsWith(".ts"))
					FileUtils.writeFile(new File(name), name.endsWith(".txt") ? "127.0.0.1::::" + port : "password");
			job.call();
		} finally {
			for (String name : names)
				new File(name).delete();
		}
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
