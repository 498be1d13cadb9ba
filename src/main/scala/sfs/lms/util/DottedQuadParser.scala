package sfs.lms.util

object DottedQuadParser {
  private[this] val DottedQuad = """(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""".r

  /**
   * Reads an address "a.b.c.d" as its four numbers.
   */
  def parseQuad (text: String): Option[(Int, Int, Int, Int)] = text match {
    case DottedQuad(a, b, c, d) => Some((a.toInt, b.toInt, c.toInt, d.toInt))
    case _ => None
  }
}
