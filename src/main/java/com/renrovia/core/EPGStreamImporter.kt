/*
 * Imports an XMLTV guide, plain or gzip-compressed, from a URL into the native store behind one
 * token. import runs runImport on a private three-thread pool. runImport opens the token with
 * nativeBegin, then retries downloadAndStream and ends with nativeFinish or nativeAbort. Inside
 * downloadAndStream, a writer coroutine copies the HTTP body into a temp file held by a Spool. The
 * parser reads that file through Spool.reader, blocking until bytes are committed. parseAndStore
 * turns elements into separator-delimited text and passes batches through a two-slot channel to a
 * storage coroutine, which calls the native batch functions in order.
 */
package com.renrovia.core

import android.util.Log
import android.util.Xml
import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

// Streams an XMLTV/gzip EPG into the native importer.
// Downloads streaming to disk, decompresses on the fly, parses XML incrementally,
// and sends compact channel and program batches into one native token.
object EPGStreamImporter {

    /**
     * yieldToUser is consulted after every 250th completed programme, so a full 5000-programme
     * batch gets 20 checks.
     */
    private const val PROGRAMS_PER_YIELD_CHECK = 250
    private const val PROGRAMS_PER_BATCH = 5000
    /**
     * Capacity of the batches channel; send suspends once two encoded batches are waiting, which
     * bounds memory while storage lags.
     */
    private const val BATCHES_IN_FLIGHT = 2
    /**
     * Attempt 1 fails and waits 2,000 ms, attempt 2 fails and waits 4,000 ms, and a failure of
     * attempt 3 is rethrown.
     */
    private const val MAX_ATTEMPTS = 3
    private const val BASE_RETRY_DELAY_MS = 2_000L
    private const val PROGRESS_INTERVAL_MS = 500L
    /**
     * A pause continues while the last input is under 1,500 ms old, polling every 100 ms. All
     * pauses in one import share 60,000 ms, which is at most 600 polls.
     */
    private const val INPUT_QUIET_MS = 1_500L
    private const val YIELD_POLL_MS = 100L
    private const val MAX_YIELD_MS_PER_IMPORT = 60_000L
    private const val USER_AGENT = "kdtv"
    private const val TAG = "KDTVEPGImport"

    /**
     * Three threads let the download writer, the parser blocked in Spool.available and the storage
     * child each hold a thread at the same time.
     */
    private val dispatcher = Executors.newFixedThreadPool(3) { runnable ->
        Thread(
            {
                // Priority is set inside the new thread before the task runs, so every coroutine
                // scheduled on the pool runs at background priority.
                android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND
                )
                runnable.run()
            },
            TAG,
        )
    }.asCoroutineDispatcher()

    /**
     * Shared by the whole object. runImport resets it to MAX_YIELD_MS_PER_IMPORT at the start of
     * each import, and only yieldToUser lowers it.
     */
    private val yieldBudgetMs = java.util.concurrent.atomic.AtomicLong(0)

    // Pauses while the user has recently interacted, within the per-import budget.
    private suspend fun yieldToUser() {
        // Exits as soon as input has been quiet for INPUT_QUIET_MS or the budget reaches zero. The
        // budget goes from 60,000 to 0 in steps of 100, so it never goes negative here.
        while (UserActivity.msSinceInput() < INPUT_QUIET_MS &&
            yieldBudgetMs.get() > 0
        ) {
            delay(YIELD_POLL_MS)
            yieldBudgetMs.addAndGet(-YIELD_POLL_MS)
        }
    }

    /**
     * The read timeout limits the gap between packets, while callTimeout limits the whole call
     * including body streaming. A slow but steady download can therefore run up to 30 minutes.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.MINUTES)
            .followRedirects(true)
            .build()
    }

    /**
     * downloaded and parsed count compressed bytes written to and read from the spool file. total
     * is the Content-Length, or -1 until Spool.finish replaces it. Calls come from the writer and
     * parser threads.
     */
    fun interface Progress {
        fun report(downloaded: Long, total: Long, parsed: Long)
    }

    // Failure after which the download is attempted again.
    private class RetryableException(message: String) : IOException(message)

    // Receives a background download and exposes it as ordinary forward input.
    private class Spool(
        private val file: File,
        private var total: Long,
        private val onProgress: Progress,
    ) {
        /**
         * Guards every field below. wait and notifyAll on it are the handoff between the writer,
         * which calls wrote, finish and fail, and the readers.
         */
        private val lock = Object()
        /**
         * Count of bytes already in the file; a reader never reads past this mark.
         */
        private var written = 0L
        private var done = false
        private var error: Throwable? = null
        /**
         * Time of the last delivered report, shared by writer-side and reader-side calls so both
         * obey one interval.
         */
        private var lastReport = 0L
        /**
         * Bytes handed out by readers, which is compressed input, not decompressed XML.
         */
        private var parsed = 0L

        // Registers bytes which have been written to the spool file.
        fun wrote(n: Int) {
            synchronized(lock) {
                written += n
                // Notifies the waiting parser thread.
                // The parser must only read committed data.
                lock.notifyAll()
            }
            // Called after the lock is released, so the progress callback never runs while the
            // lock is held.
            report(force = false)
        }

        // Records a terminal downloader failure.
        // The waiting parser must stop instead of treating
        // the partial file as a complete XMLTV document.
        fun fail(e: Throwable) {
            // A waiting reader wakes up and throws this error from available, even if unread bytes
            // remain.
            synchronized(lock) {
                error = e
                lock.notifyAll()
            }
        }

        // Finalizes the input length.
        fun finish() {
            synchronized(lock) {
                done = true
                // With an unknown length (-1), the total becomes the bytes actually received. For
                // example, 3,000,000 written gives a final forced report of (3,000,000, 3,000,000,
                // parsed).
                if (total < 0) {
                    total = written
                }
                lock.notifyAll()
            }
            report(force = true)
        }

        // Blocks until more data exists or the writer completes/fails.
        private fun available(position: Long): Long {
            synchronized(lock) {
                // Waits only when the reader has caught up with the writer and the download is
                // neither finished nor failed.
                while (written <= position && !done && error == null) {
                    lock.wait()
                }
                // The error is checked before the remaining count, so a failed download stops the
                // parser rather than letting it see a truncated document. Non-IO errors are
                // wrapped, so callers only see IOException.
                error?.let { terminal ->
                    throw if (terminal is IOException) {
                        terminal
                    } else {
                        IOException(terminal.message, terminal)
                    }
                }
                // A positive count means bytes are ready to read. Zero or less happens only when
                // done is set and everything has been read, and the reader turns that into -1.
                return written - position
            }
        }

        // Records consumer progress and samples it at a bounded cadence.
        private fun consumed(n: Int) {
            synchronized(lock) {
                parsed += n
            }
            report(force = false)
        }

        // Reports a progress snapshot, at most once per interval unless forced.
        private fun report(force: Boolean) {
            val snapshot: Triple<Long, Long, Long>
            synchronized(lock) {
                val now = System.currentTimeMillis()
                // Unforced calls within 500 ms of the last report return without calling back.
                // Most per-chunk calls from wrote and consumed end here.
                if (!force && now - lastReport < PROGRESS_INTERVAL_MS) return
                lastReport = now
                snapshot = Triple(written, total, parsed)
            }
            // The snapshot is taken under the lock but delivered outside it, so a slow callback
            // cannot stall the writer or readers.
            onProgress.report(snapshot.first, snapshot.second, snapshot.third)
        }

        // Returns an independent position-based reader.
        fun reader(): InputStream = object : InputStream() {
            // Keeps its own file handle and cursor.
            private val raf = RandomAccessFile(file, "r")
            // Offset of this reader in the file. It advances only by bytes actually returned, so
            // it always matches the RandomAccessFile pointer.
            private var position = 0L

            // Blocks only for data which has not yet been written.
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (len == 0) return 0
                // Blocks in the spool until at least one byte past position is committed, or the
                // download ends or fails.
                val ready = available(position)
                if (ready <= 0) return -1
                // The read is capped at the committed count. For example, with 100,000 written,
                // position 65,536 and len 65,536, at most 34,464 bytes are read.
                val read = raf.read(b, off, minOf(len.toLong(), ready).toInt())
                if (read > 0) {
                    position += read
                    consumed(read)
                }
                return read
            }

            // Preserves InputStream semantics for single byte reads.
            override fun read(): Int {
                val one = ByteArray(1)
                // The mask maps a signed byte such as -1 to 255, so a data byte is never confused
                // with the -1 end-of-stream result.
                return if (read(one, 0, 1) == 1) one[0].toInt() and 0xff else -1
            }

            // Closes only this reader's file handle; the spool file
            // itself is deleted by the downloader.
            override fun close() = raf.close()
        }
    }

    // Appends one field of the native batch format, dropping separator characters.
    private fun field(out: StringBuilder, value: String) {
        // These four characters act as record, field, item and null markers in the batch format.
        // They are removed so that no value can shift field boundaries.
        for (c in value) {
            if (c != '\u001E' && c != '\u001F' && c != '\u001D' && c != 0x15.toChar()) {
                out.append(c)
            }
        }
    }

    private fun items(out: StringBuilder, values: List<String>) {
        for ((index, value) in values.withIndex()) {
            if (index > 0) out.append('\u001D')
            field(out, value)
        }
    }

    private fun optionalField(out: StringBuilder, value: String?) {
        if (value == null) out.append('\u0015') else field(out, value)
    }

    // Encodes one channel record.
    private fun writeChannel(out: StringBuilder, c: ChannelRecord) {
        field(out, c.id)
        out.append('\u001F')
        field(out, c.displayName)
        out.append('\u001F')
        items(out, c.icons)
        out.append('\u001F')
        items(out, c.urls)
        out.append('\u001E')
    }

    // Encodes one program record.
    private fun writeProgram(out: StringBuilder, p: ProgramRecord) {
        field(out, p.channel)
        out.append('\u001F')
        optionalField(out, p.start)
        out.append('\u001F')
        optionalField(out, p.stop)
        out.append('\u001F')
        field(out, p.title)
        out.append('\u001F')
        field(out, p.subTitle)
        out.append('\u001F')
        field(out, p.desc)
        out.append('\u001F')
        field(out, p.category)
        out.append('\u001F')
        field(out, p.rating)
        out.append('\u001F')
        items(out, p.icons)
        out.append('\u001F')
        // Always six lists, one per creditRoles index, each closed by its own separator, so the
        // field count per program stays fixed even when there are no credits.
        for (roleCredits in p.credits) {
            items(out, roleCredits)
            out.append('\u001F')
        }
        items(out, p.episodeNums)
        out.append('\u001F')
        // The flags field holds "", "L", "N" or "LN".
        if (p.live) out.append('L')
        if (p.new) out.append('N')
        out.append('\u001F')
        field(out, p.catchupId)
        out.append('\u001E')
    }

    // Stores an encoded channel batch.
    private external fun nativeChannels(
        token: Long,
        bytes: ByteArray,
    ): String

    // Stores an encoded program batch.
    private external fun nativePrograms(
        token: Long,
        bytes: ByteArray,
    ): String

    /**
     * Maps an end-tag name to an index into ProgramRecord.credits; the six indices match the array
     * size of 6.
     */
    private val creditRoles = mapOf(
        "director" to 0, "actor" to 1, "writer" to 2,
        "producer" to 3, "presenter" to 4, "guest" to 5,
    )

    /**
     * Lets one channel carry both record kinds, so storage keeps the exact order the parser
     * produced.
     */
    private sealed class Batch {
        // Encoded channel records for one native call.
        class Channels(val bytes: ByteArray) : Batch()
        // Encoded program records for one native call.
        class Programs(val bytes: ByteArray) : Batch()
    }

    /**
     * Built only for a channel element that has an id attribute, and encoded at its end tag.
     */
    private class ChannelRecord {
        var id = ""
        var displayName = ""
        val icons = ArrayList<String>(1)
        val urls = ArrayList<String>(1)
    }

    /**
     * start and stop stay null when their attribute is absent. At least one of them is non-null
     * for every record that is created.
     */
    private class ProgramRecord {
        var channel = ""
        var start: String? = null
        var stop: String? = null
        var title = ""
        var subTitle = ""
        var desc = ""
        var category = ""
        var rating = ""
        val icons = ArrayList<String>(1)
        // One list per credit role, indexed as in creditRoles.
        val credits = Array(6) { ArrayList<String>(0) }
        // Stored as flattened (system, value) pairs.
        val episodeNums = ArrayList<String>(2)
        var catchupId = ""
        var live = false
        var new = false
    }

    /**
     * Returns JSON. Either it starts with an error object, which runImport returns unchanged, or
     * it carries the numeric token used by every later native call.
     */
    private external fun nativeBegin(
        url: String,
        sourceId: String?,
    ): String

    /**
     * Its returned string becomes the result of a successful import.
     */
    private external fun nativeFinish(token: Long): String

    /**
     * Its returned string becomes the import result after any failure, carrying the text from
     * messageFor.
     */
    private external fun nativeAbort(token: Long, message: String): String

    /**
     * The order matters because SocketTimeoutException is a subclass of InterruptedIOException.
     * Putting it first keeps the "stopped sending data" message from being replaced by the generic
     * timeout one.
     */
    private fun messageFor(thrown: Throwable): String = when (thrown) {
        is IllegalArgumentException ->
            thrown.message ?: "Invalid URL"

        is XmlPullParserException ->
            "XML parsing failed: ${thrown.message}"

        is UnknownHostException ->
            "EPG download failed: couldn't find the server (${thrown.message})"

        is SocketTimeoutException ->
            "EPG download failed: the server stopped sending data"

        is InterruptedIOException ->
            "EPG download failed: the download took too long"

        else -> thrown.message ?: thrown.javaClass.simpleName
    }

    // Rejects an HTML page served in place of EPG data.
    private fun rejectHtml(stream: BufferedInputStream) {
        // The mark allows up to 512 bytes to be read ahead. reset then rewinds, so the parser
        // still sees the document from its first byte.
        stream.mark(512)
        val buffer = ByteArray(512)
        val read = stream.read(buffer)
        stream.reset()
        if (read > 0) {
            // Lowercasing makes the check case-insensitive, so "<!DOCTYPE HTML" is caught. Only
            // the bytes returned by a single read are inspected.
            val prefix = String(buffer, 0, read).lowercase()
            if (
                prefix.contains("<!doctype html") ||
                prefix.contains("<html")
            ) {
                throw IOException(
                    "EPG download failed: Server returned an " +
                        "HTML page instead of EPG data. The EPG " +
                        "provider may be redirecting to a download " +
                        "page that requires a browser.",
                )
            }
        }
    }

    // Extracts a short error message from the start of an error response body.
    private fun serverErrorDetail(stream: InputStream): String? {
        // Only one read of up to 4096 bytes is made, and a read failure is treated like an empty
        // body, so building the HTTP error message itself never throws.
        val buffer = ByteArray(4096)
        val read = try {
            stream.read(buffer)
        } catch (exception: IOException) {
            -1
        }
        if (read <= 0) return null
        val body = String(buffer, 0, read)
        try {
            val json = JSONObject(body)
            for (key in listOf(
                "detail",
                "message",
                "error",
                "error_description",
                "reason"
            )) {
                val value = json.optString(key)
                // Keys are tried in list order; optString gives "" for a missing key, so the first
                // non-empty value wins, cut to 300 characters.
                if (value.isNotEmpty()) return value.take(300)
            }
        } catch (exception: Exception) {
            // Fall through to a bounded text interpretation.
        }
        val text = body.trim()
        val lower = text.lowercase()
        if (
            text.isEmpty() ||
            lower.contains("<html") ||
            lower.contains("<!doctype") ||
            text.count { it == '\uFFFD' } > 2
        ) return null
        return text.take(300)
    }

    // Imports the guide at url. Progress is reported from background threads.
    suspend fun import(
        url: String,
        sourceId: String?,
        cacheDir: File,
        onProgress: Progress,
    ): String = withContext(dispatcher) {
        // Moves the whole import off the caller's dispatcher onto the background pool.
        runImport(url, sourceId, cacheDir, onProgress)
    }

    private suspend fun runImport(
        url: String,
        sourceId: String?,
        cacheDir: File,
        onProgress: Progress,
    ): String {
        // The native library must be loaded before the first external call below.
        KDTVNativeLoader.ensureLoaded()

        val begin = nativeBegin(url, sourceId)
        // No token exists yet, so the error is returned directly without calling nativeAbort.
        if (begin.startsWith("{\"error\"")) {
            return begin
        }
        val token = JSONObject(begin).getLong("token")

        // Each import starts with the full 60-second pause budget.
        yieldBudgetMs.set(MAX_YIELD_MS_PER_IMPORT)
        return try {
            var attempt = 1
            while (true) {
                try {
                    downloadAndStream(
                        sourceUrl = url,
                        token = token,
                        cacheDir = cacheDir,
                        onProgress = onProgress,
                    )
                    break
                } catch (error: RetryableException) {
                    if (attempt >= MAX_ATTEMPTS) {
                        throw error
                    }
                    Log.w(
                        TAG,
                        "Attempt $attempt failed (${error.message}); retrying",
                    )
                    // The shift doubles the wait per attempt: 2000 shl 0 is 2,000 ms and 2000 shl
                    // 1 is 4,000 ms.
                    delay(BASE_RETRY_DELAY_MS shl (attempt - 1))
                    attempt += 1
                }
            }
            nativeFinish(token)
        } catch (error: Throwable) {
            Log.w(TAG, "Import failed: ${error.message}")
            nativeAbort(token, messageFor(error))
        }
    }

    private suspend fun downloadAndStream(
        sourceUrl: String,
        token: Long,
        cacheDir: File,
        onProgress: Progress,
    ) = coroutineScope {
        // A malformed URL raises IllegalArgumentException carrying this message, which messageFor
        // passes through unchanged.
        val url = requireNotNull(sourceUrl.toHttpUrlOrNull()) {
            "Invalid URL: $sourceUrl"
        }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            // Disables OkHttp automatic transparent decoding and preserves
            // the HTTP Content-Length as the compressed download total.
            .header("Accept-Encoding", "gzip")
            .build()

        val call = client.newCall(request)
        // Unknown hosts and socket timeouts are rethrown as they are, so they are not retried. Any
        // other connection IOException becomes retryable. The specific catches must come before
        // the IOException one.
        val response = try {
            call.execute()
        } catch (e: UnknownHostException) {
            throw e
        } catch (e: SocketTimeoutException) {
            throw e
        } catch (e: IOException) {
            throw RetryableException(
                e.message ?: "connection failed",
            )
        }
        response.use { resp ->
            if (!resp.isSuccessful) {
                val detail = resp.body?.byteStream()?.let {
                    serverErrorDetail(it)
                }
                val message = if (detail != null) {
                    "HTTP ${resp.code}: $detail"
                } else {
                    "HTTP error: ${resp.code}"
                }
                // Server errors (5xx) are retried; client errors such as 404 fail the import at
                // once.
                throw if (resp.code >= 500) {
                    RetryableException(message)
                } else {
                    IOException(message)
                }
            }

            val body = resp.body
                ?: throw IOException("Empty response received")

            // Created in cacheDir for each attempt and deleted in the finally below, whether the
            // attempt succeeds or fails.
            val downloadFile = File.createTempFile(
                "epg_",
                ".download",
                cacheDir,
            )
            val spool = Spool(
                file = downloadFile,
                total = body.contentLength(),
                onProgress = onProgress,
            )
            try {
                // A child of this coroutineScope that writes 64 KiB chunks and publishes each one
                // through spool.wrote only after it is written to the file.
                val writer = launch {
                    try {
                        body.byteStream().use { source ->
                            downloadFile.outputStream().use { target ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    val read = source.read(buffer)
                                    if (read < 0) break
                                    target.write(buffer, 0, read)
                                    spool.wrote(read)
                                }
                            }
                        }
                        spool.finish()
                    } catch (error: Throwable) {
                        // Catching everything keeps the writer from cancelling the scope. Instead,
                        // the failure reaches the parser through the spool.
                        spool.fail(error)
                    }
                }

                try {
                    spool.reader().use { compressedInput ->
                        var input = BufferedInputStream(
                            compressedInput,
                            64 * 1024,
                        )
                        // Peeks at the first two bytes and rewinds. 0x1f 0x8b is the gzip
                        // signature, so gzip is detected from content, not from headers.
                        input.mark(2)
                        val first = input.read()
                        val second = input.read()
                        if (first == -1) {
                            throw IOException(
                                "Empty response received",
                            )
                        }
                        input.reset()
                        // Only the local variable is reassigned; the use block still closes the
                        // spool reader it was given.
                        if (first == 0x1f && second == 0x8b) {
                            input = BufferedInputStream(
                                GZIPInputStream(input, 64 * 1024),
                                64 * 1024,
                            )
                        }
                        // Runs after any gzip wrapping, so the HTML check looks at decompressed
                        // text.
                        rejectHtml(input)
                        parseAndStore(input, token)
                    }
                } catch (error: Throwable) {
                    // Cancelling the call makes the writer's source.read fail. The writer then
                    // calls spool.fail and ends, so the scope can finish and the error can
                    // propagate.
                    call.cancel()
                    throw error
                }

                // Waits for the writer to call finish after a successful parse, so the temp file
                // is deleted only after writing stops.
                writer.join()
            } finally {
                downloadFile.delete()
            }
        }
    }

    private suspend fun parseAndStore(
        input: InputStream,
        token: Long,
    ) = coroutineScope {
        // Parsing overlaps with storage; at most BATCHES_IN_FLIGHT
        // encoded batches wait for the storage child at once.
        val batches = Channel<Batch>(BATCHES_IN_FLIGHT)
        // If a native call reports an error, the IOException fails this child. That cancels the
        // parsing coroutine, including one suspended in batches.send.
        val storage = launch {
            // Stores batches one at a time, in the order they were sent.
            for (batch in batches) {
                yieldToUser()
                val response = when (batch) {
                    is Batch.Channels -> nativeChannels(
                        token,
                        batch.bytes,
                    )
                    is Batch.Programs -> nativePrograms(
                        token,
                        batch.bytes,
                    )
                }
                // Native calls report failure as a JSON object starting with an error key; any
                // other response is taken as success.
                if (response.startsWith("{\"error\"")) {
                    throw IOException(
                        JSONObject(response)
                            .optString("error", "Failed to store the guide")
                    )
                }
            }
        }

        // Relaxed mode lets the pull parser accept input that strict XML would reject.
        val parser = Xml.newPullParser()
        // Tolerate malformed XML.
        parser.setFeature(
            "http://xmlpull.org/v1/doc/features.html#relaxed",
            true,
        )
        parser.setInput(input, null)

        val text = StringBuilder()
        val channelText = StringBuilder()
        var channelCount = 0
        // Sized up front because a full batch of 5000 encoded programmes is large, which avoids
        // repeated growth.
        val programText = StringBuilder(1_500_000)
        var programCount = 0
        var sawRoot = false
        var channel: ChannelRecord? = null
        var program: ProgramRecord? = null
        // Holds the system attribute of the open episode-num element until its end tag pairs it
        // with the text.
        var episodeSystem: String? = null
        // Set while a rating element is open, so the text of its value child is kept as the
        // rating.
        var inRating = false

        // Sends only when channels are pending. send may suspend when two batches are already
        // queued.
        suspend fun flushChannels() {
            if (channelCount == 0) return
            batches.send(
                Batch.Channels(channelText.toString().toByteArray())
            )
            channelText.setLength(0)
            channelCount = 0
        }

        suspend fun flushPrograms() {
            // Pending channels are sent before the programs.
            flushChannels()
            if (programCount == 0) return
            batches.send(
                Batch.Programs(programText.toString().toByteArray())
            )
            programText.setLength(0)
            programCount = 0
        }

        var event = parser.eventType
        // One pass over pull events. Only start tags, text and end tags do work; other event kinds
        // just advance.
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    val name = parser.name
                    // Only the first start tag is checked. Any root other than tv fails before any
                    // record is built.
                    if (!sawRoot) {
                        if (name != "tv") {
                            throw IOException("Invalid XMLTV format: Missing XMLTV root element or DOCTYPE")
                        }
                        sawRoot = true
                    }
                    // Clearing at each start tag means an element's collected text is only what
                    // follows its last child, so nested text does not leak upward.
                    text.setLength(0)
                    when (name) {
                        "channel" -> {
                            // Without an id, channel stays null and the channel's children and end
                            // tag are ignored.
                            channel = parser.getAttributeValue(null, "id")
                                ?.let { ChannelRecord().also { c -> c.id = it } }
                        }

                        "programme" -> {
                            val channelId = parser.getAttributeValue(null, "channel")
                            val start = parser.getAttributeValue(null, "start")
                            val stop = parser.getAttributeValue(null, "stop")
                            // A programme needs a channel and at least one of start or stop.
                            // Otherwise program is null and all its child elements are dropped.
                            program = if (channelId != null && (start != null || stop != null)) {
                                ProgramRecord().also {
                                    it.channel = channelId
                                    it.start = start
                                    it.stop = stop
                                    it.catchupId =
                                        parser.getAttributeValue(
                                            null,
                                            "catchup-id",
                                        ) ?: ""
                                }
                            } else {
                                null
                            }
                        }

                        "icon" -> {
                            // An open channel takes the icon first; otherwise it goes to the open
                            // programme. If neither is open, the icon is discarded.
                            parser.getAttributeValue(null, "src")?.let {
                                (channel?.icons ?: program?.icons)?.add(it)
                            }
                        }

                        "episode-num" -> {
                            // Set even when no programme is open; the end tag clears it either
                            // way.
                            episodeSystem =
                                parser.getAttributeValue(null, "system")
                        }

                        "rating" -> inRating = true
                        "new" -> program?.new = true
                        "live" -> program?.live = true
                    }
                }

                XmlPullParser.TEXT -> {
                    text.append(parser.text)
                }

                XmlPullParser.END_TAG -> {
                    // Captures the text gathered since the last start or end tag before the buffer
                    // is reset below.
                    val value = text.toString()
                    when (parser.name) {
                        "display-name" -> channel?.displayName = value

                        "channel" -> {
                            // Encodes the finished channel into the pending buffer. It is sent
                            // later by flushChannels, either before the next programme batch or at
                            // the end.
                            channel?.let {
                                writeChannel(channelText, it)
                                channelCount++
                                channel = null
                            }
                        }

                        "programme" -> {
                            program?.let {
                                writeProgram(programText, it)
                                programCount++
                                program = null
                                // Every 250th programme, the parser may pause while the user is
                                // active, within the shared budget.
                                if (programCount %
                                    PROGRAMS_PER_YIELD_CHECK == 0
                                ) {
                                    yieldToUser()
                                }
                            }
                        }

                        "title" -> program?.title = value

                        "sub-title" -> program?.subTitle = value

                        "desc" -> program?.desc = value

                        "category" -> program?.category = value

                        // A rating's text may sit in a value child, whose end tag has already
                        // stored it; the whitespace left around it does not replace it.
                        "value" -> if (inRating) program?.rating = value

                        "rating" -> {
                            if (value.isNotBlank()) program?.rating = value
                            inRating = false
                        }

                        "url" -> channel?.urls?.add(value)

                        "episode-num" -> {
                            // An episode number without a system attribute is dropped, so
                            // episodeNums always holds complete pairs.
                            program?.let {
                                episodeSystem?.let { system ->
                                    it.episodeNums.add(system)
                                    it.episodeNums.add(value)
                                }
                            }
                            episodeSystem = null
                        }
                    }

                    // Checked for every end tag, independently of the when above. A credit role's
                    // text is added to its list when a programme is open.
                    creditRoles[parser.name]?.let { index ->
                        program?.credits?.get(index)?.add(value)
                    }

                    // Cleared here so text between sibling elements is not added to the next
                    // element's value.
                    text.setLength(0)
                    // Checked after each end tag, so a batch is sent as soon as 5000 programmes
                    // are pending.
                    if (programCount >= PROGRAMS_PER_BATCH) {
                        flushPrograms()
                    }
                }
            }
            event = parser.next()
        }

        // Catches input that has no start tag at all, so the loop never ran the root check.
        if (!sawRoot) throw IOException("Invalid XMLTV format: Missing XMLTV root element or DOCTYPE")

        // Sends the remaining channels and programmes after the document ends.
        flushPrograms()
        flushChannels()
        // Closing ends the storage loop once the queued batches are stored. join then waits for
        // the last native call, and rethrows its failure through the scope.
        batches.close()
        storage.join()
    }
}
