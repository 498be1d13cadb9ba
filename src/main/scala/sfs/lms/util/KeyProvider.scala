/*
 * Derives an AES key from credentials held in memory and encrypts text with it, giving Base64.
 */
package sfs.lms.util

import java.nio.charset.StandardCharsets.UTF_8
import java.security.{MessageDigest, SecureRandom}
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The key of this server, made from its saved credentials; no key is shipped.
 */
object KeyProvider {
  /**
   * The key hashes both parts joined, so ("ab", "c") and ("a", "bc") give the same key.
   */
  private[this] var credentials: (String, String) = ("", "")

  def saveCredentials (credentials: (String, String)): Unit = this.credentials = credentials

  /**
   * The first 16 of SHA-256's 32 bytes, an AES-128 key.
   */
  def loadKey: Array[Byte] = hashBytes((credentials._1 + credentials._2).getBytes(UTF_8)).take(16)

  def createRandom: java.util.Random = new SecureRandom

  def encrypt (text: String): String = {
    val cipher = Cipher.getInstance("AES")
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(loadKey, "AES"))
    Base64.getEncoder.encodeToString(cipher.doFinal(text.getBytes(UTF_8)))
  }

  def hashBytes (data: Array[Byte]): Array[Byte] = MessageDigest.getInstance("SHA-256").digest(data)
}
