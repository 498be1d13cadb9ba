/*
 * Builds SFSObject requests and hands them to the inherited send, returning its reply. Each method
 * writes a type code from messageTypes, the name, ClientInfo.clientId, the action and a final
 * value. sendCommand adds a nested payload, and sendCcuCheck sends an Int code in place of a
 * string value. Field keys come from decodeString calls that alternate between CipherUtil and
 * StringDecryptor.
 */
package sfs.lms.license

import com.smartfoxserver.entities.data.{ISFSObject, SFSObject}
import sfs.lms.handler.BaseHandler
import sfs.lms.client.ClientInfo
import sfs.lms.util.{CipherUtil, StringDecryptor}

class RequestSender extends BaseHandler {
  final def sendCommand (name: String, action: String, value: String, payload: ISFSObject): ISFSObject = {
    val request = new SFSObject

    // decodeString keys on its caller, so moving these calls into another method or class changes
    // the field keys produced.
    request.putInt(CipherUtil.decodeString(""), messageTypes.sixthType.code)
    request.putString(StringDecryptor.decodeString(""), name)
    request.putString(CipherUtil.decodeString(""), ClientInfo.clientId)
    request.putString(StringDecryptor.decodeString(""), action)
    request.putString(CipherUtil.decodeString(""), value)
    request.putSFSObject(StringDecryptor.decodeString(""), payload)
    send(request)
  }

  final def sendActivation (name: String, action: String, value: String): ISFSObject = {
    val request = new SFSObject

    request.putInt(CipherUtil.decodeString(""), messageTypes.firstType.code)
    request.putString(StringDecryptor.decodeString(""), name)
    request.putString(CipherUtil.decodeString(""), ClientInfo.clientId)
    request.putString(StringDecryptor.decodeString(""), action)
    request.putString(CipherUtil.decodeString(""), value)
    send(request)
  }

  final def sendCcuCheck (name: String, action: String, code: Int): ISFSObject = {
    val request = new SFSObject

    request.putInt(StringDecryptor.decodeString(""), messageTypes.thirdType.code)
    request.putString(CipherUtil.decodeString(""), name)
    request.putString(StringDecryptor.decodeString(""), ClientInfo.clientId)
    request.putString(CipherUtil.decodeString(""), action)
    request.putInt(StringDecryptor.decodeString(""), code)
    send(request)
  }
}
