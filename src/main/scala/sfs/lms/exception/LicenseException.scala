/*
 * An Exception subclass whose only state is its message text.
 */
package sfs.lms.exception

class LicenseException(msg: String) extends Exception(msg)
