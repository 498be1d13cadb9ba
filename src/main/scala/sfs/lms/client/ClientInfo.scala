package sfs.lms.client

import java.net.InetAddress

object ClientInfo {
  /**
   * This machine's identity: its host name.
   */
  def clientId: String = InetAddress.getLocalHost.getHostName
}
