/*
 * Matches prefix against each trimmed line and throws NonLocalReturnControl keyed on value. The
 * thrown result carries the text after prefix, or prefix itself when the line equals it.
 */
package sfs.lms.license

import scala.runtime.NonLocalReturnControl

final class PrefixMatch (value: AnyRef, prefix: String) extends (String => Unit) {
  def matchPrefix (line: String): Unit = {
    val trimmed = line.trim
    if (trimmed.startsWith(prefix))
      if (trimmed == prefix)
        throw new NonLocalReturnControl(value, prefix)
      else
        throw new NonLocalReturnControl(value, trimmed.substring(prefix.length))
  }

  def apply (line: String): Unit =
    matchPrefix(line)
}
