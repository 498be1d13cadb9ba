/*
 * Raised when BaseHandler.send cannot deserialize the license server's answer.
 */
package sfs.lms.exception

class DecodeException(msg: String) extends Exception(msg)
