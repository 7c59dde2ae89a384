/*
 * Tests SmsQueue and SmsReceiver.record against a core launched from the directory Host.install
 * sets. Texts queued while no core can start must stay queued in order. A later drain must deliver
 * them, empty the queue and delete its file. A malformed line must hold back the lines after it,
 * and incoming texts must show one notification per sender tag.
 */
package io.velsaria.messenger

import android.app.Notification
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SmsQueueTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The queue's backing file, written directly to plant a bad line and checked to be gone once
     * everything is delivered.
     */
    private val queue = File(app.filesDir, "pending-sms.jsonl")

    @After
    fun endCore() = Host.stopCore()

    @Test
    fun textsWaitWhileTheCoreIsDownThenGoInOrder() {
        // With no libcore.so in src, ensureStarted only logs the failed start and the port never
        // answers.
        Host.install(app, "src") // no libcore.so there
        SmsQueue.add(app, "+15550101", "first", incoming = false)
        SmsQueue.add(app, "+15550102", "second", incoming = false)
        // This drain waits up to 3000 ms for the port; one second later a second drain must return
        // at once while the first is still waiting.
        val first = thread { SmsQueue.drain(app, waitForCoreMs = 3000L) }
        Thread.sleep(1000)
        SmsQueue.drain(app) // returns at once
        assertTrue(first.isAlive)
        first.join()
        assertEquals(2, SmsQueue.pending(app))

        // With the stub directory installed, a plain drain can start the core and deliver both
        // queued texts.
        Host.install(app)
        SmsQueue.drain(app)
        val records = Host.recorded(app)
        assertEquals(listOf("first", "second"), records.map { it.getString("body") })
        // The record's "at" is in epoch seconds and must fall within a minute of now.
        assertTrue(System.currentTimeMillis() / 1000 - records[0].getLong("at") in 0..60)
        assertEquals(0, SmsQueue.pending(app))
        assertFalse(queue.exists())
        Core.ensureStarted(app)
        // The core started by drain is still alive, so ensureStarted must not launch a second
        // child process.
        assertEquals(1, ProcessHandle.current().children().count())
    }

    @Test
    fun emptyQueueStartsNoCore() {
        Host.install(app)
        // With nothing queued, drain must not start the core, so the port stays closed.
        SmsQueue.drain(app, waitForCoreMs = 300L)
        assertFalse(Core.awaitPort(300L))
    }

    @Test
    fun refusedLineHoldsBackTheRest() {
        Host.install(app)
        // A record with a null address sits ahead of a valid text; drain must stop at it, leaving
        // both queued and nothing recorded.
        queue.writeText("{\"address\":null}\n")
        SmsQueue.add(app, "+15550101", "later", incoming = false)
        SmsQueue.drain(app)
        assertEquals(2, SmsQueue.pending(app))
        assertTrue(Host.recorded(app).isEmpty())
    }

    @Test
    fun recordedTextsReachTheCoreAndIncomingOnesNotifyOncePerSender() {
        Host.install(app)
        // Index 0 is recorded as outgoing. Of the incoming texts, the second message from
        // +15550199 replaces the first under the same tag, the blank address gets tag "sms:" and
        // the title "New text", and the blank body gets no notification.
        val texts = listOf("+15550100" to "on my way", "+15550199" to "hello", "+15550199" to "again", " " to "hi", "+15550177" to " ")
        for ((i, text) in texts.withIndex()) {
            SmsReceiver.record(app, text.first, text.second, incoming = i > 0)
            Host.awaitDelivered(app)
        }
        assertEquals(listOf(false, true, true, true, true), Host.recorded(app).map { it.getBoolean("incoming") })
        val shown = Host.shown(app).associateBy { it.tag }
        assertEquals(setOf("sms:+15550199", "sms:"), shown.keys)
        val extras = shown.getValue("sms:+15550199").notification.extras
        assertEquals("+15550199", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("again", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("New text", shown.getValue("sms:").notification.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(shown.getValue("sms:").notification.smallIcon.loadDrawable(app))
    }
}
