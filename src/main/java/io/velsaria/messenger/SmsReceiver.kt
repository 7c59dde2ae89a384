package io.velsaria.messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlin.concurrent.thread

/**
 * Receives incoming SMS. The messages are queued durably and handed to the core process; if the
 * core can't be reached they stay queued in SmsQueue for a later drain.
 */
class SmsReceiver : BroadcastReceiver() {

    companion object {
        private const val ACTION = "android.provider.Telephony.SMS_RECEIVED"

        /** Queue + deliver one record from any telephony source. */
        fun record(context: Context, address: String, body: String, incoming: Boolean) {
            val app = context.applicationContext
            SmsQueue.add(app, address, body, incoming)
            // Deliver off the caller thread; draining blocks on the network.
            thread(isDaemon = true) { SmsQueue.drain(app) }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        val msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        if (msgs.isEmpty()) return
        // The sender is taken from the first PDU only; a null address drops the whole text.
        val address = msgs[0].originatingAddress ?: return
        // A single text can arrive as several PDUs — join their bodies in order.
        val body = msgs.joinToString("") { it.messageBody ?: "" }
        if (body.isEmpty()) return

        val app = context.applicationContext
        // Queued before any delivery attempt, so the text survives if the core is down.
        SmsQueue.add(app, address, body, incoming = true)
        // Live delivery wants the port soon; allow a short wait, otherwise the message stays queued.
        val pending = goAsync()
        thread(isDaemon = true) {
            // finish must run even if the drain throws, or the broadcast stays held open.
            try { SmsQueue.drain(app, waitForCoreMs = 7000L) } finally { pending.finish() }
        }
    }
}
