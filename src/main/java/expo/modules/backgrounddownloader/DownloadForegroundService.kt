package expo.modules.backgrounddownloader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Foreground [Service] that keeps the app in the foreground while downloads run.
 *
 * The service displays an ongoing, low-priority notification titled with the
 * download that started it.
 */
class DownloadForegroundService : Service() {

    companion object {
        private const val TAG = "DownloadFgService"
        private const val CHANNEL_ID = "background_download_channel"
        private const val NOTIFICATION_ID = 7892
        private const val EXTRA_TITLE = "title"

        /**
         * True after onStartCommand() has successfully called startForeground().
         * False again if startForeground() fails or the service is destroyed.
         */
        @Volatile private var isRunning = false

        fun isServiceRunning(): Boolean = isRunning

        /**
         * Starts the service with [title] for its notification. Returns false when the
         * system refuses the start.
         */
        fun startService(context: Context, title: String): Boolean {
            val intent = Intent(context, DownloadForegroundService::class.java)
                .putExtra(EXTRA_TITLE, title)
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                true
            } catch (e: IllegalStateException) {
                Log.w(TAG, "System refused to start the download service: ${e.message}")
                false
            } catch (e: SecurityException) {
                Log.w(TAG, "Not allowed to start the download service: ${e.message}")
                false
            }
        }

        /**
         * Stops the service. Also sent when a start is still on its way, so that it doesn't
         * outlive the last download.
         */
        fun stopService(context: Context) {
            context.stopService(Intent(context, DownloadForegroundService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: ""
        try {
            startForeground(NOTIFICATION_ID, buildNotification(title))
        } catch (e: IllegalStateException) {
            Log.w(TAG, "startForeground() refused, stopping service: ${e.message}")
            isRunning = false
            stopSelf(startId)
            return START_NOT_STICKY
        } catch (e: SecurityException) {
            Log.w(TAG, "startForeground() denied, stopping service: ${e.message}")
            isRunning = false
            stopSelf(startId)
            return START_NOT_STICKY
        }
        isRunning = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.bgdl_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply { setShowBadge(false) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun buildNotification(title: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
}
