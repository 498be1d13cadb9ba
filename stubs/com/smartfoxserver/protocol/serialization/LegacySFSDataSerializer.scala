// Stand-in for the host server's serializer, in a binary form of its own: the number of
// entries, then for each its name, a type letter and the value; a data object nests.
package com.smartfoxserver.protocol.serialization

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}

import com.smartfoxserver.entities.data.{ISFSObject, SFSObject}

import scala.collection.JavaConverters._

class LegacySFSDataSerializer {
  def object2binary(obj: ISFSObject): Array[Byte] = {
    val bytes = new ByteArrayOutputStream
    write(obj, new DataOutputStream(bytes))
    bytes.toByteArray
  }

  def binary2object(data: Array[Byte]): ISFSObject = read(new DataInputStream(new ByteArrayInputStream(data)))

  private[this] def write(obj: ISFSObject, out: DataOutputStream): Unit = {
    val values = obj.asInstanceOf[SFSObject].values
    out.writeInt(values.size)
    for ((key, value) <- values.asScala) {
      out.writeUTF(key)
      // Only these five types are handled, and any other value throws a MatchError, unlike the
      // host serializer, which also writes booleans, doubles and arrays.
      value match {
        case v: Integer => out.writeByte('I'); out.writeInt(v)
        case v: java.lang.Long => out.writeByte('L'); out.writeLong(v)
        case v: String => out.writeByte('S'); out.writeUTF(v)
        case v: Array[Byte] => out.writeByte('B'); out.writeInt(v.length); out.write(v)
        case v: ISFSObject => out.writeByte('O'); write(v, out)
      }
    }
  }

  private[this] def read(in: DataInputStream): ISFSObject = {
    val obj = new SFSObject
    for (_ <- 1 to in.readInt) {
      val key = in.readUTF
      in.readByte match {
        case 'I' => obj.putInt(key, in.readInt)
        case 'L' => obj.putLong(key, in.readLong)
        case 'S' => obj.putString(key, in.readUTF)
        case 'B' => val v = new Array[Byte](in.readInt); in.readFully(v); obj.putByteArray(key, v)
        case 'O' => obj.putSFSObject(key, read(in))
      }
    }
    obj
  }
}
