/*
 * registerAddress raises this with ErrorMessages.addressNotAllowed when refusing an address.
 */
package sfs.lms.exception

class LicenseViolationException(msg: String) extends Exception(msg)
