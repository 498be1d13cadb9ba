/*
 * Shares one SLF4J logger named sfs.lms and the label "License Manager 1.0", which banner gives as
 * UTF-8 bytes.
 */
package sfs.lms.logging

import java.nio.charset.StandardCharsets

import org.slf4j.{Logger, LoggerFactory}

object Log {
  val logger: Logger = LoggerFactory.getLogger("sfs.lms")

  val major = 1

  val minor = 0

  val serverLabel = s"License Manager $major.$minor"

  def banner: Array[Byte] = serverLabel.getBytes(StandardCharsets.UTF_8)

  def logException(error: Throwable): Unit = logger.error(error.toString, error)
}
