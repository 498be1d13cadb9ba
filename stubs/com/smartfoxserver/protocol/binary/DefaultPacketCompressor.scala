// Stand-in for the host server's packet compressor: zlib.
package com.smartfoxserver.protocol.binary

import java.io.ByteArrayInputStream
import java.util.zip.InflaterInputStream

class DefaultPacketCompressor {
  def uncompress(data: Array[Byte]): Array[Byte] = {
    val in = new InflaterInputStream(new ByteArrayInputStream(data))
    Stream.continually(in.read).takeWhile(_ != -1).map(_.toByte).toArray
  }
}
