/*
 * For each index, copies bit index%8 of data(index) into accumulator bit index.
 */
package sfs.lms.license

final class BitAccumulator (data: Array[Byte], var accumulator: Int) extends (Int => Unit) {
  def apply (index: Int): Unit = {
    val isSet = (data(index) & 1 << index % 8) != 0
    if (isSet)
      accumulator = accumulator | 1 << index
  }
}
