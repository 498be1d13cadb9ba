/*
 * Activates a server license against a remote license server, re-checks the concurrent user count
 * on a schedule, and keeps a signed local state record that tracks when offline failures began.
 * start applies any existing license and then calls activate. activate sends an activation
 * request, stores the returned license, and schedules checkLicense through the task scheduler;
 * each successful or grace-period checkLicense schedules the next one. Offline failures go through
 * handleFailure, which reads and updates stateStore and, once the grace period has run out,
 * deletes license files and throws. checkCcu enforces the licensed user range and raises usage
 * alerts built from a rolling history of checks.
 */
package sfs.lms.core

import java.io.{BufferedReader, InputStreamReader}
import java.net.URI
import java.nio.file.{Files, LinkOption, Path, Paths}
import java.nio.file.attribute.{BasicFileAttributes, FileTime}
import java.security.MessageDigest
import java.util.concurrent.ScheduledFuture

import com.smartfoxserver.SmartFoxServer
import com.smartfoxserver.bitswarm.sessions.{ISession, SessionType}
import com.smartfoxserver.entities.User
import com.smartfoxserver.entities.data.{ISFSObject, SFSObject}
import com.smartfoxserver.protocol.serialization.LegacySFSDataSerializer
import com.smartfoxserver.util.TaskScheduler
import org.apache.commons.lang.time.DurationFormatUtils
import sfs.lms.ServerContext
import sfs.lms.exception.{ConfigException, DecodeException, LicenseException, OfflineException}
import sfs.lms.handler.BaseHandler
import sfs.lms.license.{ErrorMessages, LicenseContext, LicenseValidator, RequestSender}
import sfs.lms.license.LicenseConfig.{instance => Settings}
import sfs.lms.logging.Log
import sfs.lms.m.{D, I}
import sfs.lms.util.{FileStore, Notifications, Reflection, UserSelector}

import scala.collection.JavaConverters._
import scala.language.reflectiveCalls
import scala.math.abs
import scala.util.Random

/**
 * Serves both as a handler and as the LicenseContext that the LicenseValidator calls at the end
 * receive, so both sides share the params, serializer and host fields set through the setters.
 */
class LicenseManager extends BaseHandler with LicenseContext {

  /**
   * Null until setHost runs; getSmartFoxServer returns it and nearly every method dereferences it,
   * so setHost must come before start, activate or checkLicense.
   */
  private[this] var host: ServerContext = _

  private[this] var serializer: LegacySFSDataSerializer = _

  /**
   * Set by setScheduler and used reflectively by checkLicense and activate to queue their next
   * run, so it must be set before activate.
   */
  private[this] var scheduler: TaskScheduler = _

  /**
   * Sends activation, check and notification requests and supplies the responseCodes that every
   * parse method compares status integers against.
   */
  private[this] val codes: RequestSender = new RequestSender

  /**
   * Handle of the pending periodic checkLicense run, replaced on each scheduling; retryFlag
   * cancels it before forcing an immediate check.
   */
  private[this] var scheduledTask: ScheduledFuture[_] = _

  /**
   * Consecutive offline failures: handleFailure increments it and resetFailures zeroes it. With
   * notifyEvery 3, notifications go out on the 3rd, 6th and 9th failure.
   */
  private[this] var failureCount: Int = 0

  /**
   * Gets the task scheduled for the next license check.
   *
   * @return scheduledTask The task scheduled.
   */
  private[this] def getScheduledTask: ScheduledFuture[_] = scheduledTask

  /**
   * Argument lengths 8, 9 and 10 throw a wrapped IllegalStateException; any other length,
   * including the empty string checkLicense passes, logs key, type, ready flag and expiry as one
   * multi-line message. A null argument fails at length.
   */
  def logStatus(_p1: String): Unit = {
    _p1.length match {
      case 8 => throw new RuntimeException(new IllegalStateException(I.q("")))
      case 9 => throw new RuntimeException(new IllegalStateException(D.q("")))
      case 10 => throw new RuntimeException(new IllegalStateException(I.q("")))
      case _ => Log.logger.info(listLicenseEntries(licenseKey, licenseType, isReady, expiryTime))
    }
  }

  /**
   * Arrays, lists and pairs throw; a String goes through encodeText
   * (LicenseValidator.findLineValue); anything else, including null, yields null because type
   * patterns never match null.
   */
  def asString(_p1: Any): String = {
    _p1 match {
      case _: Array[AnyRef] => throw new RuntimeException(new NoSuchElementException(I.q("")))
      case _: List[_] => throw new RuntimeException(new NoSuchElementException(D.q("")))
      case _: Tuple2[_, _] => throw new RuntimeException(new NoSuchElementException(I.q("")))
      case _input: String => encodeText(_input)
      case _ => null
    }
  }

  /**
   * Falls back to an empty host when getCachedHost rethrows a ConfigException, so callers always
   * receive a pair with the server id.
   */
  override def getCredentials: (String, String) = {
    try {
      (getCachedHost, getSmartFoxServer.serverId)
    } catch {
      case _: ConfigException => ("", getSmartFoxServer.serverId)
    }
  }

  /**
   * A damaged or mismatched state record is fatal only when a license file path resolves; without
   * one, "" is returned so a first activation can still send a request.
   */
  private[this] def getCachedHost: String = {
    try {
      val (_host, _) = stateStore.load
      _host
    } catch {
      case ce: ConfigException =>
        if (getStoragePath != null) {
          throw ce
        }
        ""
    }
  }

  /**
   * Puts the given value into the host field and clears the first-failure time; activate passes
   * the license id here, so later getCachedHost calls return that id.
   */
  private[this] def storeVersion(_type: String) {
    stateStore.save(_type, 0L)
  }

  final def setHost(_host: ServerContext): Unit = {
    this.host = _host
  }

  /**
   * Values 11, 123 and 437 throw; any other value runs retryFlag and returns its result.
   */
  def reschedule(_p1: Int): Boolean = {
    _p1 match {
      case 11 => throw new RuntimeException(new IndexOutOfBoundsException(D.q("")))
      case 123 => throw new RuntimeException(new IndexOutOfBoundsException(D.q("")))
      case 437 => throw new RuntimeException(new IndexOutOfBoundsException(I.q("")))
      case _ => retryFlag
    }
  }

  private[this] def setScheduledTask(_task: ScheduledFuture[_]) {
    scheduledTask = _task
  }

  private[this] def getCodes: RequestSender = codes

  /**
   * Handles the response from the server.
   *
   * @param _response The response received.
   * @return License bytes for offline use, or null if none were sent.
   */
  private[this] def parseResponse(_response: ISFSObject): Array[Byte] = {

    // Every branch except the accepted one ends in a LicenseException, which checkLicense's outer
    // catch only logs.
    Log.logger.info(I.q(""))
    if (null == _response) {
      throw new LicenseException(ErrorMessages.emptyResponse.toString)
    }

    // Check required fields
    if (!_response.containsKey(D.q(""))) {
      throw new LicenseException(ErrorMessages.invalidResponse.toString)
    }

    val _message: Int = _response.getInt(I.q(""))

    // Accepted: returns the license bytes when present, otherwise null, in which case checkLicense
    // keeps the current license and only resets failures.
    if (getCodes.responseCodes.ccuAccepted.code == _message) {
      if (_response.containsKey(D.q(""))) {
        _response.getByteArray(I.q(""))
      } else {
        null
      }
    } else if (getCodes.responseCodes.ccuRejected.code == _message) {
      val _lastErrorType = Notifications.rejectedSubject.toString
      val _emailMessage = Notifications.rejectedBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.rejected.toString)
    } else if (getCodes.responseCodes.ccuInvalidSignature.code == _message) {
      val _lastErrorType = Notifications.signatureSubject.toString
      val _emailMessage = Notifications.signatureBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.invalidSignature.toString)
    } else if (getCodes.responseCodes.ccuBlocked.code == _message) {
      val _lastErrorType = Notifications.blockedSubject.toString
      val _emailMessage = Notifications.blockedBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.blocked.toString)
    } else if (getCodes.responseCodes.ccuExpired.code == _message) {
      val _lastErrorType = Notifications.expiredSubject.toString
      val _emailMessage = Notifications.expiredBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.expired.toString)
    } else if (getCodes.responseCodes.ccuLimitReached.code == _message) {
      val _lastErrorType = Notifications.limitSubject.toString
      val _emailMessage = Notifications.limitBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.limitReached.toString)
    } else if (getCodes.responseCodes.ccuClockMismatch.code == _message) {
      throw new LicenseException(ErrorMessages.clockMismatch.toString)
    } else if (getCodes.responseCodes.ccuInvalid.code == _message) {
      throw new LicenseException(ErrorMessages.invalidResponse.toString)
    } else if (getCodes.responseCodes.ccuServerError.code == _message) {
      throw new LicenseException(ErrorMessages.serverError.toString)
    } else {
      throw new LicenseException(ErrorMessages.invalidResponse.toString)
    }
  }

  /**
   * Returns true only when the server accepted the check; every exception is caught, so the method
   * itself never throws.
   */
  def checkLicense(): Boolean = {
    var _result = false
    try {
      Log.logger.info(Settings.checkStartMessage)
      val _serverId: String = getSmartFoxServer.serverId
      val _host: String = getCachedHost
      // NPCs are excluded from the reported count; for example, 120 users with 20 NPCs are
      // reported as 100.
      val _userCount = getSmartFoxServer.smartFox.getUserManager.getUserCount - getSmartFoxServer.smartFox.getUserManager.getNPCCount
      try {
        val _responseObject: ISFSObject = getCodes.sendCcuCheck(_serverId, _host, _userCount)
        val _license = parseResponse(_responseObject)
        if (null != _license) {
          // The new license file is written before applyLicense loads it, so logStatus shows the
          // values just received.
          setStateBytes(_license)
          applyLicense()
          logStatus("")
        }
        Log.logger.info(I.q(""))
        // Saving a zero first-failure time means the next offline failure starts a fresh grace
        // period.
        resetFailures()
        _result = true
      } catch {
        // When the grace period is still running, handleFailure returns and the next check is
        // still scheduled. Once it has run out, handleFailure throws OfflineException from inside
        // this handler, and that exception reaches the outer catch.
        case oe: OfflineException => handleFailure(Settings.ccuGracePeriod, Settings.ccuNotifyEvery, oe.getMessage)
      }

      // Reached only after an accepted check or an offline failure within grace. Any exception
      // reaching the outer catch skips this, so periodic checks stop until reschedule or activate
      // runs again.
      setScheduledTask(Reflection.invoke(getScheduler, D.q(""), new Runnable {
        override def run(): Unit = checkLicense()
      }, Int.box(Settings.checkInterval), Settings.intervalUnit).asInstanceOf[ScheduledFuture[_]])

    } catch {

      // Raised when the state record cannot be read, verified or written.
      case ce: ConfigException => {
        Log.logger.warn(ErrorMessages.storageWarning.toString)
        logFailure(ce.getMessage)
      }

      case oe: OfflineException => {
        logFailure(oe.getMessage)
      }

      case le: LicenseException => {
        logFailure(le.getMessage)
      }

      case de: DecodeException => {
        logFailure(de.getMessage)
      }

      // Unexpected errors are logged with their stack and reported as a server error instead of
      // propagating into the scheduler thread.
      case e: Throwable => {
        Log.logException(e)
        logFailure(ErrorMessages.serverError.toString)
      }
    }
    _result
  }

  /**
   * Signed state record kept in the state file: the host, the time of the first
   * failed check and the time of the last write.
   */
  private[this] lazy val stateStore = new {

    // Time of this instance's last save; 0 until the first save in this process. load refuses a
    // record whose stored time differs from this value.
    private[this] var lastWrite: Long = 0L

    // Record layout: three key/value entries for host, first-failure time and write time, then the
    // signature separator and the hex signature of that text. The file's existing timestamps are
    // captured first and reapplied after writing.
    def save(_host: String, _since: Long) {
      val _path = Reflection.invoke(classOf[Paths], I.q(""), Settings.stateFile, Array("")).asInstanceOf[Path]
      val _attr = if (Files.exists(_path)) Files.readAttributes(_path, classOf[BasicFileAttributes]) else null
      // When the file does not exist yet, all three timestamps fall back to the current time.
      val _zeroTime = FileTime.fromMillis(System.currentTimeMillis())
      val _lastModifiedTime = if (null == _attr) _zeroTime else _attr.lastModifiedTime
      val _creationTime = if (null == _attr) _zeroTime else _attr.creationTime
      val _lastAccessTime = if (null == _attr) _zeroTime else _attr.lastAccessTime
      val _data = new StringBuilder

      _data.append(s"${Settings.hostKey}${I.q("")}${_host}")
      _data.append(I.q(""))
      _data.append(s"${Settings.sinceKey}${I.q("")}${_since}")
      _data.append(I.q(""))
      // Set before the write, so if the write then fails, the next load compares the older file
      // against this newer value and raises clockMismatch.
      lastWrite = System.currentTimeMillis
      _data.append(s"${Settings.timeKey}${I.q("")}${lastWrite}")
      val _hash = sign(_data.toString)
      _data.append(Settings.signatureSeparator).append(_hash)
      try {
        // Any write failure is logged and surfaces as ConfigException, which activate and
        // checkLicense treat as a storage problem.
        FileStore.write((Settings.stateFile, _data.toString))
      } catch {
        case ex: Throwable => {
          Log.logException(ex)
          throw new ConfigException(ErrorMessages.stateWriteError.toString)
        }
      }
      // A failure while restoring timestamps is only logged, so the new contents stay written and
      // save still returns normally.
      try {
        // Restore the file's previous timestamps
        val _configFilePath = Reflection.invoke(classOf[Paths], I.q(""), Settings.stateFile, Array("")).asInstanceOf[Path]
        Reflection.invoke(classOf[Files], I.q(""), _configFilePath, _lastModifiedTime)
        Reflection.invoke(classOf[Files], I.q(""), _configFilePath, I.q(""), _creationTime, Array(LinkOption.NOFOLLOW_LINKS))
        Reflection.invoke(classOf[Files], I.q(""), _configFilePath, I.q(""), _lastAccessTime, Array(LinkOption.NOFOLLOW_LINKS))
      } catch {
        case ex: Throwable => Log.logException(ex)
      }
    }

    // Signs the text with a fixed salt appended, using a MessageDigest obtained by reflection, and
    // hex-encodes the digest; load recomputes it to verify.
    private[this] def sign(_data: String): String = {
      val _salt = I.q("")
      val _digest = Reflection.invoke(classOf[MessageDigest], I.q(""), I.q("")).asInstanceOf[MessageDigest]
      val _pair = Reflection.invoke(_digest, I.q(""), (_data + _salt).getBytes(I.q(""))).asInstanceOf[Array[Byte]]
      toHex(_pair)
    }

    // Masking with 0xFF turns signed bytes into 0..255 before hex conversion. For example, byte -1
    // becomes 255 and "ff", and byte 10 becomes "a", which is one character and so gets a prefix
    // to keep two characters per byte.
    private[this] def toHex(_pairs: Array[Byte]): String = {
      val _builder = new StringBuilder
      for (_pair <- _pairs) {
        var _hex = Integer.toHexString(_pair & 0xFF)
        if (_hex.length == 1) {
          _hex = I.q("") + _hex
        }
        _builder.append(_hex)
      }
      _builder.toString
    }

    // Splits at the first signature separator and verifies the signature before parsing. If the
    // separator is missing, indexOf gives -1 and substring throws; a non-numeric time fails in
    // toLong; both end as stateReadError.
    def load: (String, Long) = {
      try {
        val _storedData = FileStore.read(Settings.stateFile)
        val _signedData = _storedData.substring(0, _storedData.indexOf(Settings.signatureSeparator))
        val _storedSig = _storedData.substring(_storedData.indexOf(Settings.signatureSeparator) + Settings.signatureSeparator.length)
        val _sig = sign(_signedData)
        if (_storedSig != _sig) {
          throw new ConfigException(ErrorMessages.invalidSignature.toString)
        }
        val _content = _signedData.split(I.q(""))
        // Each value starts one character after its key; for a key of length 4, the value starts
        // at index 5.
        val _host = _content(0).substring(Settings.hostKey.length + 1)
        val _since = _content(1).substring(Settings.sinceKey.length + 1).toLong
        val _lastTime = _content(2).substring(Settings.timeKey.length + 1).toLong
        // Skipped until this instance has saved once, so a fresh process accepts whatever write
        // time is stored.
        if (lastWrite > 0L && lastWrite != _lastTime) {
          throw new ConfigException(ErrorMessages.clockMismatch.toString)
        }
        (_host, _since)
      } catch {
        // ConfigExceptions pass through unchanged so their specific message reaches the caller;
        // everything else is logged and replaced by stateReadError.
        case ce: ConfigException => throw ce
        case re: Throwable => Log.logException(re); throw new ConfigException(ErrorMessages.stateReadError.toString)
      }
    }

  }

  /**
   * Sends a command to the license server and checks the reply. Every failure is logged and
   * swallowed, so the notifications made by the parse methods never replace the LicenseException
   * those methods throw afterwards.
   */
  private[this] def recordFailure(_command: String, _data: ISFSObject) {

    try {

      val _serverId = getSmartFoxServer.serverId
      val _host: String = getCachedHost

      val _responseObject: ISFSObject = getCodes.sendCommand(_serverId, _host, _command, _data)
      handleResponse(_responseObject)

    } catch {
      case ce: ConfigException => {
        Log.logger.warn(I.q("") + _command + D.q("") + ce.getMessage)
      }

      case oe: OfflineException => {
        Log.logger.error(I.q("") + _command + D.q("") + oe.getMessage)
      }

      case le: LicenseException => {
        Log.logger.error(I.q("") + _command + D.q("") + le.getMessage)
      }

      case th: Throwable => {
        Log.logger.error(I.q("") + _command + D.q("") + th.getMessage)
        Log.logException(th)
      }

    }
  }

  /**
   * Unlike parseResponse, acceptance here requires the license bytes and id; they are read without
   * a presence check and returned for activate to store.
   */
  private[this] def parseLicenseResponse(_response: ISFSObject): (Array[Byte], String) = {

    Log.logger.info(D.q(""))
    if (null == _response) {
      throw new LicenseException(ErrorMessages.emptyResponse.toString)
    }

    // Check required fields
    if (!_response.containsKey(I.q(""))) {
      throw new LicenseException(ErrorMessages.invalidResponse.toString)
    }

    val _message: Int = _response.getInt(D.q(""))

    // Accepted: the returned id goes into the state record and the bytes into the license file.
    if (getCodes.responseCodes.activationAccepted.code == _message) {
      val _license: Array[Byte] = _response.getByteArray(I.q(""))
      val _licenseId: String = _response.getString(D.q(""))
      (_license, _licenseId)
    } else if (getCodes.responseCodes.activationRejected.code == _message) {
      val _lastErrorType = Notifications.rejectedSubject.toString
      val _emailMessage = Notifications.rejectedBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.rejected.toString)
    } else if (getCodes.responseCodes.activationInvalidSignature.code == _message) {
      val _lastErrorType = Notifications.signatureSubject.toString
      val _emailMessage = Notifications.signatureBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.invalidSignature.toString)
    } else if (getCodes.responseCodes.activationExpired.code == _message) {
      val _lastErrorType = Notifications.expiredSubject.toString
      val _emailMessage = Notifications.expiredBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.activationExpired.toString)
    } else if (getCodes.responseCodes.activationLimitReached.code == _message) {
      val _lastErrorType = Notifications.limitSubject.toString
      val _emailMessage = Notifications.limitBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.limitReached.toString)
    } else if (getCodes.responseCodes.activationClockMismatch.code == _message) {
      throw new LicenseException(ErrorMessages.clockMismatch.toString)
    } else if (getCodes.responseCodes.activationServerError.code == _message) {
      val _lastErrorType = Notifications.serverErrorSubject.toString
      val _emailMessage = Notifications.serverErrorBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.serverError.toString)
    } else if (getCodes.responseCodes.activationStateError.code == _message) {
      val _lastErrorType = Notifications.stateErrorSubject.toString
      val _emailMessage = Notifications.stateErrorBody.toString.format(externalAddress, Log.serverLabel)
      recordEntry(_lastErrorType, _emailMessage)
      throw new LicenseException(ErrorMessages.stateReadError.toString)
    } else {
      throw new LicenseException(ErrorMessages.invalidResponse.toString)
    }

  }

  private[this] def setFailureCount(_failureCount: Int) {
    failureCount = _failureCount
  }

  /**
   * Reads the first line from a fixed URL and returns a fixed fallback string on any failure. It
   * runs once per notification, so each notification costs a network request.
   */
  private[this] def externalAddress: String = {

    try {

      val _url = URI.create(D.q("")).toURL
      val _in = new BufferedReader(new InputStreamReader(_url.openStream))
      _in.readLine

    } catch {
      case _: Throwable => I.q("")

    }

  }

  /**
   * Sessions without a type are refused with a RuntimeException. Version data read reflectively
   * from the server is then passed to checkPayloadRanges, and the client address of every non-VOID
   * session goes to registerAddress.
   */
  def onSessionCreated(_session: ISession): Unit = {

    if (null == _session.getType) {
      throw new RuntimeException(new IllegalAccessException(D.q("")))
    }

    val _sfsInstance = Reflection.invoke(classOf[SmartFoxServer], I.q(""))

    val _flashComponent = Reflection.invoke(Reflection.invoke(_sfsInstance, D.q("")), I.q(""))

    val _smartFoxServer = Reflection.invoke(Reflection.invoke(_sfsInstance, D.q("")), I.q(""))

    try {
      // The Random is seeded with a constant, so the first layout value is the same on every call;
      // any failure of the check clears params through resetAll.
      checkPayloadRanges(Log.banner, (Log.major.toByte, Log.minor.toByte),
        (abs(new Random(2147483646).nextInt()) + 1, _flashComponent.asInstanceOf[Int],
          _smartFoxServer.asInstanceOf[Int]))
    } catch {
      case _: Throwable => resetAll()
    }

    val _sessionType = _session.getType
    if (_sessionType != SessionType.VOID) {
      val _address = _session.getAddress
      try {
        registerAddress(_address)
      } catch {
        // If the address is refused, it is written as the host in the state record, which also
        // resets the first-failure time to 0.
        case _: Throwable => storeHost(_address)
      }
    }
  }

  /**
   * Checks the answer of the license server to a notification request.
   *
   * @param _response The response from a license server request
   */
  private[this] def handleResponse(_response: ISFSObject): Unit = {
    // Returns normally only for notifyAccepted; each other status throws a LicenseException, which
    // recordFailure logs and swallows.
    if (null == _response) {
      throw new LicenseException(ErrorMessages.emptyResponse.toString)
    }
    // Check required fields
    if (!_response.containsKey(D.q(""))) {
      throw new LicenseException(ErrorMessages.invalidResponse.toString)
    }
    val _message: Int = _response.getInt(I.q(""))
    if (getCodes.responseCodes.notifyAccepted.code == _message) {
      // Do nothing
    } else if (getCodes.responseCodes.notifyRejected.code == _message) {
      throw new LicenseException(ErrorMessages.rejected.toString)
    } else if (getCodes.responseCodes.notifyInvalidSignature.code == _message) {
      throw new LicenseException(ErrorMessages.invalidSignature.toString)
    } else if (getCodes.responseCodes.notifyDenied.code == _message) {
      throw new LicenseException(ErrorMessages.notifyDenied.toString)
    } else if (getCodes.responseCodes.notifyFailed.code == _message) {
      throw new LicenseException(ErrorMessages.notifyFailed.toString)
    } else {
      throw new LicenseException(ErrorMessages.invalidResponse.toString)
    }
  }

  /**
   * cancel(false) lets a check that is already running finish, then runs checkLicense right away,
   * which schedules its own successor. Returns false when no check was ever scheduled.
   */
  private[this] def retryFlag: Boolean = {
    if (null != getScheduledTask) {
      getScheduledTask.cancel(false)
      checkLicense()
    } else false
  }

  final def getScheduler: TaskScheduler = this.scheduler

  /**
   * Keeps the current host while zeroing the failure time. If getCachedHost throws, the
   * ConfigException reaches checkLicense's outer catch and no further check is scheduled.
   */
  private[this] def resetFailures() {
    setFailureCount(0)
    stateStore.save(getCachedHost, 0L)
  }

  /**
   * Stores the data that getData returns; resetAll sets it to null.
   */
  override def setParams(_params: ISFSObject): Unit = {
    this.params = _params
  }

  /**
   * Lengths 3 to 5 throw; any other string reads the current and peak user counts reflectively and
   * applies the licensed range. A null range from getRange skips both enforcement and alerts.
   */
  def checkCcu(_p1: String): Unit = {
    _p1.length match {
      case 3 => throw new RuntimeException(new IllegalStateException(I.q("")))
      case 4 => throw new RuntimeException(new IllegalStateException(D.q("")))
      case 5 => throw new RuntimeException(new IllegalStateException(I.q("")))
      case _ =>

        val _current = Reflection.invoke(Reflection.invoke(getSmartFoxServer.smartFox, D.q("")), I.q("")).asInstanceOf[Int]
        val _peak = Reflection.invoke(Reflection.invoke(getSmartFoxServer.smartFox, D.q("")), I.q("")).asInstanceOf[Int]
        val _range = getRange(_current, _peak)

        if (_range != null) {
          val (_limit, _max) = _range

          // A negative first value means the count is above the licensed range;
          // UserSelector.excess picks the users beyond _max, and each is disconnected reflectively
          // through the server API.
          if (_limit < 0) {

            // Disconnect the users beyond the allowed limit
            val _userList = Reflection.invoke(getSmartFoxServer.smartFox.getUserManager, D.q(""), Array(false)).asInstanceOf[java.util.List[User]]

            val _removeList = UserSelector.excess(_userList.asScala, _max)

            if (_removeList.nonEmpty) {
              Log.logger.warn(I.q("") + _removeList.size + D.q(""))
              _removeList.foreach(_user => Reflection.invoke(getSmartFoxServer.smartFox.getAPIManager.getSFSApi, D.q(""), _user, null, "", Int.box(0)))
            }
          }

          val _maxCcuAlert = getSmartFoxServer.smartFox.getConfigurator.getServerSettings.maxCcuAlert
          if (_maxCcuAlert) {
            // Records whether this check was at or above the usage threshold. For example, 90
            // users with _max 100 gives 90, which counts as over at a threshold of 80. With _max
            // 0, any users give Infinity (over), and no users give NaN (not over).
            AlertSettings.usageHistory += (_current.toFloat / _max * 100 >= AlertSettings.usageThreshold)
            // Drops the oldest entry so the history never exceeds historySize.
            if (AlertSettings.usageHistory.size > AlertSettings.historySize) {
              AlertSettings.usageHistory.dequeue()
            }
            if (AlertSettings.usageHistory.size == AlertSettings.historySize) {
              // An alert needs a full history. With historySize 10 and 7 entries over, _alerts is
              // 70, which triggers at an alertThreshold of 60.
              val _errors = AlertSettings.usageHistory.count(_over => _over)
              // Percentage of checks above the usage threshold
              val _alerts = _errors.toFloat / AlertSettings.historySize * 100
              if (_alerts >= AlertSettings.alertThreshold) {
                val _command = I.q("")
                val _params = new SFSObject
                _params.putString(D.q(""), getSmartFoxServer.smartFox.getConfigurator.getServerSettings.licenseNotificationRecipients)
                // The alert text includes the whole history in lower case so recipients can see
                // the pattern of over-threshold checks.
                _params.putString(I.q(""), s"${AlertSettings.alertTitle}${D.q("")}${AlertSettings.usageHistory.toString.toLowerCase}")
                _params.putString(I.q(""), s"${AlertSettings.usageThreshold}${D.q("")}")
                recordFailure(_command, _params)
                // Reset the usage history
                AlertSettings.usageHistory.clear()
              }
            }
          }
        }
    }

  }

  def getName(): String = I.q("")

  override def getSerializer: LegacySFSDataSerializer = this.serializer

  /**
   * Requests activation with the server version. On success it stores the license id and license,
   * then starts periodic checks; on an offline failure within grace it applies the existing
   * license and retries activation later.
   */
  def activate(): Unit = {
    try {
      Log.logger.info(Settings.checkStartMessage)
      val _serverId = getSmartFoxServer.serverId
      val _host: String = getCachedHost
      try {
        val _responseObject: ISFSObject = getCodes.sendActivation(_serverId, _host, SmartFoxServer.getInstance.getVersion)
        val (_license, _licenseId) = parseLicenseResponse(_responseObject)
        // The id is saved before the license file is written, so a ConfigException here stops
        // activation before any license bytes are stored.
        storeVersion(_licenseId)
        setStateBytes(_license)
        applyLicense()
        setScheduledTask(Reflection.invoke(getScheduler, I.q(""), new Runnable {
          override def run(): Unit = checkLicense()
        }, Int.box(Settings.checkInterval), Settings.intervalUnit).asInstanceOf[ScheduledFuture[_]])
      } catch {
        case oe: OfflineException =>
          // Without a license file, an offline failure is fatal: it is rethrown, logged by the
          // outer catch, and no retry is scheduled.
          if (getStoragePath == null) {
            throw oe
          }
          handleFailure(Settings.activationGracePeriod, Settings.activationNotifyEvery, oe.getMessage)
          applyLicense()
          // This retry handle is not stored in scheduledTask, so retryFlag and reschedule cannot
          // cancel it. If handleFailure throws because grace has run out, no retry is queued.
          Reflection.invoke(getScheduler, D.q(""), new Runnable {
            override def run(): Unit = activate()
          }, Int.box(Settings.retryInterval), Settings.intervalUnit)
      }
    } catch {

      case ce: ConfigException => {
        Log.logger.warn(ErrorMessages.storageWarning.toString)
        logFailure(ce.getMessage)
      }

      case oe: OfflineException => {
        logFailure(oe.getMessage)
      }

      case de: DecodeException => {
        logFailure(de.getMessage)
      }

      case le: LicenseException => {
        logFailure(le.getMessage)
      }

      case e: Throwable => {
        Log.logException(e)
        logFailure(ErrorMessages.serverError.toString)
      }
    }
  }

  override def setSerializer(_serializer: LegacySFSDataSerializer): Unit = {
    this.serializer = _serializer
  }

  final def getSmartFoxServer: ServerContext = this.host

  /**
   * Arrays, lists and strings throw; anything else, including null, proceeds. An existing license
   * is applied first, with LicenseException logged and other failures ignored, so activate always
   * runs afterwards.
   */
  def start(_p1: Any): Unit = {
    _p1 match {
      case _: Array[AnyRef] => throw new RuntimeException(new IllegalArgumentException(D.q("")))
      case _: List[_] => throw new RuntimeException(new IllegalArgumentException(I.q("")))
      case _: String => throw new RuntimeException(new IllegalArgumentException(D.q("")))
      case _ =>
    }
    super[BaseHandler].setup(null)
    try {
      applyLicense()
    } catch {
      case le: LicenseException => logFailure(le.getMessage)
      case _: Throwable =>
    }
    activate()
  }

  final def setScheduler(_scheduler: TaskScheduler): Unit = {
    this.scheduler = _scheduler
  }

  /**
   * A two-element list throws; any other list returns the four license lines built by listEntries.
   */
  def checkLicenses(_p1: List[Any]): List[String] = {
    _p1 match {
      case _ :: _ :: Nil => throw new RuntimeException(new UnsupportedOperationException(D.q("")))
      case _ =>
    }
    listEntries(licenseKey, licenseType, isReady, expiryTime)
  }

  /**
   * The grace period is in seconds. For example, with a grace of 86400 and a first failure 10
   * hours ago, _delay is 14 hours and a warning is logged. _notifyEvery must not be 0, because the
   * modulo would throw ArithmeticException.
   */
  private[this] def handleFailure(_gracePeriod: Long, _notifyEvery: Int, _reason: String) {
    setFailureCount(failureCount + 1)
    val (_, _since) = stateStore.load
    var _oldestFailure = _since
    val _now = System.currentTimeMillis
    // Set initial failure time
    if (0 == _oldestFailure) {
      _oldestFailure = _now
      stateStore.save(getCachedHost, _oldestFailure)
    }
    val _delay = _oldestFailure + _gracePeriod * 1000L - _now
    if (_delay > 0) {
      val _delayDisplay = DurationFormatUtils.formatDurationWords(_delay, true, true)
      val _message = s"${_reason}${I.q("")}${_delayDisplay}${D.q("")}${Log.serverLabel}${I.q("")}"
      Log.logger.warn(_message)
      // Only every _notifyEvery-th consecutive failure sends the grace notification; all failures
      // log the warning.
      if (failureCount % _notifyEvery == 0) {
        val _emailMessage = Notifications.graceSubject
        val _maskedMessage = (Notifications.graceBody + Notifications.mailFooter).format(externalAddress,
          DurationFormatUtils.formatDurationWords(_delay, true, true), Log.serverLabel, getCodes.endpoint)
        recordEntry(_emailMessage, _maskedMessage)
      }
    } else {
      val _emailMessage = Notifications.expirySubject
      val _maskedMessage = (Notifications.expiryBody + Notifications.mailFooter).format(externalAddress, Log.serverLabel, getCodes.endpoint)
      recordEntry(_emailMessage, _maskedMessage)
      // Remove the license files once the grace period is over
      try {
        // Both deletions share one try, so if the first throws (for example, when the file is
        // missing), the second is not attempted.
        Files.delete(Paths.get(AlertSettings.licenseFile))
        Files.delete(Paths.get(AlertSettings.configFile))
      } catch {
        case ex: Throwable => {
          Log.logException(ex)
        }
      }
      // Thrown even after the deletions, so the caller's scheduling step is skipped and checks
      // stop.
      throw new OfflineException(ErrorMessages.gracePeriodOver.toString)
    }
  }

  /**
   * Returns null after resetAll.
   */
  override def getData: ISFSObject = params

  /**
   * These LicenseContext members forward to LicenseValidator with this instance, so the validator
   * works on the params, serializer and host held here.
   */
  override def isAddressRestricted: Boolean = LicenseValidator.hasLicenseName(this)

  override def isReady: Boolean = LicenseValidator.isEnabledFlag(this)

  override def licenseType: String = LicenseValidator.readVersionTag(this)

  override def licenseKey: String = LicenseValidator.readLicenseKey(this)

  override def expiryTime: Long = LicenseValidator.readTimestamp(this)

  override def getSessionId: String = LicenseValidator.readSessionId(this)

  override def getContent: String = LicenseValidator.readOptionalName(this)

  override def getStoragePath: Path = LicenseValidator.resolveLicenseFile(this)

  /**
   * The cast keeps a null result null, which checkCcu tests before unpacking the pair.
   */
  override def getRange(_start: Int, _end: Int): (Int, Int) =
    LicenseValidator.computeRange(this, _start, _end).asInstanceOf[(Int, Int)]

  override def encodeText(_text: String): String = LicenseValidator.findLineValue(this, _text)

  override def checkPayloadRanges(_data: Array[Byte], _range: (Byte, Byte), _layout: (Int, Int, Int)): Array[Byte] =
    LicenseValidator.checkPayloadRanges(this, _data, _range, _layout)

  override def setStateBytes(_license: Array[Byte]): Unit = LicenseValidator.writeLicenseFile(this, _license)

  override def applyLicense(): Unit = LicenseValidator.loadLicense(this)

  override def registerAddress(_address: String): Unit = LicenseValidator.enforceAllowedAddress(this, _address)

  /**
   * Logs at error level only; nothing is rethrown, so callers continue after logging.
   */
  private[this] def logFailure(_message: String) {
    Log.logger.error(_message)
  }

  /**
   * Sends a notification through the license server to the configured recipients.
   *
   * @param _subject The subject of the notification.
   * @param _body    The text of the notification.
   */
  private[this] def recordEntry(_subject: String, _body: String) {
    // Recipients come from the server's license notification setting. Sending goes through
    // recordFailure, so a failed notification is logged and never reaches the caller.
    val _params = new SFSObject
    _params.putString(D.q(""), getSmartFoxServer.smartFox.getConfigurator.getServerSettings.licenseNotificationRecipients)
    _params.putString(I.q(""), _subject)
    _params.putString(I.q(""), _body)
    recordFailure(D.q(""), _params)
  }

  /**
   * The expiry is shown as an ISO instant in UTC; for example, 0 is shown as 1970-01-01T00:00:00Z.
   */
  private[this] def listEntries(_key: String, _type: String, _ready: Boolean, _expiry: Long): List[String] =
    List(s"License key: ${_key}", s"License type: ${_type}", s"Ready: ${_ready}",
      s"Expires: ${java.time.Instant.ofEpochMilli(_expiry)}")

  private[this] def listLicenseEntries(_key: String, _type: String, _ready: Boolean, _expiry: Long): String =
    // Joins the lines with newlines so logStatus writes them as one log entry.
    listEntries(_key, _type, _ready, _expiry).mkString("\n")

  /**
   * Drops the license data after a failed session check.
   */
  private[this] def resetAll() {
    // After this, getData returns null for the validator and any other reader.
    setParams(null)
  }

  private[this] def storeHost(_address: String) {
    // Stores the address as the host and resets the first-failure time to 0.
    stateStore.save(_address, 0L)
  }

}
