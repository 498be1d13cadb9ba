// Stand-in for the host server, which is not rebuilt here: only the members the module calls.
package com.smartfoxserver

class SmartFoxServer private () {
  private[this] val userManager = new UserManager
  private[this] val apiManager = new APIManager
  private[this] val configurator = new Configurator

  def getVersion: String = "stand-in"

  def getUserManager: UserManager = userManager

  def getAPIManager: APIManager = apiManager

  def getConfigurator: Configurator = configurator
}

object SmartFoxServer {
  private[this] val instance = new SmartFoxServer

  def getInstance: SmartFoxServer = instance
}

class UserManager {
  /**
   * Fixed at 0 in this stub, unlike the host, which reports its connected users.
   */
  def getUserCount: Int = 0

  def getNPCCount: Int = 0
}

class APIManager {
  private[this] val api = new SFSApi

  def getSFSApi: SFSApi = api
}

class SFSApi

class Configurator {
  private[this] val serverSettings = new ServerSettings

  def getServerSettings: ServerSettings = serverSettings
}

class ServerSettings {
  val maxCcuAlert = true

  val licenseNotificationRecipients = ""
}
