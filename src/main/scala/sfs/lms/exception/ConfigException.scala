/*
 * Plain exception subclass that carries only a message string to its catcher.
 */
package sfs.lms.exception

class ConfigException(msg: String) extends Exception(msg)
