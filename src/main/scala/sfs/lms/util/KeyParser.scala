/*
 * Passes dotted-quad parsing to DottedQuadParser and decodes strings with a key of the caller's
 * method name followed by its class name.
 */
package sfs.lms.util

object KeyParser {
  def parseQuad (text: String): Option[(Int, Int, Int, Int)] =
    DottedQuadParser.parseQuad(text)

  def decodeString (text: AnyRef): String = {
    // The key is built from the calling method and class names
    val caller = new LinkageError().getStackTrace()(1)
    // Different callers derive different keys, so the same input decodes differently at each call
    // site.
    val key = new StringBuffer(caller.getMethodName).append(caller.getClassName).toString
    val last = key.length - 1
    val seed = 1 << 3 ^ 4
    val input = text.asInstanceOf[String]
    val length = input.length
    val chars = new Array[Char](length)
    val secondMask = (2 ^ 5) << 3
    val firstMask = 1 << 3 ^ 1
    var keyPos = last
    // Odd-length input ends with a lone char at index 0, which gets firstMask and no secondMask
    // partner.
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
}
