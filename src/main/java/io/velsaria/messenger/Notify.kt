package io.velsaria.messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The app's notifications for received texts, on its "messages" channel. */
object Notify {
    private const val CHANNEL = "messages"
    private const val ID = 1

    /** Show [body] titled [title]; a later message with the same [tag] replaces this entry. */
    fun message(ctx: Context, title: String, body: String, tag: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH))
        val notification = Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .build()
        nm.notify(tag, ID, notification)
    }
}
