package io.velsaria.messenger

import android.content.Context
import android.util.Log
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * The app's core process, serving 127.0.0.1:7717: an executable shipped among the native libraries
 * as `libcore.so`, so that Android unpacks it where the app may execute it. It keeps its data in
 * the app's files dir and logs to `core.log` there.
 */
object Core {
    private const val PORT = 7717
    private var process: Process? = null

    /** Start the core unless the one started here is alive or the port already answers. */
    @Synchronized
    fun ensureStarted(ctx: Context) {
        if (process?.isAlive == true || answers()) return
        val app = ctx.applicationContext
        try {
            process = ProcessBuilder(File(app.applicationInfo.nativeLibraryDir, "libcore.so").path)
                .directory(app.filesDir)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(File(app.filesDir, "core.log")))
                .start()
        } catch (e: Exception) {
            Log.w("Keystone", "core start failed: ${e.message}")
        }
    }

    /** Wait up to [timeoutMs] for the core's port to accept a connection; true once it does. */
    fun awaitPort(timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!answers()) {
            if (System.currentTimeMillis() >= deadline) return false
            Thread.sleep(100)
        }
        return true
    }

    private fun answers(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", PORT), 500) }
        true
    } catch (_: Exception) {
        false
    }
}
