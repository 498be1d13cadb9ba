package sfs.lms.license

import java.nio.file.Path

import com.smartfoxserver.entities.data.ISFSObject
import com.smartfoxserver.protocol.serialization.LegacySFSDataSerializer

trait LicenseContext {
  LicenseValidator.registerSerializer(this)

  def isActive: Boolean

  def setKey (key: Array[Byte]): Unit

  def getStoragePath: Path

  def getName: String

  def setSerializer (serializer: LegacySFSDataSerializer): Unit

  def setHost (host: String): Unit

  def reset (): Unit

  def encodeText (text: String): String

  def getRange (start: Int, end: Int): (Int, Int)

  var params: ISFSObject = _

  def isReady: Boolean

  def getHost: String

  def transform (data: Array[Byte], range: (Byte, Byte), layout: (Int, Int, Int)): Array[Byte]

  def getCredentials: (String, String)

  def getToken: String

  def getSerializer: LegacySFSDataSerializer

  def getTimestamp: Long

  def getSessionId: String

  def getContent: String

  def getData: ISFSObject

  def setParams (data: ISFSObject): Unit
}
