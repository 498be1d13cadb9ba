/*
 * Declares what a license holder must offer: its identity, type and expiry, readiness, address
 * rule, stored state and serializer, and checks on CCU ranges and payloads.
 */
package sfs.lms.license

import java.nio.file.Path

import com.smartfoxserver.entities.data.ISFSObject
import com.smartfoxserver.protocol.serialization.LegacySFSDataSerializer

trait LicenseContext {
  // This runs in each implementer's constructor before that class's own fields are set, so the
  // registered object is not yet fully initialized.
  LicenseValidator.registerSerializer(this)

  def isAddressRestricted: Boolean

  def setStateBytes (license: Array[Byte]): Unit

  def getStoragePath: Path

  def getName: String

  def setSerializer (serializer: LegacySFSDataSerializer): Unit

  def registerAddress (address: String): Unit

  def applyLicense (): Unit

  def encodeText (text: String): String

  def getRange (start: Int, end: Int): (Int, Int)

  var params: ISFSObject = _

  def isReady: Boolean

  def licenseType: String

  def checkPayloadRanges (data: Array[Byte], range: (Byte, Byte), layout: (Int, Int, Int)): Array[Byte]

  def getCredentials: (String, String)

  def licenseKey: String

  def getSerializer: LegacySFSDataSerializer

  def expiryTime: Long

  def getSessionId: String

  def getContent: String

  def getData: ISFSObject

  def setParams (data: ISFSObject): Unit
}
