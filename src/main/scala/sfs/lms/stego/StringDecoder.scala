package sfs.lms.stego

// The code's string hiding. Every hidden literal in this code is empty:
// decodeString hands its text back unchanged and decodes nothing.
object StringDecoder {
  def decodeString (text: String): String = text
}
