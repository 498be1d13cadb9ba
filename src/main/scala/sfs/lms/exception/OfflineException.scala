/*
 * BaseHandler.send wraps any IOException from the HTTP exchange in this.
 */
package sfs.lms.exception

class OfflineException(msg: String) extends Exception(msg)
