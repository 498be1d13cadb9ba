package sfs.lms

import com.smartfoxserver.SmartFoxServer

/**
 * The host server the module runs in, and the id it has at the license server.
 */
class ServerContext(val serverId: String, val smartFox: SmartFoxServer)
