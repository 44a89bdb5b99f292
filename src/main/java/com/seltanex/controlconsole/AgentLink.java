/*
 * Runs a background thread that connects to a local agent over TCP on PORT, reads packets in a
 * loop and applies the configuration updates they carry. startIfAppropriate starts the thread only
 * when the path /st exists. On any error the connection is closed, the error logged, and a new
 * connection tried after a one-second pause, with no limit on retries.
 */
package com.seltanex.controlconsole;

import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.Utilities;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

public class AgentLink extends Thread {
  public static final int PORT = 61444;

  private static final String LOG_ID = "AGENT_LINK";

  private static AgentLink link = null;

  /** A packet from the agent: type byte, argument count byte, then each argument as UTF. */
  private static class AgentPacket {
    int type;
    String[] arguments;
    
    public AgentPacket(DataInputStream in) throws IOException {
      // Type and count are each one byte and come before the arguments; every argument is a
      // modified UTF-8 string with a two-byte length prefix.
      type = in.readByte();

      int count = in.readByte();

      arguments = new String[count];

      for (int i = 0; i < count; i++) {
        arguments[i] = in.readUTF();
      }
    }
  }

  public static void startIfAppropriate() {
    if (new File("/st").exists()) {
      Log.info(LOG_ID, "On a system with the agent, initiating TRAFIX <-> Agent link.");

      link = new AgentLink();
      link.start();
    }
  }

  @Override
  public void run() {
    while (true) {
      try (Socket connection = new Socket("127.0.0.1", PORT)) {
        DataInputStream in = new DataInputStream(connection.getInputStream());

        while (true) {
          AgentPacket p = new AgentPacket(in);

          switch (p.type) {
            case 0x00: 
              // Uses the first two arguments as configuration name and value; a packet with fewer
              // throws, which drops the connection and leads to a reconnect.
              InformationDaemon.setConfiguration(p.arguments[0], p.arguments[1]);
              break;

            default:
              Log.warn(LOG_ID, "Got an agent packet of type 0x%x", p.type);
          }
        }
      } catch (Exception ex) {
        Log.warn(LOG_ID, ex);
        Utilities.sleep(1000);
      }
    }
  }
}
