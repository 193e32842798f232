/*
 * Pulls an HTTP source into a TimeshiftBuffer on a daemon thread, passing 64 KiB reads to a
 * TsFrameIndexer that is bound to that buffer. A caller runs start() and then awaitStart(), which
 * blocks on a one-shot latch released either by the indexer's callback or by a fatal error. stop()
 * may be called from any thread: it sets the volatile flag, disconnects, closes the body and
 * interrupts the recorder. The connection and body fields are shared with stop() only for that
 * purpose and are cleared after every attempt.
 */
package com.renrovia.timeshift

import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Records an upstream stream into a [TimeshiftBuffer] on a background thread.
 *
 * One thread reads the upstream body, [TsFrameIndexer] processes it, and the
 * recorder reconnects after an upstream drop, giving up after too many
 * consecutive failures.
 */
class StreamRecorder(
    val streamId: String,
    private val sourceUrl: String,
    private val headers: Map<String, String>,
    cacheDir: File,
    windowBytes: Long,
) {
    val buffer = TimeshiftBuffer(cacheDir, windowBytes)

    /**
     * Daemon, so a recorder that is never stopped does not keep the process alive; Thread.start
     * may run only once, so start() must not be called twice.
     */
    private val thread = Thread({ record() }, "KDTVTimeshift").apply { isDaemon = true }

    @Volatile
    private var stopped = false

    @Volatile
    private var connection: HttpURLConnection? = null

    /** Current upstream body, closed by stop() to unblock a pending read. */
    @Volatile
    private var body: InputStream? = null

    /**
     * Counted down by the indexer's callback or by fail(); once it reaches zero, further countDown
     * calls have no effect.
     */
    private val started = CountDownLatch(1)

    /** Failure message reported by awaitStart, if recording failed. */
    @Volatile
    private var failure: String? = null

    /**
     * Writes failure before releasing the latch, so a thread returning from awaitStart sees the
     * message.
     */
    private fun fail(message: String) {
        failure = message
        started.countDown()
    }

    /**
     * Waits until recording has started or failed. Returns the failure
     * message, a timeout message, or null once recording has started.
     */
    fun awaitStart(timeoutMs: Long): String? {
        // Even after a timeout, a failure recorded in the meantime is returned instead of the
        // generic message.
        if (!started.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            return failure ?: "Timed out waiting for the stream"
        }
        return failure
    }

    fun start() {
        thread.start()
    }

    /**
     * Sets stopped first, so the recorder treats the exceptions its blocked connect or read then
     * raises as a shutdown rather than a drop; the interrupt breaks the two-second reconnect
     * sleep.
     */
    fun stop() {
        stopped = true
        connection?.disconnect()
        try {
            body?.close()
        } catch (_: IOException) {
        } catch (_: IllegalStateException) {
        }
        thread.interrupt()
        buffer.close()
    }

    /**
     * Opens the source, following up to four redirects by hand.
     */
    private fun openConnection(): HttpURLConnection {
        var url = URL(sourceUrl)
        // At most five requests are made, so four redirects can be followed; a fifth redirect
        // response ends the loop, and the method throws.
        repeat(5) {
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept-Encoding", "identity")
            // Caller headers are applied after the identity encoding, so they can replace it.
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            // Published before responseCode blocks, so stop() can disconnect a request that is
            // still waiting for its response.
            connection = conn
            val code = conn.responseCode
            val location = conn.getHeaderField("Location")
            // Relative locations resolve against the current URL. A 3xx without Location is
            // returned as is and then rejected by record() as a non-2xx status.
            if (code in 300..399 && location != null) {
                conn.disconnect()
                url = URL(url, location)
                return@repeat
            }
            return conn
        }
        throw IOException("Too many redirects")
    }

    private fun record() {
        var failures = 0
        val indexer = TsFrameIndexer(buffer) { started.countDown() }
        val chunk = ByteArray(64 * 1024)
        while (!stopped) {
            try {
                val conn = openConnection()
                val status = conn.responseCode
                if (status !in 200..299) throw IOException("HTTP $status")
                // HLS playlists and DASH manifests are not MPEG-TS.
                val contentType = conn.contentType?.lowercase().orEmpty()
                if ("mpegurl" in contentType || "dash+xml" in contentType) {
                    throw TsFrameIndexer.NotMpegTsException()
                }
                // The same indexer serves every connection, so it is reset before each new body is
                // fed.
                indexer.reset()
                conn.inputStream.use { input ->
                    body = input
                    while (!stopped) {
                        val n = input.read(chunk)
                        // End of stream leaves the inner loop and is handled like a drop: it
                        // counts as a failure and triggers a reconnect.
                        if (n < 0) break
                        if (n == 0) continue
                        indexer.feed(chunk, n)
                        // Stop recording once the buffer has been closed.
                        if (buffer.isClosed) return
                        // Data arrived, so earlier failures no longer count.
                        failures = 0
                    }
                }
            } catch (e: TsFrameIndexer.NotMpegTsException) {
                // Not retried: the source does not serve MPEG-TS.
                fail(e.message ?: "Not an MPEG-TS stream")
                buffer.close()
                return
            } catch (e: IOException) {
                // After stop(), the close and disconnect surface here as IOExceptions, so the
                // thread ends quietly.
                if (stopped) return
                // Fails outright if recording never started; otherwise reconnects.
                if (started.count > 0) {
                    fail(e.message ?: "Could not open the stream")
                    buffer.close()
                    return
                }
                Log.w(TAG, "upstream dropped (${e.message})")
            } catch (e: IllegalStateException) {
                // Closing the body from stop() can surface here; anything
                // else is rethrown.
                if (!stopped) throw e
                return
            } finally {
                body = null
                // Runs on every exit path, including the returns above, so stop() never acts on a
                // finished connection.
                connection?.disconnect()
                connection = null
            }
            if (stopped) return
            // The counter resets whenever data arrives, so it counts consecutive attempts that
            // delivered no data. Drops one through eight each reconnect after two seconds; the
            // ninth closes the buffer and ends the thread.
            if (++failures > 8) {
                Log.w(TAG, "recorder gave up after 8 failures")
                buffer.close()
                return
            }
            Log.i(TAG, "reconnecting (attempt $failures)")
            try {
                Thread.sleep(2_000)
            } catch (_: InterruptedException) {
                return
            }
        }
    }
}
