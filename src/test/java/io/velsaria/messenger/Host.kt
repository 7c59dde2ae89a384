package io.velsaria.messenger

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import org.json.JSONObject
import java.io.File

/** The host's part in the tests and the start example. */
object Host {
    /** Point nativeLibraryDir at [dir], as Android's installer does where it unpacked libcore.so. */
    fun install(app: Context, dir: String = "stubs") {
        app.applicationInfo.nativeLibraryDir = File(dir).absolutePath
    }

    /** SMS_RECEIVED as the radio sends it; a text over 20 characters comes in two PDUs. */
    fun smsReceived(from: String, text: String): Intent {
        val half = text.length / 2
        val parts = if (text.length > 20) listOf(text.take(half), text.drop(half)) else listOf(text)
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", parts.map { deliverPdu(from, it) }.toTypedArray<Any>())
            .putExtra("format", "3gpp")
    }

    /** A 3GPP SMS-DELIVER PDU holding [text] in UCS-2. */
    private fun deliverPdu(from: String, text: String): ByteArray {
        val digits = from.removePrefix("+")
        val address = (digits + "F".repeat(digits.length % 2)).chunked(2)
            .map { "${it[1]}${it[0]}".toInt(16).toByte() }.toByteArray()
        val type = if (from.startsWith("+")) 0x91 else 0x81
        val userData = text.toByteArray(Charsets.UTF_16BE)
        // No SMSC; SMS-DELIVER; PID 0, DCS 8 (UCS-2), timestamp 2026-12-18 00:00:00.
        return byteArrayOf(0, 4, digits.length.toByte(), type.toByte()) + address +
            byteArrayOf(0, 8, 0x62, 0x21, 0x81.toByte(), 0, 0, 0, 0, userData.size.toByte()) + userData
    }

    /** Wait, a few seconds past the receiver's 7 s at most, until nothing is queued. */
    fun awaitDelivered(app: Context) {
        val deadline = System.currentTimeMillis() + 10_000L
        while (SmsQueue.pending(app) > 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    fun recorded(app: Context): List<JSONObject> =
        File(app.filesDir, "sms.jsonl").takeIf { it.exists() }?.readLines()?.map(::JSONObject) ?: emptyList()

    fun shown(app: Context) = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.toList()

    fun stopCore() = ProcessHandle.current().descendants().forEach { it.destroy(); it.onExit().join() }
}
