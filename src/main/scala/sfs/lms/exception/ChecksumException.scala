/*
 * Plain exception subclass that carries only a message string to its catcher.
 */
package sfs.lms.exception

class ChecksumException(msg: String) extends Exception(msg)
