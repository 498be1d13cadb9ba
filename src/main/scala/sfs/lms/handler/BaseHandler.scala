package sfs.lms.handler

import java.io.IOException
import java.net.{HttpURLConnection, URL}

import com.smartfoxserver.entities.data.ISFSObject
import com.smartfoxserver.protocol.serialization.LegacySFSDataSerializer
import sfs.lms.exception.{DecodeException, OfflineException}
import sfs.lms.license.MessageType
import sfs.lms.logging.Log

/**
 * The answers of the license server, for each kind of request.
 */
object ResponseCodes extends Enumeration {
  final class Code extends Val {
    def code: Int = id
  }

  val ccuAccepted, ccuRejected, ccuInvalidSignature, ccuBlocked, ccuExpired, ccuLimitReached, ccuClockMismatch,
    ccuInvalid, ccuServerError = new Code

  val activationAccepted, activationRejected, activationInvalidSignature, activationExpired, activationLimitReached,
    activationClockMismatch, activationServerError, activationStateError = new Code

  val notifyAccepted, notifyRejected, notifyInvalidSignature, notifyDenied, notifyFailed = new Code
}

/**
 * Talks to the license server: a request goes to the endpoint as the body of an HTTP POST,
 * in the serialized form of the data object, and the answer comes back in the same form.
 */
class BaseHandler {

  val messageTypes = MessageType

  val responseCodes = ResponseCodes

  /**
   * The license server's address, from the lms.endpoint system property.
   */
  def endpoint: String = System.getProperty("lms.endpoint")

  def setup(_params: ISFSObject): Unit = {
    Log.logger.info(s"${getClass.getSimpleName} set up for the license server at $endpoint")
  }

  def send(_request: ISFSObject): ISFSObject = {
    val _serializer = new LegacySFSDataSerializer
    val _answer = try {
      val _connection = new URL(endpoint).openConnection.asInstanceOf[HttpURLConnection]
      _connection.setDoOutput(true)
      _connection.getOutputStream.write(_serializer.object2binary(_request))
      val _in = _connection.getInputStream
      Stream.continually(_in.read).takeWhile(_ != -1).map(_.toByte).toArray
    } catch {
      case e: IOException => throw new OfflineException(e.toString)
    }
    try {
      _serializer.binary2object(_answer)
    } catch {
      case e: Exception => throw new DecodeException(e.toString)
    }
  }
}
