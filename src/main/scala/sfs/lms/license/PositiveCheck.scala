package sfs.lms.license

final class PositiveCheck (codec: PacketCodec) extends (Byte => Boolean) {
  def isPositive (value: Byte): Boolean =
    PacketCodecSupport.score(codec, value) > 0

  def apply (value: Byte): Boolean =
    isPositive(value)
}
