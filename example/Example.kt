/*
 * Drives three modules end to end through an AppContext host under Robolectric: EPG sync against a
 * local PanelServer, downloads against Robolectric's DownloadManager shadow, and the VLC view
 * against a MediaPlayer whose stream events are injected here. Every event goes through onEvent
 * and is printed. The host also records the row id from onDownloadStarted in startedRow, and the
 * download section later uses it to find that row. So that event must have arrived before the row
 * is looked up. Work posted to the main looper runs only when idle() advances Robolectric's clock.
 */
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import expo.modules.backgrounddownloader.BackgroundDownloaderModule
import expo.modules.epgsync.EpgSyncModule
import expo.modules.kotlin.AppContext
import expo.modules.vlcplayer.VlcPlayerModule
import iptvpanel.PanelServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.MediaPlayer

/**
 * The project's start: plays the Expo host's part for the three modules under Robolectric (the
 * Android host here) and prints every event and promise result that they send back.
 * Run it with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Written by the event callback and overwritten by each onDownloadStarted; with the limit of 1
   * set below, it holds episode-1's row when the row is looked up.
   */
  private var startedRow = 0L
  private val host = AppContext(app).apply {
    onEvent = { sender, name, body ->
      println("  event ${sender.javaClass.simpleName}.$name $body")
      if (name == "onDownloadStarted") startedRow = body!!["systemDownloadId"] as Long
    }
  }

  /**
   * Advances the paused main looper by ms and runs every task due by then, so handlers, broadcasts
   * and polling posted there only progress inside these calls.
   */
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun run() {
    println("== EPG sync against the panel replacement in stubs/")
    // The credentials given here are the same ones passed to startSync below.
    val panel = PanelServer(File("stubs/iptvpanel/listings.tsv"), "demo", "secret").start()
    val epg = host.install(EpgSyncModule())
    println("startSync: " + epg.call("startSync", mapOf(
      "baseUrl" to panel.baseUrl, "username" to "demo", "password" to "secret", "profileId" to "home",
      "streamsJson" to """[{"stream_id":101},{"stream_id":102},{"stream_id":103}]""",
      "concurrency" to 2.0, "eventBatchSize" to 3.0
    )))
    // The sync runs off the test thread, so this polls isSyncing every 20 ms and leaves as soon as
    // the result is anything but true.
    while (epg.call("isSyncing").value == true) Thread.sleep(20)
    panel.stop()

    println("== Downloads")
    val downloader = host.install(BackgroundDownloaderModule())
    // With a limit of 1, episode-1 starts at once and episode-2 waits in the queue until the first
    // finishes.
    downloader.call("setMaxConcurrentDownloads", mapOf("profileId" to "home", "limit" to 1.0))
    for (id in listOf("episode-1", "episode-2")) {
      println("enqueueDownload $id: " + downloader.call("enqueueDownload", mapOf(
        "url" to "https://media.example/$id.mp4", "destinationPath" to "file:///downloads/$id.mp4",
        "downloadId" to id, "profileId" to "home", "title" to "Episode ${id.last()}",
        "headers" to mapOf("Authorization" to "Bearer demo")
      )))
    }
    println("getQueueState: " + downloader.call("getQueueState"))
    // DownloadManager's part: the first row runs, then finishes and broadcasts.
    val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // The inner shadow looks up the request by its system id; the outer one lets its status and
    // sizes be set by hand.
    val shadowRow = shadowOf(shadowOf(manager).getRequest(startedRow))
    shadowRow.status = DownloadManager.STATUS_RUNNING
    shadowRow.totalSize = 4096
    // 1024 of 4096 bytes is 25% progress once the module polls the row.
    shadowRow.bytesSoFar = 1024
    // 500 ms lets the module's polling read the running row, as the module's own tests rely on.
    idle(500)
    shadowRow.status = DownloadManager.STATUS_SUCCESSFUL
    // After this completion, the queued episode-2 is expected to start, so the following calls see
    // it as the active download.
    app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, startedRow))
    idle()
    println("getActiveDownloads: " + downloader.call("getActiveDownloads"))
    println("cancelDownload episode-2: " + downloader.call("cancelDownload", "episode-2"))

    println("== Player")
    val player = host.install(VlcPlayerModule())
    val viewDefinition = player.view!!
    val view = viewDefinition.create(app, host)
    viewDefinition.update(
      view,
      "source" to "http://127.0.0.1:8080/live/news.ts",
      "options" to listOf("--network-caching=1500"),
      "volume" to 80.0,
      "metadata" to mapOf("title" to "Morning News", "artist" to "News One"),
      "showNotificationControls" to true
    )
    // The stream's part: what decoding it would report.
    val stream = MediaPlayer.created.last()
    // 3,600,000 ms is one hour; it becomes the duration reported on Playing.
    stream.setStreamLength(3_600_000)
    // Audio tracks have ids 1 and 2 and the subtitle track has id 3; these make up the track lists
    // in onFirstPlay.
    stream.setStreamTracks(
      arrayOf(MediaPlayer.TrackDescription(1, "English"), MediaPlayer.TrackDescription(2, "Deutsch")),
      arrayOf(MediaPlayer.TrackDescription(3, "English CC"))
    )
    stream.streamEvent(MediaPlayer.Event.Buffering, 100f)
    idle()
    // 60,000 ms is one minute into the stream.
    println("seekTo: " + viewDefinition.call(view, "seekTo", 60_000.0))
    println("pause: " + viewDefinition.call(view, "pause"))
    idle()
    println("play: " + viewDefinition.call(view, "play"))
    idle()
    println("to background and back")
    // playInBackground was never set, so a view that gets the background while playing pauses
    // rather than starting the playback service.
    player.hook("OnActivityEntersBackground")
    idle()
    player.hook("OnActivityEntersForeground")
    idle()
    println("stop: " + viewDefinition.call(view, "stop"))
    idle()
  }
}
