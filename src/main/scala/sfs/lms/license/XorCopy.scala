package sfs.lms.license

final class XorCopy (source: Array[Byte], offset: Int, keyIndex: Int, target: Array[Byte]) extends (Int => Unit) {
  def apply (index: Int): Unit =
    target(index - offset) = (source(index) ^ source(keyIndex)).toByte
}
