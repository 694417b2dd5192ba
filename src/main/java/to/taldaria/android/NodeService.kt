package to.taldaria.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Foreground service that keeps the node alive when the app is backgrounded.
 *
 * Started by [TaldariaNodeModule.start], its notification text is updated by
 * [TaldariaNodeModule.describe]. A notification "Stop" action lets the user
 * stop background replication without quitting the app.
 */
class NodeService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        val action = intent?.action
        // The stop path never calls startForeground. It arrives through a plain
        // PendingIntent.getService, not startForegroundService.
        if (action == ACTION_STOP) {
            // tell js the user wants the node stopped first, then tear the
            // service + foreground notif down.
            try {
                // A throwing hook must not keep the service from stopping.
                onStopRequested?.invoke()
            } catch (_: Throwable) {
            }
            stopForegroundAndSelf()
            return START_NOT_STICKY
        }

        // describe() may carry a new status line to refresh the notif.
        intent?.getStringExtra(EXTRA_TEXT)?.let { if (it.isNotBlank()) text = it }
        createChannel()
        // Every startForegroundService call, including describe()'s and a null intent, must be
        // answered with startForeground. The fixed NOTIFICATION_ID replaces the notification
        // rather than adding another.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
        running = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Also cleared here for stops through stopService, which skip stopForegroundAndSelf.
        running = false
        super.onDestroy()
    }

    private fun stopForegroundAndSelf() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        running = false
        stopSelf()
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created once. Later edits to its name or importance do not apply to a
        // channel that already exists.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "taldaria node",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shown while taldaria is replicating in the background."
                setShowBadge(false)
            }
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        // Both PendingIntents are immutable, because the platform requires a mutability flag on
        // newer API levels.
        val openApp =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
        // "Stop" sends ACTION_STOP back to this service.
        val stopIntent =
            PendingIntent.getService(
                this,
                1,
                Intent(this, NodeService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE,
            )
        return NotificationCompat
            .Builder(this, CHANNEL_ID)
            // a platform icon is always available.
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("taldaria")
            .setContentText(text)
            .setContentIntent(openApp)
            .addAction(0, "Stop", stopIntent)
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        const val ACTION_START = "to.taldaria.android.NODE_START"
        const val ACTION_STOP = "to.taldaria.android.NODE_STOP"
        const val ACTION_UPDATE = "to.taldaria.android.NODE_UPDATE"
        const val EXTRA_TEXT = "text"

        @Volatile
        @JvmStatic
        var running: Boolean = false
            /**
             * Only the service writes this. The module just reads it while polling.
             */
            private set

        @Volatile
        @JvmStatic
        var text: String = "Replicating in the background"
            /**
             * Kept for the life of the process, so a restarted service shows the last status line.
             */
            private set

        /**
         * Invoked when the user hits "Stop" in the notification. The module
         * sets this to signal js that the node must suspend.
         */
        @Volatile
        @JvmStatic
        var onStopRequested: (() -> Unit)? = null

        private const val CHANNEL_ID = "taldaria-node"
        private const val NOTIFICATION_ID = 1
    }
}
