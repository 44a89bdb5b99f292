/*
 * Stand-in for the MongoDB server that solarnet.SolarNetServer keeps its data in: the in-memory
 * server of de.bwaldvogel:mongo-java-server, without authentication (so the server must run
 * without solarnet_mongo_password.txt). It listens on the first address that mongo_servers.txt
 * in the folder it starts in names ("host" or "host::::port", the server's own format), else on
 * 127.0.0.1:27017. Everything is lost when it stops.
 *
 *     java standin.MongoDB
 */
package standin;

import com.seltanex.util.FileUtils;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoDB {
	public static void main(String[] args) throws Exception {
		String[] address = { "127.0.0.1", "27017" };
		for(String line: FileUtils.slurpAnyway("mongo_servers.txt").split("\n")) {
			if(!line.trim().isEmpty()) {
				String[] parts = line.trim().split("::::");
				address[0] = parts[0];
				if(parts.length > 1)
					address[1] = parts[1];
				break;
			}
		}
		new MongoServer(new MemoryBackend()).bind(address[0], Integer.parseInt(address[1]));
		System.out.println("MongoDB stand-in listening on " + address[0] + ":" + address[1]);
	}
}
