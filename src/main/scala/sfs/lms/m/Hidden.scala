package sfs.lms.m

// The code's string hiding. Every hidden literal in this code is empty:
// q hands its text back unchanged and decodes nothing.

object D {
  def q (text: String): String = text
}

object I {
  def q (text: String): String = text
}
