package su.mideza.vault

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Keeps the download notice in the foreground: an ongoing notification with the title given in the
 * start intent's "title" extra and the progress that `publish` reports.
 */
class DownloadForegroundService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val title = intent?.getStringExtra("title").orEmpty()
    Companion.title = title
    startForeground(NOTIFICATION_ID, notification(this, title, 0, 0))
    return START_NOT_STICKY
  }

  // The system takes the foreground notification down with the service.
  override fun onDestroy() {
    title = null
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL_ID = "mideza-downloads"
    private const val NOTIFICATION_ID = 1

    /** The shown title, or null while the service is not running. */
    @Volatile private var title: String? = null

    /** Shows completed of total in the notice; does nothing while the service is not running. */
    fun publish(context: Context, completed: Int, total: Int) {
      val title = title ?: return
      (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .notify(NOTIFICATION_ID, notification(context, title, completed, total))
    }

    private fun notification(context: Context, title: String, completed: Int, total: Int): Notification {
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
          NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
        )
        Notification.Builder(context, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION")
        Notification.Builder(context)
      }
      // With no total yet the bar is indeterminate.
      return builder.setContentTitle(title)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setOngoing(true)
        .setProgress(total, completed, total <= 0)
        .build()
    }
  }
}
