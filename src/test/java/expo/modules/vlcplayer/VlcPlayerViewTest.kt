/*
 * Drives VlcPlayerView through the module's view definition the way the host does. Props go
 * through update, which sets each prop and then runs OnViewDidUpdateProps. Functions go through
 * call, and app lifecycle through module.hook. Tests take the newest MediaPlayer from
 * MediaPlayer.created and feed it stream length, events, tracks and stats. They then read back
 * what the player was told and which events the host received. The media session is read from its
 * private fields. The playback service, its notification and audio focus are checked through
 * Robolectric shadows. Every view created is detached after each test.
 */
package expo.modules.vlcplayer

import android.app.Notification
import android.media.AudioManager
import android.media.session.MediaSession
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.sun.net.httpserver.HttpServer
import expo.modules.TestHost
import expo.modules.kotlin.Promise
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.MediaPlayer.Event
import org.videolan.libvlc.MediaPlayer.TrackDescription
import org.videolan.libvlc.interfaces.IMedia

/**
 * The player jobs, driven through VlcPlayerModule's view definition as the host drives them.
 */
@RunWith(RobolectricTestRunner::class)
class VlcPlayerViewTest {
  private val host = TestHost()
  private val module = host.context.install(VlcPlayerModule())
  /**
   * The module must define a view, or this fails with a NullPointerException before any test runs.
   */
  private val definition = module.view!!
  private val source = "http://127.0.0.1/live/1.ts"

  private val views = mutableListOf<VlcPlayerView>()

  /**
   * create builds the view through its (Context, AppContext) constructor and gives it the
   * definition's events; the view is kept so detachViews can release it.
   */
  private fun newView() = (definition.create(host.app, host.context) as VlcPlayerView).also { views += it }

  /** The host detaches a view that leaves the screen; so no view outlives its test. */
  @After
  fun detachViews() = views.forEach { ReflectionHelpers.callInstanceMethod<Unit>(it, "onDetachedFromWindow") }

  /**
   * The player most recently created; after a source change, this is the replacement player.
   */
  private fun player() = MediaPlayer.created.last()

  /**
   * Sets the source and the extra props in one update, then lets posted work run so playback has
   * started.
   */
  private fun playing(vararg props: Pair<String, Any?>) = newView().also {
    definition.update(it, "source" to source, *props)
    host.idle()
  }

  /**
   * Builds the service from the last intent the app started, then runs its create and
   * onStartCommand (flags 0, start id 1).
   */
  private fun runService(): ServiceController<VlcPlaybackService> =
    Robolectric.buildService(VlcPlaybackService::class.java, shadowOf(host.app).nextStartedService).create().startCommand(0, 1)

  /**
   * Serves a 4 px wide PNG to the first request and an 8 px one to later requests, answering the
   * first only after the second (or after a second's wait), so the first load ends last.
   */
  private fun artServer(): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val requests = AtomicInteger()
    val secondAnswered = CountDownLatch(1)
    server.createContext("/art.png") { exchange ->
      val first = requests.incrementAndGet() == 1
      // Holds the first answer until the second has been sent, or for at most one second.
      if (first) secondAnswered.await(1, TimeUnit.SECONDS)
      // The first answer is 4 px wide and later ones are 8 px wide; both are 4 px high, so the
      // width tells which answer the session holds.
      val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(if (first) 4 else 8, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
      exchange.sendResponseHeaders(200, png.size.toLong())
      exchange.responseBody.use { it.write(png) }
      // Counts down only after the second answer's body is written, which releases the first
      // request.
      if (!first) secondAnswered.countDown()
    }
    server.executor = Executors.newCachedThreadPool()
    return server.apply { start() }
  }

  /**
   * The view's media session, as the system holds it: Robolectric's session service keeps no
   * state and delivers no transport controls, so these are read from the session itself.
   */
  private inner class Session(view: VlcPlayerView) {
    /**
     * The manager and its compat session are private, so they are read by reflection; this fails
     * if notification controls never created a session.
     */
    val compat = ReflectionHelpers.getField<VlcMediaSessionManager>(view, "sessionManager").mediaSession!!
    private val impl = ReflectionHelpers.getField<Any>(compat, "mImpl")
    /**
     * These are getters, so each read sees the session's current metadata, state and callback.
     */
    val metadata get() = ReflectionHelpers.getField<MediaMetadataCompat>(impl, "mMetadata")
    val state get() = ReflectionHelpers.getField<PlaybackStateCompat>(impl, "mPlaybackState").state
    val controls get() = ReflectionHelpers.getField<MediaSessionCompat.Callback>(impl, "mCallback")
  }

  @Test
  fun sourceAndOptionsPlayAfterThePropsUpdate() {
    val view = newView()
    definition.update(view, "source" to source, "options" to listOf("--network-caching=1500"))
    val player = player()
    // This length is what onFirstPlay reports as duration.
    player.setStreamLength(5_000)
    player.streamEvent(Event.Buffering, 40f)
    host.idle()

    assertTrue(player.isPlaying)
    assertEquals(listOf("--network-caching=1500"), (player.libVLC as LibVLC).options)
    assertEquals(source, (player.media as Media).uri.toString())
    // Events arrive in this order: playing, then first play, then the buffering percentage.
    assertEquals(listOf("onPlaying", "onFirstPlay", "onBuffering"), host.names())
    assertEquals(5_000L, host.bodies("onFirstPlay")[0]["duration"])
    assertEquals(40f, host.bodies("onBuffering")[0]["buffering"])

    // A second view started with paused set to true never begins playing.
    playing("paused" to true)
    assertFalse(player().isPlaying)
  }

  @Test
  fun playbackPropsReachThePlayerAndTracksAreReported() {
    val view = playing("rate" to 1.5, "volume" to 70.0, "videoScale" to "fill", "audioTrack" to 2.0, "subtitleTrack" to 3.0)
    val player = player()
    player.setStreamTracks(arrayOf(TrackDescription(1, "English"), TrackDescription(2, "Deutsch")), arrayOf(TrackDescription(3, "CC")))
    host.idle()

    assertEquals(1.5f, player.rate)
    assertEquals(70, player.volume)
    // Maps the prop value fill to SURFACE_FIT_SCREEN; further down, stretch maps to SURFACE_FILL.
    assertEquals(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN, player.videoScale)
    assertEquals(2, player.audioTrack)
    assertEquals(3, player.spuTrack)
    assertEquals(
      mapOf(
        "audioTracks" to listOf(mapOf("id" to 1, "name" to "English"), mapOf("id" to 2, "name" to "Deutsch")),
        "subtitleTracks" to listOf(mapOf("id" to 3, "name" to "CC"))
      ),
      host.bodies("onTracksChanged").last()
    )

    // A null subtitleTrack gives spuTrack -1.
    definition.update(view, "paused" to true, "videoScale" to "stretch", "subtitleTrack" to null)
    host.idle()
    assertFalse(player.isPlaying)
    assertEquals(MediaPlayer.ScaleType.SURFACE_FILL, player.videoScale)
    assertEquals(-1, player.spuTrack)
  }

  @Test
  fun viewFunctionsSeekPauseAndStop() {
    val view = playing()
    val player = player()
    player.setStreamLength(100_000)

    // Times are in milliseconds; the seek is reported back in an onTimeChanged event.
    definition.call(view, "seekTo", 30_000.0)
    host.idle()
    assertEquals(30_000L, host.bodies("onTimeChanged").last()["currentTime"])
    // A position of 0.5 on a 100 000 ms stream lands at 50 000 ms.
    definition.call(view, "seekToPosition", 0.5)
    host.idle()
    assertEquals(0.5f, host.bodies("onPositionChanged").last()["position"])
    assertEquals(50_000L, player.time)

    definition.call(view, "pause")
    host.idle()
    assertFalse(player.isPlaying)
    definition.call(view, "play")
    host.idle()
    assertTrue(player.isPlaying)
    definition.call(view, "stop")
    host.idle()
    assertFalse(player.isPlaying)
    // drop(1) skips the onPlaying sent when playback first started.
    assertEquals(listOf("onPaused", "onPlaying", "onStopped"), host.names().filter { it in setOf("onPaused", "onPlaying", "onStopped") }.drop(1))

    // The promise variants act on the view in args[0] and settle their promise.
    val settled = mutableListOf<Any?>()
    // Only resolutions are collected, so settled counts the calls that resolved.
    val promise = object : Promise {
      override fun resolve(value: Any?) { settled += value }
      override fun reject(code: String, message: String?, cause: Throwable?) {}
    }
    // The promise variants take their arguments as an array with the view first.
    PlayPromise()(arrayOf(view), promise)
    host.idle()
    assertTrue(player.isPlaying)
    PausePromise()(arrayOf(view), promise)
    host.idle()
    assertFalse(player.isPlaying)
    PlayPromise()(arrayOf(view), promise)
    StopPromise()(arrayOf(view), promise)
    host.idle()
    assertFalse(player.isPlaying)
    // Each of the four calls resolved once.
    assertEquals(4, settled.size)
  }

  @Test
  fun statsWhilePlayingThenEndAndError() {
    playing()
    val player = player()
    (player.media as Media).setStreamStats(IMedia.Stats(2048, 1.5f, 1024, 1.2f, 0, 0, 50, 80, 48, 2, 80, 0, 0, 0, 0f))
    // Lets a second pass so that stats are sent.
    host.idle(1_000)
    assertEquals(2048, host.bodies("onStats").last()["readBytes"])

    player.streamEvent(Event.EndReached, 0f)
    host.idle()
    assertTrue("onEndReached" in host.names())
    val statsSent = host.bodies("onStats").size
    host.idle(3_000)
    // Three more seconds after EndReached bring no further stats, so the stats updates stop at the
    // end of the stream.
    assertEquals(statsSent, host.bodies("onStats").size)

    player.streamEvent(Event.EncounteredError, 0f)
    host.idle()
    // The error message names the source that failed.
    assertEquals("Playback error: $source", host.bodies("onError")[0]["error"])
  }

  @Test
  fun backgroundPausesViewsUnlessTheyPlayInBackground() {
    // Of the three views, only the first plays in the background; the third is later paused by
    // hand.
    playing("playInBackground" to true)
    val keeps = player()
    playing()
    val pauses = player()
    val heldView = playing()
    val held = player()

    module.hook("OnActivityEntersBackground")
    host.idle()
    assertTrue(keeps.isPlaying)
    assertFalse(pauses.isPlaying)
    // Going to the background started the playback service, which is run here so it can be stopped
    // later.
    val service = runService()
    // A view paused while in the background stays paused when the app returns to the foreground.
    definition.update(heldView, "paused" to true)

    module.hook("OnActivityEntersForeground")
    host.idle()
    assertTrue(pauses.isPlaying)
    assertFalse(held.isPlaying)
    // Returning to the foreground stops the playback service.
    assertEquals(VlcPlaybackService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
    service.destroy()

    // Back before the service's start command ran: the service stops itself there.
    module.hook("OnActivityEntersBackground")
    module.hook("OnActivityEntersForeground")
    host.idle()
    // The service started by this background trip runs its start command only after the return to
    // the foreground, and then stops itself.
    assertTrue(shadowOf(runService().get()).isStoppedBySelf)
  }

  @Test
  fun notificationControlsShowTheSessionAndActOnTheView() {
    val art = artServer()
    val view = newView()
    val imageUri = "http://127.0.0.1:${art.address.port}/art.png"
    definition.update(view, "source" to source, "showNotificationControls" to true, "metadata" to mapOf("title" to "Morning News", "artist" to "News One", "imageUri" to imageUri))
    val player = player()
    // This length becomes the session metadata's duration, 1 800 000 ms.
    player.setStreamLength(1_800_000)
    host.idle()
    val session = Session(view)
    // Waits for the art sent to the first request, which the server answers last.
    val deadline = System.currentTimeMillis() + 10_000
    // Stops at a 10 s deadline; each pass lets posted work run so the loaded bitmap can reach the
    // session.
    while (session.metadata?.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)?.width != 4 && System.currentTimeMillis() < deadline) {
      Thread.sleep(10)
      host.idle()
    }
    art.stop(0)
    val service = runService()
    val notification = shadowOf(service.get()).lastForegroundNotification

    @Suppress("DEPRECATION")
    assertEquals(session.compat.sessionToken.token, notification.extras.getParcelable<MediaSession.Token>(Notification.EXTRA_MEDIA_SESSION))
    assertEquals("Now playing", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Morning News", session.metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
    assertEquals("News One", session.metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
    assertEquals(1_800_000L, session.metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
    assertEquals(4, session.metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).width)
    assertEquals(PlaybackStateCompat.STATE_PLAYING, session.state)

    // Pause from the transport controls pauses the player and sets the session state to paused.
    session.controls.onPause()
    host.idle()
    assertFalse(player.isPlaying)
    assertEquals(PlaybackStateCompat.STATE_PAUSED, session.state)
    session.controls.onPlay()
    // Seeks from the controls use milliseconds, so 120 000 becomes the player's time.
    session.controls.onSeekTo(120_000)
    host.idle()
    assertTrue(player.isPlaying)
    assertEquals(120_000L, player.time)

    // Turning notification controls off stops the playback service.
    definition.update(view, "showNotificationControls" to false)
    assertEquals(VlcPlaybackService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
    service.destroy()
  }

  @Test
  fun sessionFastForwardsAndRewindsClampedAtZero() {
    val view = playing("showNotificationControls" to true)
    val controls = Session(view).controls
    definition.call(view, "seekTo", 60_000.0)

    // Fast forward from 60 000 ms lands at 75 000 ms, a 15 000 ms step.
    controls.onFastForward()
    host.idle()
    assertEquals(75_000L, player().time)
    definition.call(view, "seekTo", 9_000.0)
    // Rewinding from 9 000 ms ends at 0, not below it.
    controls.onRewind()
    host.idle()
    assertEquals(0L, player().time)
  }

  @Test
  fun audioMixingModeChoosesTheFocusRequest() {
    val audio = shadowOf(host.app.getSystemService(AudioManager::class.java))
    playing()
    // Playing without a mixing mode requests full AUDIOFOCUS_GAIN.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.lastAudioFocusRequest.durationHint)
    val ducking = playing("audioMixingMode" to "duck")
    val duckRequest = audio.lastAudioFocusRequest
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, duckRequest.durationHint)

    definition.call(ducking, "stop")
    // Stopping the ducking view abandons the same request it made.
    assertSame(duckRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
    playing("audioMixingMode" to "mix")
    // In mix mode no new focus request is made, so the last request is still the duck one.
    assertSame(duckRequest, audio.lastAudioFocusRequest)
  }

  @Test
  fun propsApplyBeforeAndAfterThePlayerExists() {
    val view = newView()
    // Props set before any source are kept and then applied to the player that the source creates.
    definition.update(view, "volume" to 40.0, "rate" to 0.5)
    definition.update(view, "source" to source)
    val player = player()
    assertEquals(40, player.volume)
    assertEquals(0.5f, player.rate)

    definition.update(view, "volume" to 90.0)
    // Changing a prop later updates the same player; no new one is created.
    assertSame(player, player())
    assertEquals(90, player.volume)
  }

  @Test
  fun onlyAChangedSourceRecreatesThePlayer() {
    val audio = shadowOf(host.app.getSystemService(AudioManager::class.java))
    val view = playing("showNotificationControls" to true)
    val first = player()
    // Setting the same source again keeps the player.
    definition.update(view, "source" to source)
    assertSame(first, player())

    // A different source releases the old player, and the new one starts playing.
    definition.update(view, "source" to "http://127.0.0.1/live/2.ts")
    host.idle()
    assertNotSame(first, player())
    assertTrue(first.isReleased)
    assertTrue(player().isPlaying)

    val session = Session(view).compat
    val service = runService()
    val focus = audio.lastAudioFocusRequest.audioFocusRequest
    // Clearing the source releases the player, deactivates the session, stops the service and
    // abandons audio focus.
    definition.update(view, "source" to null)
    assertTrue(player().isReleased)
    assertFalse(session.isActive)
    assertEquals(VlcPlaybackService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
    assertSame(focus, audio.lastAbandonedAudioFocusRequest)
    service.destroy()
  }

  @Test
  fun muteAndUnmute() {
    // While muted the player's volume is 0; unmuting restores the volume prop, 60.
    val view = playing("volume" to 60.0, "muted" to true)
    assertEquals(0, player().volume)
    definition.update(view, "muted" to false)
    assertEquals(60, player().volume)
  }

  @Test
  fun repeatPlaysAgainFromZeroAtTheEnd() {
    val view = playing("repeat" to true)
    val player = player()
    player.setStreamLength(10_000)
    // Seeks near the end of the 10 000 ms stream; at EndReached, repeat plays again from time 0.
    definition.call(view, "seekTo", 9_500.0)
    player.streamEvent(Event.EndReached, 0f)
    host.idle()
    assertTrue(player.isPlaying)
    assertEquals(0L, player.time)
  }
}
