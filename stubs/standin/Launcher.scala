// Does the host server's part, and no more: starts the license server stand-in, joins the
// module to the host stand-in as the host does, calls what the host calls, then stops.
package standin

import com.smartfoxserver.SmartFoxServer
import com.smartfoxserver.bitswarm.sessions.{ISession, SessionType}
import com.smartfoxserver.util.TaskScheduler
import sfs.lms.ServerContext
import sfs.lms.client.ClientInfo
import sfs.lms.core.LicenseManager

object Launcher {
  def main(args: Array[String]): Unit = {
    val licenseServer = LicenseServerStandIn.start()
    System.setProperty("lms.endpoint", s"http://localhost:${licenseServer.getAddress.getPort}/")
    val scheduler = new TaskScheduler
    val manager = new LicenseManager
    manager.setHost(new ServerContext(ClientInfo.clientId, SmartFoxServer.getInstance))
    manager.setScheduler(scheduler)
    manager.start(null)
    val session = new ISession {
      val getType = new SessionType
      val getAddress = "127.0.0.1"
    }
    show("onSessionCreated", manager.onSessionCreated(session))
    show("checkCcu", manager.checkCcu(""))
    show("logStatus", manager.logStatus(""))
    show("checkLicenses", manager.checkLicenses(Nil))
    show("reschedule", manager.reschedule(0))
    show("asString", manager.asString(""))
    scheduler.shutdown()
    licenseServer.stop(0)
  }

  private[this] def show(call: String, result: => Any): Unit =
    println(s"$call: " + (try String.valueOf(result) catch { case e: Throwable => s"threw $e" }))
}
