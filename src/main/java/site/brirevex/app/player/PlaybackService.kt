package site.brirevex.app.player

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import site.brirevex.app.MainActivity
import site.brirevex.app.R

/**
 * Foreground service that keeps the app alive while a stream plays. It holds NO player or
 * connections itself; it only posts the ongoing "Now playing" notification.
 */
class PlaybackService : Service() {
  override fun onCreate() {
    super.onCreate()
    val channelId = "wr_playback"
    val nm = getSystemService(NotificationManager::class.java)!!
    // Creating a channel whose id already exists changes nothing, so repeating this on every start
    // is harmless.
    nm.createNotificationChannel(NotificationChannel(channelId, "Now playing", NotificationManager.IMPORTANCE_LOW))
    val open = PendingIntent.getActivity(
      this, 0, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val notif = NotificationCompat.Builder(this, channelId)
      .setContentTitle("BrireVexID")
      .setContentText("Playing on your phone")
      .setSmallIcon(R.drawable.logo_wr)
      .setContentIntent(open)
      .setOngoing(true)
      .build()
    // This runs in onCreate so the service goes foreground as soon as it starts. The id 7 must be
    // non-zero, and posting with it again replaces this notification.
    startForeground(7, notif)
  }
  override fun onBind(intent: Intent?): IBinder? = null
}
