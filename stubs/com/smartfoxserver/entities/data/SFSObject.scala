// Stand-in for the host server's data object: a map from names to values.
package com.smartfoxserver.entities.data

import java.util

trait ISFSObject {
  def containsKey(key: String): Boolean

  def getInt(key: String): Integer

  def getLong(key: String): java.lang.Long

  def getString(key: String): String

  def getByteArray(key: String): Array[Byte]

  def putInt(key: String, value: Int): Unit

  def putLong(key: String, value: Long): Unit

  def putString(key: String, value: String): Unit

  def putByteArray(key: String, value: Array[Byte]): Unit

  def putSFSObject(key: String, value: ISFSObject): Unit
}

class SFSObject extends ISFSObject {
  /**
   * Values are stored bare, without a type tag; the host server's object wraps each value together
   * with its data type.
   */
  private[smartfoxserver] val values = new util.LinkedHashMap[String, AnyRef]

  def containsKey(key: String): Boolean = values.containsKey(key)

  def getInt(key: String): Integer = values.get(key).asInstanceOf[Integer]

  def getLong(key: String): java.lang.Long = values.get(key).asInstanceOf[java.lang.Long]

  def getString(key: String): String = values.get(key).asInstanceOf[String]

  def getByteArray(key: String): Array[Byte] = values.get(key).asInstanceOf[Array[Byte]]

  def putInt(key: String, value: Int): Unit = values.put(key, Int.box(value))

  def putLong(key: String, value: Long): Unit = values.put(key, Long.box(value))

  def putString(key: String, value: String): Unit = values.put(key, value)

  def putByteArray(key: String, value: Array[Byte]): Unit = values.put(key, value)

  def putSFSObject(key: String, value: ISFSObject): Unit = values.put(key, value)
}
