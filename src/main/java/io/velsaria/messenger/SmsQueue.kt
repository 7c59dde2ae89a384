package io.velsaria.messenger

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Durable delivery of captured messages to the core's `/api/sms/record`, and the bridge that
 * turns newly-received texts into notifications.
 *
 * Every captured message is appended to a JSONL file and replayed to the core in order; a line is
 * only removed once the core acknowledged it. A drain that can't reach the core leaves the line
 * queued for a later drain.
 *
 * After a successful delivery, any **incoming** message is raised as a notification here.
 */
object SmsQueue {
    private const val FILE = "pending-sms.jsonl"
    private val lock = Any()
    private val draining = AtomicBoolean(false)
    private val again = AtomicBoolean(false)

    private fun file(ctx: Context) =
        File(ctx.applicationContext.filesDir, FILE)

    /** Append one record (awaiting delivery to the core). */
    fun add(ctx: Context, address: String, body: String, incoming: Boolean) {
        val line = JSONObject()
            .put("address", address)
            .put("body", body)
            .put("incoming", incoming)
            .put("at", System.currentTimeMillis() / 1000)
            .toString()
        synchronized(lock) {
            try { file(ctx).appendText(line + "\n") }
            catch (e: Exception) { Log.w("Keystone", "sms queue write failed: ${e.message}") }
        }
    }

    /** Lines left awaiting delivery. */
    fun pending(ctx: Context): Int = synchronized(lock) {
        // A missing or unreadable file counts as zero pending.
        try { file(ctx).takeIf { it.exists() }?.readLines()?.count { it.isNotBlank() } ?: 0 }
        catch (_: Exception) { 0 }
    }

    /**
     * Replay the queue to the core in order, removing lines on a 2xx ack and notifying for incoming
     * ones. Stops at the first failure (core down) — later lines wait. Re-entrancy-guarded. Blocks
     * up to [waitForCoreMs] for the port first, so call from a worker thread.
     */
    fun drain(ctx: Context, waitForCoreMs: Long = 15_000L) {
        val app = ctx.applicationContext
        // Checked before the guard so an empty queue never starts the core or waits for its port.
        if (pending(app) == 0) return
        // A second caller while a drain runs returns at once; the running drain's loop re-reads
        // the file each pass and so also picks up the line just added, or drains [again] once done.
        again.set(true)
        if (!draining.compareAndSet(false, true)) return
        try {
            again.set(false)
            drainLocked(app, waitForCoreMs)
        } finally {
            draining.set(false)
        }
        if (again.get()) drain(app, waitForCoreMs)
    }

    private fun drainLocked(app: Context, waitForCoreMs: Long) {
        Core.ensureStarted(app)
        if (!Core.awaitPort(waitForCoreMs)) {
            Log.w("Keystone", "sms queue: core did not come up; leaving queued")
            return
        }
        while (true) {
            val line = synchronized(lock) {
                try {
                    val f = file(app)
                    if (!f.exists()) return
                    f.readLines().firstOrNull { it.isNotBlank() }
                } catch (_: Exception) {
                    return
                }
            } ?: return

            // Only trim the line once the core acked it with a 2xx; notify before trimming.
            if (!post(line)) return

            // Runs before the trim, so a crash between the two re-sends and re-notifies that line
            // rather than losing it.
            notifyIncoming(app, line)
            synchronized(lock) {
                val f = file(app)
                try {
                    // Re-reads rather than reusing the sent line, since add may have appended more
                    // while the post ran; drop(1) removes the head that was just acked.
                    val rest = f.readLines().filter { it.isNotBlank() }.drop(1)
                    // An empty remainder deletes the file, so pending and the drain loop see a
                    // missing file as zero.
                    if (rest.isEmpty()) f.delete() else f.writeText(rest.joinToString("\n") + "\n")
                } catch (e: Exception) {
                    Log.w("Keystone", "sms queue trim failed: ${e.message}"); return
                }
            }
        }
    }

    /** If a just-persisted queue line is an incoming message, surface it in the notification shade. */
    private fun notifyIncoming(ctx: Context, line: String) {
        runCatching {
            val o = JSONObject(line)
            // This return leaves the runCatching lambda and notifyIncoming, so outgoing records
            // raise nothing.
            if (!o.optBoolean("incoming", false)) return
            val address = o.optString("address", "").trim()
            val body = o.optString("body", "").trim()
            if (body.isEmpty()) return
            // The tag is keyed by sender, so each address gets its own notification entry.
            Notify.message(ctx, address.ifEmpty { "New text" }, body, tag = "sms:$address")
        }
    }

    /** POST one record; true on 2xx. */
    private fun post(line: String): Boolean = try {
        val conn = (URL("http://127.0.0.1:7717/api/sms/record").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 3000
            readTimeout = 5000
        }
        conn.outputStream.use { it.write(line.toByteArray(Charsets.UTF_8)) }
        // Any 3xx, 4xx or 5xx counts as failure, so the line stays queued and the drain stops
        // there.
        val ok = conn.responseCode in 200..299
        conn.disconnect()
        ok
    } catch (e: Exception) {
        Log.w("Keystone", "sms record failed: ${e.message}"); false
    }
}
