/*
 * Plays one stream per view with LibVLC. Prop setters store each value and apply at once whatever
 * can change on a live player. A change of source or options only sets needsNewPlayer, and
 * createPlayer later tears down the old player, builds a new one and replays every stored prop
 * onto it. Player events arrive in onPlayerEvent, which forwards them to JS, keeps the media
 * session's state in step and polls stats every second while playing. The companion's liveViews
 * set lets one app background or foreground call reach each view that currently holds a player.
 * Audio focus is requested on each play and given up on stop, on removal of the source and on
 * detach.
 */
package expo.modules.vlcplayer

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.util.Collections
import java.util.WeakHashMap
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Expo view that plays a stream with LibVLC, applies the JS props to the player and sends its
 * state back to JS as events.
 */
class VlcPlayerView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  companion object {
    private const val TAG = "VlcPlayerView"
    private const val STATS_INTERVAL_MS = 1000L

    /** Views that hold a player; weak, so a view the host dropped without detaching can go. */
    private val liveViews = Collections.newSetFromMap(WeakHashMap<VlcPlayerView, Boolean>())

    /**
     * Iterates a copy, so views joining or leaving liveViews during the callbacks can't disturb
     * the loop.
     */
    fun handleAllBackground() {
      liveViews.toList().forEach { it.onAppBackground() }
    }

    fun handleAllForeground() {
      liveViews.toList().forEach { it.onAppForeground() }
    }
  }

  private val onBuffering by EventDispatcher()
  private val onPlaying by EventDispatcher()
  private val onPaused by EventDispatcher()
  private val onStopped by EventDispatcher()
  private val onEndReached by EventDispatcher()
  private val onError by EventDispatcher()
  private val onTimeChanged by EventDispatcher()
  private val onPositionChanged by EventDispatcher()
  private val onFirstPlay by EventDispatcher()
  private val onTracksChanged by EventDispatcher()
  private val onStats by EventDispatcher()

  /**
   * Child view that fills this view; each new player attaches its video output to it.
   */
  private val videoLayout = VLCVideoLayout(context).also {
    addView(it, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
  }
  private val mainHandler = Handler(Looper.getMainLooper())
  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * These three are built together in createPlayer and released together in releasePlayer; all are
   * null while there is no player.
   */
  private var libVLC: LibVLC? = null
  private var mediaPlayer: MediaPlayer? = null
  private var media: Media? = null

  /**
   * The stored props below outlive any one player and are applied to each new one in createPlayer.
   */
  private var source: String? = null
  private var options: List<String> = emptyList()
  // Source and options take effect only at the next createPlayer(), after the whole props update.
  private var needsNewPlayer = false
  private var paused = false
  private var rate = 1f
  private var volume = 100
  private var muted = false
  private var audioTrack = -1
  private var subtitleTrack = -1
  private var repeat = false
  private var playInBackground = false
  private var audioMixingMode = "interrupt"
  private var metadata: Map<String, String> = emptyMap()
  private var showNotificationControls = false
  private var videoScale = "fit"

  /**
   * Reset for each new player, so onFirstPlay fires once per player.
   */
  private var firstPlaySent = false
  /**
   * Set only when the background paused a playing player; it is cleared by a JS pause, by the
   * return to the foreground and by releasePlayer.
   */
  private var pausedByBackground = false
  /**
   * True when the playback service runs only for background play, so the return to the foreground
   * releases the session again.
   */
  private var serviceForBackground = false
  private var sessionManager: VlcMediaSessionManager? = null
  private var focusRequest: AudioFocusRequest? = null

  val currentTimeMs: Long
    get() = mediaPlayer?.time ?: 0L

  /**
   * Reposts itself every 1000 ms until removeCallbacks; it is started on Playing and stopped on
   * every halt and on release.
   */
  private val statsRunnable = object : Runnable {
    override fun run() {
      val stats = media?.stats
      if (stats != null) {
        onStats(mapOf(
          "readBytes" to stats.readBytes,
          "inputBitrate" to stats.inputBitrate,
          "demuxReadBytes" to stats.demuxReadBytes,
          "demuxBitrate" to stats.demuxBitrate,
          "decodedVideo" to stats.decodedVideo,
          "decodedAudio" to stats.decodedAudio,
          "displayedPictures" to stats.displayedPictures,
          "lostPictures" to stats.lostPictures,
          "playedAudioBuffers" to stats.playedAbuffers,
          "lostAudioBuffers" to stats.lostAbuffers
        ))
      }
      // Reposted even when stats are null, so polling continues until playback halts.
      mainHandler.postDelayed(this, STATS_INTERVAL_MS)
    }
  }

  // Props

  fun setSource(value: String?) {
    // Re-sending the same URL keeps the running player; only a different value, null included,
    // forces a rebuild.
    if (value == source) return
    source = value
    needsNewPlayer = true
  }

  fun setVlcOptions(value: List<String>) {
    // Lists compare by content, so a fresh list with the same strings doesn't rebuild the player.
    if (value == options) return
    options = value
    needsNewPlayer = true
  }

  fun setPausedProp(value: Boolean) {
    paused = value
    // A pause from JS outlasts the background's: the return to the foreground leaves it paused.
    if (value) pausedByBackground = false
    // Without a player the value is only stored; createPlayer starts playback only if paused is
    // false.
    if (mediaPlayer == null) return
    if (value) pause() else play()
  }

  fun setRate(value: Float) {
    rate = value
    mediaPlayer?.rate = value
  }

  fun setVolumeProp(value: Int) {
    volume = value
    applyVolume()
  }

  fun setMuted(value: Boolean) {
    muted = value
    applyVolume()
  }

  fun setAudioTrackProp(value: Int) {
    audioTrack = value
    applyTracks()
  }

  fun setSubtitleTrackProp(value: Int) {
    subtitleTrack = value
    applyTracks()
  }

  fun setRepeatMode(value: Boolean) {
    repeat = value
  }

  fun setPlayInBackground(value: Boolean) {
    playInBackground = value
  }

  fun setAudioMixingMode(value: String) {
    audioMixingMode = value
  }

  fun setMetadata(value: Map<String, String>) {
    metadata = value
    updateSessionMetadata()
  }

  fun setShowNotificationControls(value: Boolean) {
    showNotificationControls = value
    // Turning controls on before any player exists only stores the flag; createPlayer sets up the
    // session later.
    if (!value) releaseSession() else if (mediaPlayer != null) initSession()
  }

  fun setVideoScaleMode(value: String) {
    videoScale = value
    mediaPlayer?.videoScale = scaleType(value)
  }

  // Player

  /** Called after every props update; re-creates the player only when source or options changed. */
  fun createPlayer() {
    if (!needsNewPlayer) return
    needsNewPlayer = false
    // Any earlier player is torn down before its replacement is built.
    releasePlayer()
    val uri = source
    if (uri == null) {
      // JS removed the stream: let go of what playback held, as leaving the window does.
      releaseSession()
      abandonAudioFocus()
      return
    }

    val vlc = LibVLC(context, ArrayList(options))
    val player = MediaPlayer(vlc)
    // Video goes to videoLayout.
    player.attachViews(videoLayout, null, false, false)
    player.setEventListener { onPlayerEvent(it) }
    val newMedia = Media(vlc, Uri.parse(uri))
    player.media = newMedia
    libVLC = vlc
    mediaPlayer = player
    media = newMedia
    firstPlaySent = false
    liveViews.add(this)

    // Props set before the player existed are replayed here; track choices may not apply yet,
    // since tracks appear later with ESAdded.
    player.rate = rate
    player.videoScale = scaleType(videoScale)
    applyVolume()
    applyTracks()
    if (showNotificationControls) initSession()
    if (!paused) play()
  }

  fun play() {
    val player = mediaPlayer ?: return
    // Focus is requested before each play; pause keeps it and stop gives it up.
    requestAudioFocus()
    player.play()
  }

  fun pause() {
    mediaPlayer?.pause()
  }

  fun stop() {
    mediaPlayer?.stop()
    abandonAudioFocus()
  }

  fun seekTo(timeMs: Int) = seekTo(timeMs.toLong())

  fun seekTo(timeMs: Long) {
    mediaPlayer?.setTime(timeMs)
  }

  fun seekToPosition(position: Float) {
    mediaPlayer?.position = position
  }

  private fun applyVolume() {
    // Muting plays at volume 0, so unmuting restores the volume prop.
    mediaPlayer?.setVolume(if (muted) 0 else volume)
  }

  private fun applyTracks() {
    val player = mediaPlayer ?: return
    // -1 leaves the audio track to the player; for subtitles, -1 turns them off.
    if (audioTrack != -1) player.setAudioTrack(audioTrack)
    player.setSpuTrack(subtitleTrack)
  }

  /**
   * "fill" and "stretch" have their own modes; "fit" and any unknown value use best fit.
   */
  private fun scaleType(mode: String) = when (mode) {
    "fill" -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
    "stretch" -> MediaPlayer.ScaleType.SURFACE_FILL
    else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
  }

  /**
   * A null list from the player becomes an empty list.
   */
  private fun tracks(list: Array<MediaPlayer.TrackDescription>?) =
    list?.map { mapOf("id" to it.id, "name" to it.name) } ?: emptyList()

  private fun trackInfo(player: MediaPlayer) = mapOf(
    "audioTracks" to tracks(player.audioTracks),
    "subtitleTracks" to tracks(player.spuTracks)
  )

  /**
   * Events arriving with no current player are dropped, and event types not listed here are
   * ignored.
   */
  private fun onPlayerEvent(event: MediaPlayer.Event) {
    val player = mediaPlayer ?: return
    when (event.type) {
      MediaPlayer.Event.Buffering -> onBuffering(mapOf("buffering" to event.buffering))
      MediaPlayer.Event.Playing -> {
        onPlaying(mapOf("duration" to player.length))
        if (!firstPlaySent) {
          firstPlaySent = true
          // The body merges the duration with both track lists, e.g. duration 3600000 with audio
          // tracks 1 and 2 and subtitle track 3.
          onFirstPlay(mapOf("duration" to player.length) + trackInfo(player))
          // The length is known only now, so the session gets its metadata from here on.
          updateSessionMetadata()
        }
        updateSessionState()
        // With controls on, the playback service is started on every Playing event, using the
        // current session's token.
        if (showNotificationControls) VlcPlaybackService.start(context, sessionManager?.mediaSession?.sessionToken)
        // Removing first keeps a single stats chain when Playing arrives again without a halt in
        // between.
        mainHandler.removeCallbacks(statsRunnable)
        mainHandler.post(statsRunnable)
      }
      MediaPlayer.Event.Paused -> {
        onPaused(emptyMap())
        onPlaybackHalted()
      }
      MediaPlayer.Event.Stopped -> {
        onStopped(emptyMap())
        onPlaybackHalted()
      }
      MediaPlayer.Event.EndReached -> {
        onEndReached(emptyMap())
        onPlaybackHalted()
        // From the end, play() starts the stream again from 0.
        if (repeat) player.play()
      }
      MediaPlayer.Event.EncounteredError -> {
        Log.w(TAG, "Playback error for $source")
        onError(mapOf("error" to "Playback error: $source"))
        onPlaybackHalted()
      }
      MediaPlayer.Event.TimeChanged -> {
        onTimeChanged(mapOf("currentTime" to event.timeChanged))
        updateSessionState()
      }
      MediaPlayer.Event.PositionChanged -> onPositionChanged(mapOf("position" to event.positionChanged))
      MediaPlayer.Event.ESAdded, MediaPlayer.Event.ESDeleted -> {
        // Track choices made before the tracks existed take effect now.
        applyTracks()
        onTracksChanged(trackInfo(player))
      }
    }
  }

  /**
   * Every halt stops stats polling and pushes the non-playing state to the session.
   */
  private fun onPlaybackHalted() {
    mainHandler.removeCallbacks(statsRunnable)
    updateSessionState()
  }

  // Media session and notification

  private fun initSession() {
    // One session manager is kept and reused until releaseSession drops it.
    val manager = sessionManager ?: VlcMediaSessionManager(context).also { sessionManager = it }
    manager.initialize(this)
    updateSessionMetadata()
    updateSessionState()
  }

  private fun updateSessionMetadata() {
    // Each call with an imageUri starts an artwork load that writes its own duration; before
    // first play that would be 0.
    if (!firstPlaySent) return
    // Missing title, artist or imageUri keys are passed as null; the length is 0 without a player.
    sessionManager?.updateMetadata(metadata["title"], metadata["artist"], metadata["imageUri"], mediaPlayer?.length ?: 0L)
  }

  private fun updateSessionState() {
    val player = mediaPlayer ?: return
    sessionManager?.updatePlaybackState(player.isPlaying, player.time, player.length)
  }

  /**
   * Stops the playback service too, so no service outlives the session.
   */
  private fun releaseSession() {
    VlcPlaybackService.stop(context)
    serviceForBackground = false
    sessionManager?.release()
    sessionManager = null
  }

  // App background and foreground

  private fun onAppBackground() {
    val player = mediaPlayer ?: return
    // Only a playing player is handled, so a JS-paused player stays as it is in both directions.
    if (!player.isPlaying) return
    if (playInBackground) {
      if (sessionManager == null) initSession()
      // The service is already up when notification controls show it.
      serviceForBackground = !showNotificationControls
      VlcPlaybackService.start(context, sessionManager?.mediaSession?.sessionToken)
    } else {
      pausedByBackground = true
      // Pauses the player directly, leaving the paused prop false so the return to the foreground
      // knows to resume.
      player.pause()
    }
  }

  private fun onAppForeground() {
    if (pausedByBackground) {
      pausedByBackground = false
      // play() requests audio focus again before resuming.
      play()
    }
    if (serviceForBackground) releaseSession()
  }

  // Audio focus

  private fun requestAudioFocus() {
    // "mix" requests no focus at all; "duck" asks for transient focus that lets others duck; any
    // other value asks for full focus.
    val gain = when (audioMixingMode) {
      "mix" -> return
      "duck" -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
      else -> AudioManager.AUDIOFOCUS_GAIN
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
        .build()
      val request = AudioFocusRequest.Builder(gain).setAudioAttributes(attributes).build()
      // Kept so abandonAudioFocus gives up this same request.
      focusRequest = request
      audioManager.requestAudioFocus(request)
    } else {
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, gain)
    }
  }

  private fun abandonAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
      focusRequest = null
    } else {
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(null)
    }
  }

  // Release

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Player, session and focus are all released, and no events arrive from the player afterwards.
    releasePlayer()
    releaseSession()
    abandonAudioFocus()
    // A later props update with the same source builds the player again.
    needsNewPlayer = source != null
  }

  private fun releasePlayer() {
    mainHandler.removeCallbacks(statsRunnable)
    mediaPlayer?.let {
      // The listener is removed before stop(), so stopping sends no events to JS or the session.
      it.setEventListener(null)
      it.stop()
      it.detachViews()
      it.release()
    }
    media?.release()
    libVLC?.release()
    mediaPlayer = null
    media = null
    libVLC = null
    pausedByBackground = false
    liveViews.remove(this)
  }
}
