/*
 * Keeps the license error texts as fixed strings, read by whoever logs or throws them; the tests
 * compare some exactly and look for others in captured log output, so editing a text changes what
 * those tests must expect.
 */
package sfs.lms.license

/**
 * The messages of the license errors, logged and handed back to the host.
 */
object ErrorMessages {
  val emptyResponse = "The license server sent an empty response"
  val invalidResponse = "The license server sent an invalid response"
  val rejected = "The license was rejected"
  val invalidSignature = "The license signature is invalid"
  val blocked = "The license is blocked"
  val expired = "The license has expired"
  val activationExpired = "The license expired before its activation"
  val limitReached = "The license has reached its limit"
  val clockMismatch = "The clock does not match the license records"
  /**
   * The tests expect both start(null) and a failed checkLicense to log this text to stderr.
   */
  val serverError = "The license could not be checked because of a server error"
  val storageWarning = "The license state file could not be used"
  val stateWriteError = "The license state file could not be written"
  val stateReadError = "The license state file could not be read"
  val notifyDenied = "The license server denied the notification"
  val notifyFailed = "The license server could not send the notification"
  val gracePeriodOver = "The license server could not be reached and the grace period is over"
  val fileNotFound = "The license file was not found"
  val parseFailed = "The license file could not be read"
  val clientMismatch = "The license belongs to another machine"
  /**
   * The message of the LicenseViolationException from registerAddress, compared with assertEquals
   * in the tests.
   */
  val addressNotAllowed = "The client address is not allowed by the license"
  val writeFailed = "The license file could not be written"
  val checksumMismatch = "The license file is corrupted"
  /**
   * checkPayloadRanges refuses an out-of-range layout with this message.
   */
  val invalidPayload = "The server version is not covered by the license"
}
