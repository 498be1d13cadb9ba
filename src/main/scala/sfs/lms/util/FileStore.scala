/*
 * Writes and reads a whole file as UTF-8 text; write replaces any existing contents.
 */
package sfs.lms.util

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}

object FileStore {
  def write (entry: (String, String)): Unit = Files.write(Paths.get(entry._1), entry._2.getBytes(UTF_8))

  def read (path: String): String = new String(Files.readAllBytes(Paths.get(path)), UTF_8)
}
