/*
 * Drives LicenseManager as the host would, through setHost, setScheduler and setParams, and checks
 * what it returns, what it logs to stderr and which exception each bad input ends in. The protocol
 * test runs RequestSender against a local HTTP server that always refuses, then a stopped one,
 * then one sending junk. Tests change process-wide state: the lms.endpoint property, System.err
 * and CipherUtil's saved credentials.
 */
package sfs.lms.core

import java.io.{ByteArrayOutputStream, PrintStream}
import java.net.{InetAddress, InetSocketAddress}
import java.nio.file.Files

import com.smartfoxserver.SmartFoxServer
import com.smartfoxserver.bitswarm.sessions.{ISession, SessionType}
import com.smartfoxserver.entities.User
import com.smartfoxserver.entities.data.{ISFSObject, SFSObject}
import com.smartfoxserver.util.TaskScheduler
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.junit.Assert._
import org.junit.Test
import sfs.lms.ServerContext
import sfs.lms.client.ClientInfo
import sfs.lms.exception.{DecodeException, LicenseViolationException, OfflineException}
import sfs.lms.handler.ResponseCodes
import sfs.lms.license.{ErrorMessages, LicenseConfig, LicenseKeys, MessageType, RequestSender}
import sfs.lms.util.{CipherUtil, FileStore, KeyParser, Notifications, UserSelector}
import standin.LicenseServerStandIn

class LicenseManagerTest {

  /** A LicenseManager joined as the host joins it. */
  private def manager(license: ISFSObject = null): LicenseManager = {
    // Joined in the same order Launcher uses; a null license leaves the manager without license
    // data, which several tests use to reach a different failure.
    val manager = new LicenseManager
    manager.setHost(new ServerContext(ClientInfo.clientId, SmartFoxServer.getInstance))
    manager.setScheduler(new TaskScheduler)
    manager.setParams(license)
    manager
  }

  /** License data, given as the test's own call; `bits` sets the CCU limit, a name restricts the addresses. */
  private def license(name: String = null, bits: Array[Byte] = Array[Byte](1, 2)): ISFSObject = {
    val data = new SFSObject
    data.putString(LicenseKeys.instance.licenseKey, "KEY-1")
    data.putString(LicenseKeys.instance.versionTag, "pro")
    data.putInt(LicenseKeys.instance.enabled, 1)
    data.putLong(LicenseKeys.instance.timestamp, 0L)
    data.putByteArray(LicenseKeys.instance.bitField, bits)
    if (name != null) data.putString(LicenseKeys.instance.name, name)
    data
  }

  /**
   * Gives the Throwable the call raised, or null if it returned; a test reading getCause on that
   * null fails with NullPointerException instead of an assertion message.
   */
  private def thrown(call: => Any): Throwable = try { call; null } catch { case e: Throwable => e }

  /**
   * Redirects System.err only for the call; finally restores it, but if the call throws, the
   * exception propagates and the captured text is lost.
   */
  private def logOf(call: => Any): String = {
    val log = new ByteArrayOutputStream
    val err = System.err
    System.setErr(new PrintStream(log, true))
    try call finally System.setErr(err)
    log.toString
  }

  private def session(sessionType: SessionType) = new ISession {
    val getType = sessionType
    val getAddress = "127.0.0.1"
  }

  @Test def startEndsInItsOwnFailureHandling(): Unit = {
    // Each of an empty array, a list and a string fails with IllegalArgumentException as the
    // cause, so the error arrives wrapped.
    for (argument <- Seq(Array[AnyRef](), List(1), "x"))
      assertTrue(thrown(manager().start(argument)).getCause.isInstanceOf[IllegalArgumentException])
    val started = manager()
    // start(null) is the host's own call; it must log the handler's setup line and the
    // server-error text.
    val log = logOf(started.start(null))
    assertTrue(log, log.contains("set up for the license server") && log.contains(ErrorMessages.serverError))
    assertFalse(started.reschedule(0))
    // the stored license's path is a hidden name
    assertTrue(thrown(started.applyLicense()).isInstanceOf[NoSuchMethodException])
  }

  @Test def licenseCheckAndReschedule(): Unit = {
    val checked = manager()
    // logOf wraps the assertion itself, so a failed assertFalse surfaces before the log is
    // inspected.
    val log = logOf(assertFalse(checked.checkLicense()))
    assertTrue(log, log.contains(ErrorMessages.serverError))
    assertFalse(checked.reschedule(0))
    // 11 fails with a wrapped IndexOutOfBoundsException, while 0 only returns false.
    assertTrue(thrown(checked.reschedule(11)).getCause.isInstanceOf[IndexOutOfBoundsException])
  }

  @Test def newSession(): Unit = {
    // The failure depends on state: with a license and a session type, NoSuchMethodException
    // directly; with neither, a wrapped IllegalAccessException.
    assertTrue(thrown(manager(license()).onSessionCreated(session(new SessionType))).isInstanceOf[NoSuchMethodException])
    assertTrue(thrown(manager().onSessionCreated(session(null))).getCause.isInstanceOf[IllegalAccessException])
  }

  @Test def addressRule(): Unit = {
    val restricted = manager(license(name = "site"))
    for (address <- Seq("127.0.0.1", "10.1.2.3", "192.168.0.9", "172.16.0.1", "172.31.255.1")) restricted.registerAddress(address)
    for (address <- Seq("127.0.0.2", "172.32.0.1", "203.0.113.5")) {
      val refusal = thrown(restricted.registerAddress(address))
      assertTrue(refusal.isInstanceOf[LicenseViolationException])
      assertEquals(ErrorMessages.addressNotAllowed, refusal.getMessage)
    }
    // Without a name the same public address is accepted.
    manager(license()).registerAddress("203.0.113.5")
  }

  @Test def ccuLimit(): Unit = {
    assertTrue(thrown(manager(license()).checkCcu("")).isInstanceOf[NoSuchMethodException])
    assertTrue(thrown(manager().checkCcu("abc")).getCause.isInstanceOf[IllegalStateException])
    // With bit field (1, 2) the range for (5, 0) is (-2, 3); with (0, 0) it is null.
    assertNull(manager(license(bits = Array[Byte](0, 0))).getRange(5, 0))
    assertEquals((-2, 3), manager(license()).getRange(5, 0))
    val users = Seq.fill(5)(new User)
    // excess keeps the users after the first max: of five, the last two.
    assertEquals(users.drop(3), UserSelector.excess(users, 3))
  }

  @Test def payloadRule(): Unit = {
    val checked = manager(license())
    val payload = Array[Byte](1, 2)
    // A negative first layout value throws IllegalArgumentException directly, not wrapped.
    assertTrue(thrown(checked.checkPayloadRanges(payload, (1, 0), (-10, 0, 0))).isInstanceOf[IllegalArgumentException])
    val refusal = thrown(checked.checkPayloadRanges(payload, (1, 0), (1, 5, 2)))
    assertEquals(ErrorMessages.invalidPayload, refusal.getMessage)
    // A payload within the ranges comes back as the same array object, not a copy.
    assertSame(payload, checked.checkPayloadRanges(payload, (1, 0), (1, 1, 1)))
  }

  @Test def report(): Unit = {
    val reported = manager(license())
    // The lines follow the license data: key KEY-1, type pro, enabled 1 as Ready: true, timestamp
    // 0 as the epoch.
    val lines = List("License key: KEY-1", "License type: pro", "Ready: true", "Expires: 1970-01-01T00:00:00Z")
    assertEquals(lines, reported.checkLicenses(Nil))
    assertTrue(logOf(reported.logStatus("")).contains(lines.mkString("\n")))
    assertTrue(thrown(reported.checkLicenses(List(1, 2))).getCause.isInstanceOf[UnsupportedOperationException])
  }

  @Test def textLookup(): Unit = {
    val named = manager(license(name = "ab"))
    // With name "ab", "b" comes back and "c" gives null; without a name, "b" also gives null.
    assertEquals("b", named.asString("b"))
    assertNull(named.asString("c"))
    assertNull(manager(license()).asString("b"))
    assertTrue(thrown(named.asString(List())).getCause.isInstanceOf[NoSuchElementException])
  }

  @Test def credentialsAndStateFile(): Unit = {
    // the state file's settings and the license's path are hidden names
    assertTrue(thrown(manager().getCredentials).isInstanceOf[NoSuchMethodException])
    val file = Files.createTempFile("state", "").toString
    FileStore.write((file, "host=a"))
    assertEquals("host=a", FileStore.read(file))
  }

  @Test def notifications(): Unit = {
    val bodies = Seq(Notifications.rejectedBody, Notifications.signatureBody, Notifications.blockedBody,
      Notifications.expiredBody, Notifications.limitBody, Notifications.serverErrorBody, Notifications.stateErrorBody)
    // Each body takes two values, address then label.
    for (body <- bodies) assertTrue(body.format("1.2.3.4", "label").contains("label"))
    // The grace body takes three values and the footer one, so four in order: address, time left,
    // label, license server.
    val grace = (Notifications.graceBody + Notifications.mailFooter).format("1.2.3.4", "2 hours", "label", "server")
    assertTrue(Seq("1.2.3.4", "2 hours", "label", "server").forall(grace.contains))
    val expiry = (Notifications.expiryBody + Notifications.mailFooter).format("1.2.3.4", "label", "server")
    assertTrue(Seq("1.2.3.4", "label", "server").forall(expiry.contains))
  }

  @Test def settingsAndParsers(): Unit = {
    // the limits' settings are hidden names
    assertTrue(thrown(LicenseConfig.instance).isInstanceOf[LinkageError])
    assertEquals(Some((10, 0, 0, 1)), KeyParser.parseQuad("10.0.0.1"))
    // These fail on a missing part, non-digit parts and an extra part.
    for (text <- Seq("10.0.0", "a.b.c.d", "1.2.3.4.5")) assertEquals(None, KeyParser.parseQuad(text))
    assertEquals(MessageType.thirdType, MessageType.fromName("thirdType"))
    assertEquals(MessageType.sixthType, MessageType.fromId(MessageType.sixthType.code))
    // CipherUtil keeps credentials between calls, so the second save changes the next encryption,
    // and the last pair stays set for later tests.
    CipherUtil.saveCredentials(("host", "server"))
    val encrypted = CipherUtil.encrypt("text")
    CipherUtil.saveCredentials(("host", "other"))
    assertNotEquals(encrypted, CipherUtil.encrypt("text"))
  }

  @Test def protocolAgainstTheRefusingServer(): Unit = {
    val server = LicenseServerStandIn.start()
    // The property outlives this test; afterwards it points later code in the same JVM at the
    // stopped junk server.
    System.setProperty("lms.endpoint", s"http://localhost:${server.getAddress.getPort}/")
    val sender = new RequestSender
    for (answer <- Seq(sender.sendActivation("id", "host", "1.0"), sender.sendCcuCheck("id", "host", 3),
      sender.sendCommand("id", "host", "alert", new SFSObject)))
      assertEquals(ResponseCodes.activationRejected.code, answer.getInt("code").intValue)
    server.stop(0)
    // With the server stopped the connection fails, and send turns the IOException into
    // OfflineException.
    assertTrue(thrown(sender.sendActivation("id", "host", "1.0")).isInstanceOf[OfflineException])
    val garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    garbage.createContext("/", new HttpHandler {
      // Content length 3 matches "bad"; the bytes arrive but cannot be deserialized, so send
      // raises DecodeException.
      def handle(exchange: HttpExchange): Unit = { exchange.sendResponseHeaders(200, 3); exchange.getResponseBody.write("bad".getBytes); exchange.close() }
    })
    garbage.start()
    System.setProperty("lms.endpoint", s"http://localhost:${garbage.getAddress.getPort}/")
    assertTrue(thrown(sender.sendActivation("id", "host", "1.0")).isInstanceOf[DecodeException])
    garbage.stop(0)
  }
}
