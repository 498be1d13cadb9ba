/*
 * Compares actual and expected bytes at each index; on a mismatch it clears codec.params, then
 * throws LicenseException.
 */
package sfs.lms.license

import sfs.lms.exception.LicenseException

final class ByteCheck (codec: LicenseContext, expected: Array[Byte], actual: Array[Byte]) extends (Int => Unit) {
  def apply (index: Int): Unit =
    if (actual(index) != expected(index)) {
      codec.params = null
      throw new LicenseException(ErrorMessages.checksumMismatch.toString)
    }
}
