package expo.modules.vlcplayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Foreground [Service] for VLC playback.
 *
 * The service displays an ongoing, low-priority notification that is linked
 * to the active MediaSession when a session token is available.
 */
class VlcPlaybackService : Service() {

    companion object {
        private const val TAG = "VlcPlaybackService"
        private const val CHANNEL_ID = "vlc_playback_channel"
        /**
         * Fixed ID, so every startForeground() call posts the same notification.
         */
        private const val NOTIFICATION_ID = 7891

        /**
         * Pending session token held between start() and onStartCommand().
         */
        private var pendingToken: MediaSessionCompat.Token? = null

        /**
         * True after onStartCommand() has successfully called startForeground().
         * False again if startForeground() fails or the service is destroyed.
         */
        @Volatile private var isRunning = false

        /**
         * Set by a stop() that comes before onStartCommand(); cleared by the next start().
         */
        @Volatile private var stopPending = false

        /**
         * Starts the service if it isn't already running. [sessionToken] is passed through
         * to build the notification's MediaStyle.
         */
        fun start(context: Context, sessionToken: MediaSessionCompat.Token?) {
            // While running, a call does nothing, so a newer token never reaches the current
            // notification.
            if (isRunning) return
            stopPending = false

            val intent = Intent(context, VlcPlaybackService::class.java)
            // A null token leaves any earlier pending token in place.
            if (sessionToken != null) {
                pendingToken = sessionToken
            }
            try {
                // From API 26 a foreground service must be started this way and must then call
                // startForeground() promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: IllegalStateException) {
                Log.w(TAG, "System refused to start the playback service: ${e.message}")
                // Dropped on failure so a later start does not pick up this token.
                pendingToken = null
            } catch (e: SecurityException) {
                Log.w(TAG, "Not allowed to start the playback service: ${e.message}")
                pendingToken = null
            }
        }

        /**
         * Stops the service if it is running, or once its start command runs if it is starting.
         */
        fun stop(context: Context) {
            // Before startForeground() has succeeded, isRunning is false; the stop is then left to
            // onStartCommand(), since a service started for the foreground must call it first.
            if (!isRunning) {
                stopPending = true
                return
            }
            val intent = Intent(context, VlcPlaybackService::class.java)
            context.stopService(intent)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read and cleared together so one token serves exactly one start command.
        val token = pendingToken
        pendingToken = null
        val notification = buildNotification(token)
        try {
            startForeground(NOTIFICATION_ID, notification)
        } catch (e: IllegalStateException) {
            // startForeground() can be refused by the system; stop the service in that case.
            Log.w(TAG, "startForeground() refused, stopping service: ${e.message}")
            // Reset so a later start() call tries again.
            isRunning = false
            stopSelf(startId)
            return START_NOT_STICKY
        } catch (e: SecurityException) {
            Log.w(TAG, "startForeground() denied, stopping service: ${e.message}")
            isRunning = false
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A stop() that came before this command takes effect now that the service is foreground.
        if (stopPending) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Set only once startForeground() has succeeded.
        isRunning = true
        // START_NOT_STICKY: if the OS kills the service, don't restart it with a
        // null intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Lets start() launch the service again after it is destroyed.
        isRunning = false
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is driven only by start() and stop().
     */
    override fun onBind(intent: Intent?): IBinder? = null

    // ---------------------------------------------------------------------------
    // Notification helpers
    // ---------------------------------------------------------------------------

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; older versions use the builder priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.vlcp_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.vlcp_notification_channel_description)
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(token: MediaSessionCompat.Token?): Notification {
        // Tap action: bring the app to the foreground.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply { flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT }
        val contentIntent = launchIntent?.let { intent ->
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.vlcp_notification_title_playing))
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .apply { if (contentIntent != null) setContentIntent(contentIntent) }

        // Without a token the notification shows no media controls.
        if (token != null) {
            builder.setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(token)
            )
        }

        return builder.build()
    }
}
