package expo.modules.vlcplayer

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import java.net.URL

/**
 * Manages a MediaSessionCompat for the VLC player and keeps it in sync with
 * the player's state. Handles transport control callbacks from the media session.
 *
 * Thread safety: all MediaSessionCompat methods must be called on the main thread.
 */
class VlcMediaSessionManager(private val context: Context) {

    companion object {
        private const val TAG = "VlcMediaSession"
    }

    /**
     * Each action is posted to the main thread and reads activePlayer only when it runs, so a
     * release() before then turns it into a no-op.
     */
    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() {
            mainHandler.post { activePlayer?.play() }
        }

        override fun onPause() {
            mainHandler.post { activePlayer?.pause() }
        }

        override fun onSeekTo(pos: Long) {
            mainHandler.post { activePlayer?.seekTo(pos) }
        }

        override fun onFastForward() {
            mainHandler.post {
                val player = activePlayer ?: return@post
                // Jumps 15 s forward, e.g. from 60_000 ms the seek target is 75_000.
                val newPos = player.currentTimeMs + 15_000
                player.seekTo(newPos)
            }
        }

        override fun onRewind() {
            mainHandler.post {
                val player = activePlayer ?: return@post
                // Clamped at zero, so rewinding at 9_000 ms seeks to 0 instead of -6_000.
                val newPos = (player.currentTimeMs - 15_000).coerceAtLeast(0L)
                player.seekTo(newPos)
            }
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var activePlayer: VlcPlayerView? = null
    private var _mediaSession: MediaSessionCompat? = null
    val mediaSession: MediaSessionCompat? get() = _mediaSession

    /**
     * Counts updateMetadata() calls, so an artwork load that ends after a newer update is dropped.
     */
    private var metadataGeneration = 0

    /**
     * Initializes the MediaSession the first time it is needed.
     * Links the MediaSession to [player] as the current control target.
     * Must be called on the main thread.
     */
    fun initialize(player: VlcPlayerView) {
        // The control target is replaced on every call, but the session is built once and reused
        // for later players.
        activePlayer = player

        if (_mediaSession == null) {
            _mediaSession = MediaSessionCompat(context, "VlcPlayer").apply {
                setCallback(SessionCallback())
                // Activating at creation lets the session take transport controls at once.
                isActive = true
            }
        }
    }

    /**
     * Updates the playback state on the MediaSession.
     * Must be called on the main thread.
     *
     * @param playing Whether the player is currently playing.
     * @param positionMs Current playback position in milliseconds.
     * @param durationMs Total duration in milliseconds.
     */
    fun updatePlaybackState(playing: Boolean, positionMs: Long, durationMs: Long) {
        // Calls before initialize() or after release() are ignored.
        val session = _mediaSession ?: return

        val actions = PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or
            PlaybackStateCompat.ACTION_SEEK_TO or
            PlaybackStateCompat.ACTION_FAST_FORWARD or
            PlaybackStateCompat.ACTION_REWIND

        val state = if (playing)
            PlaybackStateCompat.STATE_PLAYING
        else
            PlaybackStateCompat.STATE_PAUSED

        // Speed 0 while paused stops controllers from advancing the shown position past
        // positionMs.
        val playbackSpeed = if (playing) 1f else 0f

        val playbackState = PlaybackStateCompat.Builder()
            .setActions(actions)
            .setState(state, positionMs, playbackSpeed)
            .build()

        session.setPlaybackState(playbackState)
    }

    /**
     * Updates the now-playing metadata on the MediaSession.
     * Must be called on the main thread.
     *
     * @param title Channel or programme title.
     * @param artist Channel name or secondary label.
     * @param imageUri Optional artwork URL.
     * @param durationMs Total duration in milliseconds.
     */
    fun updateMetadata(title: String?, artist: String?, imageUri: String?, durationMs: Long) {
        val session = _mediaSession ?: return
        metadataGeneration++

        val builder = MediaMetadataCompat.Builder()
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)

        // Null fields are left out rather than stored as empty values.
        if (title != null) builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
        if (artist != null) builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)

        session.setMetadata(builder.build())

        // Artwork is loaded asynchronously to avoid blocking the calling thread.
        if (imageUri != null) {
            // The text metadata is already set; the artwork result later replaces it with the same
            // fields plus the bitmap.
            loadArtwork(imageUri, durationMs, title, artist)
        }
    }

    /**
     * Fetches artwork from [imageUri] on a background thread and updates the
     * MediaSession metadata once the bitmap is available.
     */
    private fun loadArtwork(imageUri: String, durationMs: Long, title: String?, artist: String?) {
        val generation = metadataGeneration
        Thread {
            try {
                // The stream is closed even if decoding fails; a null bitmap ends the thread
                // without touching the session.
                val bitmap = URL(imageUri).openStream().use { stream ->
                    BitmapFactory.decodeStream(stream)
                } ?: return@Thread

                mainHandler.post {
                    // The session may have been released during the download; the bitmap is then
                    // dropped.
                    val session = _mediaSession ?: return@post
                    // A newer updateMetadata() has set other fields; this older art is dropped.
                    if (generation != metadataGeneration) return@post
                    // setMetadata replaces the whole set, so duration, title and artist are
                    // written again next to the art.
                    val updated = MediaMetadataCompat.Builder()
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs)
                        .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                        .apply {
                            if (title != null) putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                            if (artist != null) putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                        }
                        .build()
                    session.setMetadata(updated)
                }
            } catch (e: Exception) {
                // Network or decode errors are only logged; the text metadata stays in place.
                Log.w(TAG, "Failed to load artwork from: $imageUri", e)
            }
        }.start()
    }

    /**
     * Releases the MediaSession.
     * Must be called on the main thread.
     */
    fun release() {
        // Clearing the player first makes already queued transport actions do nothing.
        activePlayer = null
        _mediaSession?.isActive = false
        _mediaSession?.release()
        // Nulling the field lets a later initialize() build a fresh session.
        _mediaSession = null
    }
}
