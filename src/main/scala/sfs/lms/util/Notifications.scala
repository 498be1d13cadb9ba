package sfs.lms.util

/**
 * The notifications sent to the license recipients: each body takes the server's external
 * address and its label; the grace body also the time left, and the footer the license server.
 */
object Notifications {
  val rejectedSubject = "License rejected"
  val rejectedBody = "The license of the server at %s (%s) was rejected."
  val signatureSubject = "License signature invalid"
  val signatureBody = "The license of the server at %s (%s) has an invalid signature."
  val blockedSubject = "License blocked"
  val blockedBody = "The license of the server at %s (%s) is blocked."
  val expiredSubject = "License expired"
  val expiredBody = "The license of the server at %s (%s) has expired."
  val limitSubject = "License limit reached"
  val limitBody = "The license of the server at %s (%s) has reached its limit."
  val serverErrorSubject = "License server error"
  val serverErrorBody = "The license server could not check the license of the server at %s (%s)."
  val stateErrorSubject = "License state error"
  val stateErrorBody = "The license state of the server at %s (%s) could not be read."
  val graceSubject = "License server unreachable"
  val graceBody = "The server at %s could not reach the license server; it keeps running for %s, then %s stops.\n"
  val expirySubject = "License grace period over"
  val expiryBody = "The server at %s (%s) could not reach the license server in time; its license files were removed.\n"
  val mailFooter = "License server: %s"
}
