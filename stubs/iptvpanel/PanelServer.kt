// Replacement for an IPTV panel's player_api.php, which can't be had here: it serves the EPG
// action that EpgSyncModule calls, get_simple_data_table, from a data file of programmes, with
// titles and descriptions Base64-encoded as the panel's protocol carries them. It runs on the JDK's
// HttpServer on 127.0.0.1 and a free port; point the sync's baseUrl at [baseUrl].
package iptvpanel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves one account's EPG listings by stream id.
 *
 * Data file: one programme a line, tab-separated: stream_id, epg_id, channel_id, title,
 * description, start_timestamp, stop_timestamp. A line starting with '#' is a comment; an empty
 * field is left out of the listing.
 */
class PanelServer(dataFile: File, private val username: String, private val password: String) {
  private val columns = listOf("epg_id", "channel_id", "title", "description", "start_timestamp", "stop_timestamp")

  private val listingsByStream: Map<Int, List<JSONObject>> = dataFile.readLines()
    .filter { it.isNotBlank() && !it.startsWith("#") }
    .map { it.split("\t") }
    .groupBy({ it[0].trim().toInt() }) { fields ->
      JSONObject().apply {
        columns.forEachIndexed { i, name ->
          val value = fields.getOrElse(i + 1) { "" }
          if (value.isNotEmpty()) put(name, if (name == "title" || name == "description") encode(value) else value)
        }
      }
    }

  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

  val baseUrl: String
    get() = "http://127.0.0.1:${server.address.port}"

  fun start(): PanelServer {
    server.createContext("/player_api.php", ::handle)
    server.executor = Executors.newCachedThreadPool()
    server.start()
    return this
  }

  fun stop() {
    server.stop(0)
  }

  private fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

  private fun handle(exchange: HttpExchange) {
    val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
      val (key, value) = it.split("=", limit = 2)
      key to URLDecoder.decode(value, "UTF-8")
    }
    val streamId = query["stream_id"]?.toIntOrNull()
    val (status, body) = when {
      query["username"] != username || query["password"] != password -> 401 to """{"error":"Invalid credentials"}"""
      query["action"] != "get_simple_data_table" || streamId == null -> 400 to """{"error":"Unknown action"}"""
      else -> 200 to JSONObject().put("epg_listings", JSONArray(listingsByStream[streamId] ?: emptyList<JSONObject>())).toString()
    }
    val bytes = body.toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }
}
