/*
 * Drives BackgroundDownloaderModule through TestHost, with Robolectric's DownloadManager shadow
 * playing the system. Each test sets row status and sizes by hand, then idles or broadcasts
 * completion to make the module poll or react. Results are checked through promise values,
 * recorded events, queue state and the shadow's requests. Download state lives in the module's
 * companion, so it is cleared before each test.
 */
package expo.modules.backgrounddownloader

import android.app.DownloadManager
import android.app.Notification
import android.content.Intent
import android.net.Uri
import expo.modules.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The downloader jobs, with Robolectric's DownloadManager playing the system's part.
 */
@RunWith(RobolectricTestRunner::class)
class BackgroundDownloaderModuleTest {
  private val host = TestHost()
  private val manager = host.app.getSystemService(DownloadManager::class.java)
  private val subdir = BackgroundDownloaderModule.PUBLIC_DOWNLOAD_SUBDIR
  /**
   * Lazy, so the module is installed on first use inside a test, after clearSharedState has run.
   */
  private val downloader by lazy { host.context.install(BackgroundDownloaderModule()) }

  @Before
  fun clearSharedState() {
    // These companion collections outlive a module instance, so without clearing, one test's
    // downloads and limits would leak into the next.
    BackgroundDownloaderModule.activeDownloads.clear()
    BackgroundDownloaderModule.downloadQueue.clear()
    BackgroundDownloaderModule.maxConcurrentDownloadsPerProfile.clear()
  }

  /**
   * Complete valid arguments; tests drop keys from this map to check rejection.
   */
  private fun params(id: String, profile: String = "home") = mapOf(
    "url" to "https://media.example/$id.mp4", "destinationPath" to "file:///downloads/$id.mp4", "downloadId" to id,
    "profileId" to profile, "title" to "Title $id", "headers" to mapOf("Authorization" to "Bearer t")
  )

  private fun start(id: String) = (downloader.call("startDownload", params(id)).value as Map<*, *>)["systemDownloadId"] as Long

  private fun enqueue(id: String, profile: String = "home") = (downloader.call("enqueueDownload", params(id, profile)).value as Map<*, *>)["status"]

  private fun row(systemId: Long) = shadowOf(shadowOf(manager).getRequest(systemId))

  /**
   * single fails if the id never started or started twice.
   */
  private fun startedRow(id: String) = host.bodies("onDownloadStarted").single { it["downloadId"] == id }["systemDownloadId"] as Long

  private fun state(key: String) = (downloader.call("getQueueState").value as Map<*, *>)[key]

  /**
   * Status first, then the completion broadcast; idle() delivers it to the module's receiver.
   */
  private fun finish(systemId: Long, status: Int) {
    row(systemId).status = status
    host.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, systemId))
    host.idle()
  }

  @Test
  fun startDownloadRunsTheForegroundServiceUntilTheLastDownloadEnds() {
    val systemId = start("a")
    val request = row(systemId)
    assertEquals("Title a", request.title)
    assertEquals(listOf("Authorization" to "Bearer t"), request.requestHeaders.map { it.first to it.second })
    assertTrue(request.destination.toString().endsWith("/$subdir/a.mp4"))
    assertEquals(listOf("a"), state("activeIds"))

    val started = shadowOf(host.app).nextStartedService
    assertEquals("Title a", started.getStringExtra("title"))
    // Runs onStartCommand with the intent the module sent, so the foreground notification carries
    // the download's title.
    val service = Robolectric.buildService(DownloadForegroundService::class.java, started).create().startCommand(0, 1)
    assertEquals("Title a", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

    finish(systemId, DownloadManager.STATUS_SUCCESSFUL)
    // Finishing the only download must stop the service.
    assertEquals(DownloadForegroundService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
    service.destroy()
  }

  @Test
  fun aCallWithoutUrlIsRejected() {
    val promise = downloader.call("startDownload", params("a") - "url")
    assertEquals("Missing url", promise.message)
    // No row reaches DownloadManager when validation fails.
    assertEquals(0, shadowOf(manager).requestCount)
  }

  @Test
  fun pollingSendsProgressAndAPauseReasonOnceUntilItChanges() {
    val request = row(start("a"))
    request.status = DownloadManager.STATUS_RUNNING
    request.totalSize = 2048
    request.bytesSoFar = 512
    host.idle()
    // 512 of 2048 bytes gives 25.0.
    assertEquals(25.0, host.bodies("onDownloadProgress").last()["progress"])

    request.status = DownloadManager.STATUS_PAUSED
    // Polls during 1500 ms of pause must yield one paused event, and the second pause after
    // running yields exactly one more, so two in all.
    host.idle(1_500)
    request.status = DownloadManager.STATUS_RUNNING
    host.idle(500)
    request.status = DownloadManager.STATUS_PAUSED
    host.idle(1_000)
    val pauses = host.bodies("onDownloadProgress").filter { it["isPaused"] == true }
    assertEquals(listOf("paused_unknown", "paused_unknown"), pauses.map { it["pauseReason"] })
  }

  @Test
  fun completionByBroadcastOrPollingAndFailure() {
    finish(start("a"), DownloadManager.STATUS_SUCCESSFUL)
    val done = host.bodies("onDownloadComplete").single()
    assertEquals("a", done["downloadId"])
    assertTrue((done["filePath"] as String).matches(Regex("file://.*/$subdir/a.mp4")))

    // No broadcast here: polling within 500 ms must notice the success by itself.
    row(start("b")).status = DownloadManager.STATUS_SUCCESSFUL
    host.idle(500)
    assertEquals(listOf("a", "b"), host.bodies("onDownloadComplete").map { it["downloadId"] })

    finish(start("c"), DownloadManager.STATUS_FAILED)
    // The shadow row has no failure reason set, so the reason reported is 0.
    assertEquals("Download failed with reason: 0", host.bodies("onDownloadError").single()["error"])
    assertEquals(emptyList<String>(), state("activeIds"))
  }

  @Test
  fun enqueueKeepsToTheProfileLimit() {
    downloader.call("setMaxConcurrentDownloads", mapOf("profileId" to "home", "limit" to 1.0))
    // Each enqueue reports queued, though with a limit of 1 only a starts; b and c wait.
    listOf("a", "b", "c").forEach { assertEquals("queued", enqueue(it)) }
    assertEquals("already_active", enqueue("a"))
    assertEquals("already_queued", enqueue("b"))
    assertEquals(listOf("b", "c"), state("queuedIds"))

    finish(startedRow("a"), DownloadManager.STATUS_SUCCESSFUL)
    assertEquals(listOf("b"), state("activeIds"))
    // Raising the limit to 2 must start c at once, without another completion.
    downloader.call("setMaxConcurrentDownloads", mapOf("profileId" to "home", "limit" to 2.0))
    assertEquals(listOf("a", "b", "c"), host.bodies("onDownloadStarted").map { it["downloadId"] })
    assertEquals(0, state("queueCount"))
  }

  @Test
  fun removeFromQueueAndQueueStatePerProfile() {
    enqueue("a")
    enqueue("b")
    enqueue("k", "kids")
    // No limit was set here, yet b waits, so the expectation is one active download per profile by
    // default, counted separately for each profile.
    assertEquals(mapOf("home" to 1, "kids" to 1), state("activeByProfile"))
    assertEquals(mapOf("home" to 1), state("queuedByProfile"))

    assertEquals(true, downloader.call("removeFromQueue", "b").value)
    // A second removal finds nothing and returns false.
    assertEquals(false, downloader.call("removeFromQueue", "b").value)
    assertEquals(0, state("queueCount"))
  }

  @Test
  fun cancelAndPauseRemoveTheRowAndResumeRestartsOnlyAPausedDownload() {
    val a = start("a")
    val b = start("b")
    assertEquals(true, downloader.call("cancelDownload", "a").value)
    assertNull(shadowOf(manager).getRequest(a))
    assertEquals(true, downloader.call("pauseDownload", "b").value)
    assertNull(shadowOf(manager).getRequest(b))
    // Pausing removed b's row, so there is nothing left to resume.
    assertEquals(false, downloader.call("resumeDownload", "b").value)

    val running = start("x")
    assertEquals(false, downloader.call("resumeDownload", "x").value)
    row(running).status = DownloadManager.STATUS_PAUSED
    // The row is now paused and attached under the new id p, which is the case resume accepts.
    downloader.call("attachToDownload", mapOf("systemDownloadId" to running.toDouble(), "downloadId" to "p"))
    val rows = shadowOf(manager).requestCount
    assertEquals(true, downloader.call("resumeDownload", "p").value)
    // Resuming enqueues exactly one new system row.
    assertEquals(rows + 1, shadowOf(manager).requestCount)
  }

  @Test
  fun getActiveDownloadsListsTrackedDownloads() {
    start("a")
    assertEquals(
      listOf(mapOf(
        "downloadId" to "a", "profileId" to "home", "url" to "https://media.example/a.mp4",
        "destinationPath" to "/downloads/a.mp4", "bytesWritten" to 0L, "totalBytes" to 0L, "status" to "downloading"
      )),
      downloader.call("getActiveDownloads").value
    )
  }

  @Test
  fun systemDownloadsAreQueriedAttachedAndRemoved() {
    val ours = start("a")
    val other = manager.enqueue(DownloadManager.Request(Uri.parse("https://other.example/y")).setDestinationUri(Uri.parse("file:///sdcard/Other/y.bin")))
    val rows = downloader.call("querySystemDownloads").value as List<*>
    // The row enqueued directly to another folder must not be listed, only the module's own.
    assertEquals(listOf(ours), rows.map { (it as Map<*, *>)["systemDownloadId"] })

    row(other).status = DownloadManager.STATUS_RUNNING
    assertEquals(true, downloader.call("attachToDownload", mapOf("systemDownloadId" to other.toDouble(), "downloadId" to "o")).value)
    row(ours).status = DownloadManager.STATUS_SUCCESSFUL
    downloader.call("attachToDownload", mapOf("systemDownloadId" to ours.toDouble(), "downloadId" to "a"))
    val statuses = (downloader.call("getActiveDownloads").value as List<*>).associate { (it as Map<*, *>).let { d -> d["downloadId"] to d["status"] } }
    // A running row attaches as downloading and a finished one as unknown.
    assertEquals(mapOf("o" to "downloading", "a" to "unknown"), statuses)
    assertEquals(false, downloader.call("attachToDownload", mapOf("systemDownloadId" to 999.0, "downloadId" to "z")).value)

    assertEquals(true, downloader.call("removeSystemDownload", other.toDouble()).value)
    // Removing an already removed row returns false.
    assertEquals(false, downloader.call("removeSystemDownload", other.toDouble()).value)
  }
}
