// Stand-in for the license server, which can't be had here: on localhost only, it answers
// every request with a refusal and never accepts.
package standin

import java.net.{InetAddress, InetSocketAddress}

import com.smartfoxserver.entities.data.SFSObject
import com.smartfoxserver.protocol.serialization.LegacySFSDataSerializer
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import sfs.lms.handler.ResponseCodes

object LicenseServerStandIn {
  def start(): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    server.createContext("/", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = {
        val refusal = new SFSObject
        refusal.putInt("code", ResponseCodes.activationRejected.code)
        val answer = new LegacySFSDataSerializer().object2binary(refusal)
        exchange.sendResponseHeaders(200, answer.length)
        exchange.getResponseBody.write(answer)
        exchange.close()
      }
    })
    server.start()
    server
  }
}
