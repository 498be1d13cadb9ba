package sfs.lms.license

import sfs.lms.exception.IntegrityException
import sfs.lms.errors.ErrorMessages

final class ByteCheck (codec: PacketCodec, expected: Array[Byte], actual: Array[Byte]) extends (Int => Unit) {
  def apply (index: Int): Unit =
    if (actual(index) != expected(index)) {
      codec.params = null
      throw new IntegrityException(ErrorMessages.integrityFailure.toString)
    }
}
