/*
 * Returns a byte's value negated as an Int, so -128 becomes 128.
 */
package sfs.lms.license

final class Negation extends (Byte => Int) {
  def negate (value: Byte): Int =
    value * -1

  def apply (value: Byte): Int =
    negate(value)
}
