package sfs.lms.util

import java.io.InputStream

// The code's string and resource hiding. Every hidden literal in this code is empty:
// decode hands its text back unchanged, and process copies nothing, as it would have to decode it.
object CipherCore {
  def decode (text: String): String = text

  def process (source: (InputStream, String, String, String)): Unit = ()
}
