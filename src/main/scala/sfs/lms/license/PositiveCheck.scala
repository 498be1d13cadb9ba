/*
 * Predicate that is true when LicenseValidator.toHighNibble, given codec, yields above zero.
 */
package sfs.lms.license

final class PositiveCheck (codec: LicenseContext) extends (Byte => Boolean) {
  def isPositive (value: Byte): Boolean =
    LicenseValidator.toHighNibble(codec, value) > 0

  def apply (value: Byte): Boolean =
    isPositive(value)
}
