/*
 * Sends one SMS_RECEIVED broadcast, runs the main looper, waits for the queue to drain, then
 * prints what the core recorded and which notifications are shown.
 */
package io.velsaria.messenger

import android.app.Notification
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: Android delivers a text, -Dfrom=… -Dtext=…, to the app. Plain test runs skip it. */
@RunWith(RobolectricTestRunner::class)
class ReceiveExample {
    @Test
    fun receive() {
        val app = RuntimeEnvironment.getApplication()
        Host.install(app)
        val from = System.getProperty("from", "+15550100")
        // The default text has 35 characters, over the 20-character limit, so Host.smsReceived
        // splits it into two PDUs of 17 and 18 characters.
        app.sendBroadcast(Host.smsReceived(from, System.getProperty("text", "Hello, this text comes in two parts")))
        shadowOf(Looper.getMainLooper()).idle()
        Host.awaitDelivered(app)
        Host.recorded(app).forEach { println("core recorded: $it") }
        Host.shown(app).forEach {
            val extras = it.notification.extras
            println("notification: ${extras.getString(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        // Destroys every descendant process, the started core among them, and waits for each to
        // exit.
        Host.stopCore()
    }
}
