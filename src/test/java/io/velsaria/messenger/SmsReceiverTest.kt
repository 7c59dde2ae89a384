/*
 * Sends SMS_RECEIVED broadcasts built by Host to SmsReceiver. A split text must reach the core
 * once, joined, with its sender and the incoming flag, and must show a notification tagged by
 * sender. Empty bodies, intents without PDUs and other actions must queue nothing.
 */
package io.velsaria.messenger

import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun endCore() = Host.stopCore()

    @Test
    fun twoPduTextReachesTheCoreJoinedAndNotifies() {
        Host.install(app)
        // These 30 characters arrive as two 15-character PDUs.
        val text = "Meet at the north gate at nine"
        app.sendBroadcast(Host.smsReceived("+15550100", text))
        shadowOf(Looper.getMainLooper()).idle()
        Host.awaitDelivered(app)

        val record = Host.recorded(app).single()
        assertEquals("+15550100", record.getString("address"))
        assertEquals(text, record.getString("body"))
        assertTrue(record.getBoolean("incoming"))
        assertEquals("sms:+15550100", Host.shown(app).single().tag)
    }

    @Test
    fun dropsEmptyBodyNoPdusAndOtherActions() {
        app.sendBroadcast(Host.smsReceived("+15550100", ""))
        shadowOf(Looper.getMainLooper()).idle()
        // This intent has the right action but no "pdus" extra.
        SmsReceiver().onReceive(app, Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
        // These are valid PDUs, but under a different action.
        SmsReceiver().onReceive(app, Host.smsReceived("+15550100", "hello").setAction(Intent.ACTION_VIEW))
        assertEquals(0, SmsQueue.pending(app))
    }
}
