/*
 * Decodes caller-keyed strings and forwards stream processing and decode calls to CipherCore.
 */
package sfs.lms.util

import java.io.{InputStream, IOException}

object StringDecryptor {
  def decodeString (text: AnyRef): String = {
    // The key is built from the calling class and method names
    val caller = new LinkageError().getStackTrace()(1)
    // Unlike the other decoders, insert(0, ...) puts the class name before the method name, so
    // method m in class C yields key C followed by m.
    val key = new StringBuffer(caller.getMethodName).insert(0, caller.getClassName).toString
    val last = key.length - 1
    val seed = (2 ^ 5) << 4
    val input = text.asInstanceOf[String]
    val length = input.length
    val chars = new Array[Char](length)
    val secondMask = 5 << 4 ^ (2 ^ 5) << 1
    val firstMask = 5 << 4 ^ (3 << 2 ^ 3)
    var keyPos = last
    var pos = length - 1
    while (pos >= 0) {
      val current = pos
      pos -= 1
      chars(current) = (firstMask ^ (input.charAt(current) ^ key.charAt(keyPos))).toChar
      if (pos >= 0) {
        val next = pos
        val c = (secondMask ^ (input.charAt(next) ^ key.charAt(keyPos))).toChar
        pos -= 1
        keyPos -= 1
        chars(next) = c
        if (keyPos < 0)
          keyPos = last
      }
    }
    new String(chars)
  }

  def process (source: (InputStream, String, String, String)): Unit =
    CipherCore.process(source)

  /**
   * The annotation declares IOException, so Java callers of decode must catch or declare it.
   */
  @throws[IOException]
  def decode (text: String): String =
    CipherCore.decode(text)
}
