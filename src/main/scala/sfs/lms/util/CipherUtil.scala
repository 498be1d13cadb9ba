/*
 * Delegates key, credential, random, encryption and hashing calls to KeyProvider, and holds its
 * own caller-keyed string decoder. That decoder has the same loop as the other decoders but
 * different mask values.
 */
package sfs.lms.util

object CipherUtil {
  def loadKey: Array[Byte] =
    KeyProvider.loadKey

  def decodeString (text: AnyRef): String = {
    // The key is built from the calling method and class names
    val caller = new LinkageError().getStackTrace()(1)
    val key = new StringBuffer(caller.getMethodName).append(caller.getClassName).toString
    val last = key.length - 1
    val seed = 5 << 4 ^ (3 << 2 ^ 1)
    val input = text.asInstanceOf[String]
    val length = input.length
    val chars = new Array[Char](length)
    val secondMask = 3 << 3 ^ (2 ^ 5)
    val firstMask = 4 << 3 ^ (2 ^ 5)
    var keyPos = last
    var pos = length - 1
    // Each pair of chars shares one key char, so input length 5 with key length 2 uses key[1],
    // key[1], key[0], key[0], key[1].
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

  def saveCredentials (credentials: (String, String)): Unit =
    KeyProvider.saveCredentials(credentials)

  def createRandom: java.util.Random =
    KeyProvider.createRandom

  def encrypt (text: String): String =
    KeyProvider.encrypt(text)

  def hashBytes (data: Array[Byte]): Array[Byte] =
    KeyProvider.hashBytes(data)
}
