/*
 * Exercises the EPG sync module through its installed definition, the way the host calls it. Each
 * test starts a loopback HTTP panel: either PanelServer, serving a temporary file of tab-separated
 * listing rows, or a bare HttpServer that answers each stream id however the test chooses. The
 * test then calls startSync and reads the event bodies that the module sends to the TestHost. Each
 * started server adds a stop action to servers, and stopServers runs those actions after every
 * test.
 */
package expo.modules.epgsync

import com.sun.net.httpserver.HttpServer
import expo.modules.TestHost
import iptvpanel.PanelServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The EPG sync jobs, against the panel replacement or a panel that answers as a test chooses.
 */
@RunWith(RobolectricTestRunner::class)
class EpgSyncModuleTest {
  private val host = TestHost()
  /**
   * install sets the module's appContext, reads its definition and runs its OnCreate hook, so
   * epg.call reaches the module's functions and returns a HostPromise that records how it was
   * settled.
   */
  private val epg = host.context.install(EpgSyncModule())
  private val servers = mutableListOf<() -> Unit>()

  @After
  fun stopServers() = servers.forEach { it() }

  /**
   * JS-like numbers are passed as Double, and the credentials match the ones PanelServer is
   * started with. The extra pairs are added with map plus, so a key in extra replaces the default
   * of the same name; a test can also subtract a key to drop it.
   */
  private fun config(baseUrl: String, streams: String, vararg extra: Pair<String, Any?>) = mapOf(
    "baseUrl" to baseUrl, "username" to "demo", "password" to "secret", "profileId" to "home", "streamsJson" to streams
  ) + extra

  private fun panel(vararg rows: String): String {
    // The rows are joined with newlines, so each argument becomes one line of the listings file.
    val data = File.createTempFile("listings", ".tsv").apply { writeText(rows.joinToString("\n")) }
    return PanelServer(data, "demo", "secret").start().also { servers += it::stop }.baseUrl
  }

  /** A panel that answers each stream id with a status and body of the test's choosing. */
  private fun rawPanel(answer: (streamId: Int) -> Pair<Int, String>): String {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/player_api.php") { exchange ->
      val (status, body) = answer(exchange.requestURI.query.substringAfter("stream_id=").toInt())
      // The length is counted in characters, which matches the byte count only because every body
      // used here is ASCII.
      exchange.sendResponseHeaders(status, body.length.toLong())
      exchange.responseBody.use { it.write(body.toByteArray()) }
    }
    // Without an executor the server handles one exchange at a time, so requests could never
    // overlap, and the concurrency and cancel tests depend on overlapping requests.
    server.executor = Executors.newCachedThreadPool()
    server.start()
    servers += { server.stop(0) }
    return "http://127.0.0.1:${server.address.port}"
  }

  /**
   * Joins the program lists of all onEpgBatch bodies, in the order the batches were sent.
   */
  private fun programs() = host.bodies("onEpgBatch").flatMap { it["programs"] as List<*> }.map { it as Map<*, *> }

  @Test
  fun startSyncFetchesDecodesAndBatchesInStreamOrder() {
    val baseUrl = panel(
      "1\t11\tch.one\tFirst\tOpening show\t100\t200",
      "1\t12\tch.one\tSecond\t\t200\t300",
      "2\t\tch.two\tThird\tFalls back to the channel\t100\t200",
      "2\t22\tch.two\tNo stop\t\t100\t",
      "3\t31\tch.three\tFourth\t\t100\t200"
    )
    // Two fetches run at once, and programs are sent three to a batch, so four programs come out
    // as batches of 3 and 1.
    val promise = epg.call("startSync", config(baseUrl, """[{"stream_id":1},{"stream_id":2},{"stream_id":3}]""", "concurrency" to 2.0, "eventBatchSize" to 3.0))
    val complete = host.await("onEpgSyncComplete")

    assertEquals(null, promise.value)
    // Of five rows, the one with an empty stop time is dropped, and the titles keep stream order
    // even though fetches overlap.
    assertEquals(listOf("First", "Second", "Third", "Fourth"), programs().map { it["title"] })
    assertEquals(listOf(3, 1), host.bodies("onEpgBatch").map { (it["programs"] as List<*>).size })
    assertEquals(mapOf("epg_id" to "ch.two", "title" to "Third", "description" to "Falls back to the channel", "start_timestamp" to "100", "stop_timestamp" to "200"), programs()[2])
    assertEquals(listOf(1, 2, 3), host.bodies("onEpgSyncProgress").map { it["current"] })
    assertEquals(true, complete["success"])
    assertEquals(3, complete["streamsCount"])
    assertEquals(4, complete["programsCount"])
    assertEquals(3, complete["httpRequestCount"])
    assertEquals(emptyMap<String, Int>(), complete["httpErrorsByClass"])
  }

  @Test
  fun aConfigWithAMissingFieldIsRejected() {
    // Removing password makes the config invalid, so the promise is rejected and no sync starts.
    val promise = epg.call("startSync", config("http://127.0.0.1:9", "[]") - "password")
    assertEquals("INVALID_CONFIG", promise.code)
    assertEquals(false, epg.call("isSyncing").value)
  }

  @Test
  fun httpErrorsAreTalliedByClassAndPlainTitlesPassThrough() {
    val baseUrl = rawPanel { id ->
      when (id) {
        1 -> 429 to "slow down"
        2 -> 503 to "down"
        3 -> 404 to "no such stream"
        else -> 200 to """{"epg_listings":[{"epg_id":"9","title":"Final","description":"","start_timestamp":"1","stop_timestamp":"2"}]}"""
      }
    }
    epg.call("startSync", config(baseUrl, """[{"stream_id":1},{"stream_id":2},{"stream_id":3},{"stream_id":4}]"""))
    val complete = host.await("onEpgSyncComplete")

    assertEquals(true, complete["rateLimited"])
    // A 429 is counted apart from other 4xx answers and also sets rateLimited; the 503 is counted
    // under http_5xx.
    assertEquals(mapOf("http_429" to 1, "http_5xx" to 1, "http_4xx" to 1), complete["httpErrorsByClass"])
    // Only stream 4, the one answered with 200, counts toward streamsCount.
    assertEquals(1, complete["streamsCount"])
    assertEquals("Final", programs().single()["title"])
  }

  @Test
  fun streamsThatAreNotAnArrayOfObjectsEndInAnError() {
    // The promise is not checked here; an array of numbers instead of objects shows up as an
    // onEpgSyncError event.
    epg.call("startSync", config("http://127.0.0.1:9", "[1, 2]"))
    assertEquals("SYNC_FAILED", host.await("onEpgSyncError")["code"])
  }

  @Test
  fun noMoreThanConcurrencyFetchesAreInFlight() {
    val inFlight = AtomicInteger()
    val most = AtomicInteger()
    val baseUrl = rawPanel {
      // most keeps the highest number of handlers running at once.
      most.accumulateAndGet(inFlight.incrementAndGet(), ::maxOf)
      // The pause keeps requests overlapping long enough for the peak to reach the limit.
      Thread.sleep(50)
      inFlight.decrementAndGet()
      200 to """{"epg_listings":[]}"""
    }
    epg.call("startSync", config(baseUrl, (1..8).joinToString(",", "[", "]") { """{"stream_id":$it}""" }, "concurrency" to 3.0))
    host.await("onEpgSyncComplete")
    // With 8 streams and a limit of 3, a peak of exactly 3 shows both that the cap holds and that
    // it is reached.
    assertEquals(3, most.get())
  }

  @Test
  fun cancelSyncEndsWithCancelledAndIsSyncingFollowsTheRun() {
    val baseUrl = rawPanel {
      // Each answer takes 300 ms, so the run is still going when cancelSync arrives.
      Thread.sleep(300)
      200 to """{"epg_listings":[]}"""
    }
    epg.call("startSync", config(baseUrl, (1..20).joinToString(",", "[", "]") { """{"stream_id":$it}""" }))
    assertEquals(true, epg.call("isSyncing").value)

    epg.call("cancelSync")
    val complete = host.await("onEpgSyncComplete")
    assertEquals(true, complete["cancelled"])
    assertEquals(false, complete["success"])
    // Gives the run time to finish after its complete event before isSyncing is read.
    Thread.sleep(100)
    assertEquals(false, epg.call("isSyncing").value)
    // Cancelling stops the remaining fetches, so not all 20 requests are made.
    assertTrue((complete["httpRequestCount"] as Int) < 20)

    // A startSync while a sync runs cancels that one, which ends before the new one begins.
    host.events.clear()
    epg.call("startSync", config(baseUrl, (1..20).joinToString(",", "[", "]") { """{"stream_id":$it}""" }))
    // Waiting for the first progress event ensures the first run is underway before the second
    // startSync.
    host.await("onEpgSyncProgress")
    epg.call("startSync", config(panel("1\t11\tch.one\tFirst\t\t100\t200"), """[{"stream_id":1}]"""))
    val deadline = System.currentTimeMillis() + 3_000
    while (host.bodies("onEpgSyncComplete").size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10)
    assertEquals(listOf(true, false), host.bodies("onEpgSyncComplete").map { it["cancelled"] })
    // After the cancelled run's complete event, only the new run's progress, batch and complete
    // follow, so the old run sends nothing after it ends.
    assertEquals(listOf("onEpgSyncProgress", "onEpgBatch", "onEpgSyncComplete"), host.names().dropWhile { it != "onEpgSyncComplete" }.drop(1))
  }
}
