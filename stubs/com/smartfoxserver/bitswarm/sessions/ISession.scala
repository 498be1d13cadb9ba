// Stand-in for the host server's sessions: only the members the module calls.
package com.smartfoxserver.bitswarm.sessions

trait ISession {
  def getType: SessionType

  def getAddress: String
}

class SessionType

object SessionType {
  val VOID = new SessionType
}
