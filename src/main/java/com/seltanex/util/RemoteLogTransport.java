package com.seltanex.util;

public interface RemoteLogTransport
{
  /**
   * Presumably logs go over a connection of some sort, However there is no guarantee that messages will be sequentially logged.
   * If ordering is important implement your own queueing.
   * 
   * @param message
   *          The message that would be logged.
   */
  public void sendRemoteLog(String message);
}
