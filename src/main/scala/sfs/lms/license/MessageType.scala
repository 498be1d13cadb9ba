/*
 * Forwards type lookups such as fromName and fromId to MessageTypeEnum, and holds a string decoder
 * keyed on its caller. decodeString XORs each character with a fixed mask and a character of a key
 * made from the calling method's name followed by the calling class's name.
 */
package sfs.lms.license

object MessageType {
  def firstType =
    MessageTypeEnum.firstType

  def secondType =
    MessageTypeEnum.secondType

  def thirdType =
    MessageTypeEnum.thirdType

  def maxId: Int =
    MessageTypeEnum.maxId

  def fromName (name: String) =
    MessageTypeEnum.withName(name)

  def fifthType =
    MessageTypeEnum.fifthType

  def fourthType =
    MessageTypeEnum.fourthType

  def decodeString (text: AnyRef): String = {
    // The key is built from the calling method and class names
    val caller = new LinkageError().getStackTrace()(1)
    val key = new StringBuffer(caller.getMethodName).append(caller.getClassName).toString
    val last = key.length - 1
    val seed = 4 << 4 ^ 3
    // The argument must be a String at runtime, or this cast throws ClassCastException.
    val input = text.asInstanceOf[String]
    val length = input.length
    val chars = new Array[Char](length)
    val secondMask = 2 << 3 ^ (2 ^ 5)
    val firstMask = 3 << 3 ^ (2 ^ 5)
    var keyPos = last
    var pos = length - 1
    // Walks from the end in pairs sharing one key char, later char with firstMask and earlier with
    // secondMask, then steps the key back and wraps; input length 3 with key length 2 uses key[1],
    // key[1], then key[0].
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

  def sixthType =
    MessageTypeEnum.sixthType

  def values =
    MessageTypeEnum.values

  def seventhType =
    MessageTypeEnum.seventhType

  def eighthType =
    MessageTypeEnum.eighthType

  def ninthType =
    MessageTypeEnum.ninthType

  def tenthType =
    MessageTypeEnum.tenthType

  def describe: String =
    MessageTypeEnum.toString()

  def fromId (id: Int) =
    MessageTypeEnum.apply(id)
}
