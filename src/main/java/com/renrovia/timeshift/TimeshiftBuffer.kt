/*
 * Records a stream into fixed-size chunk files and serves it back to blocking readers, keeping
 * only a bounded window on disk. write splits each append at chunk boundaries and advances
 * writePosition. Then, under the lock, it adds the index entries, deletes whole chunks from the
 * front and wakes readers. ChunkReader waits on the same lock and condition for writePosition to
 * pass its position, and jumps to earliestPosition when trimming has overtaken it. It reads
 * outside the lock from one open chunk at a time, while entryForTime and timeBounds answer seeks
 * from the entry index.
 */
package com.renrovia.timeshift

import android.util.Log
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A thread-safe view of the recording's TS byte stream and its [entries] index, bounded to
 * a sliding window of [windowBytes].
 *
 * On disk a buffer is a directory of fixed-size chunk files named `chunk-%06d.bin` that
 * starts at chunk 0 and is trimmed only from the front. [chunkSize] is shared by writer
 * and reader.
 */
class TimeshiftBuffer(
    private val directory: File,
    private val windowBytes: Long,
) : Closeable {
    /**
     * Position is a byte offset in the whole recording, not within a chunk, so it can be compared
     * directly with writePosition and with baseChunk * chunkSize.
     */
    data class Entry(val position: Long, val time: Double, val isKeyframe: Boolean)

    private val lock = ReentrantLock()
    /**
     * Signalled after each completed write and on close; waiting readers also wake every second on
     * their own, so a missed signal delays them by at most that.
     */
    private val dataAvailable = lock.newCondition()
    /**
     * Appended in write order and trimmed only from the front; trimWindow relies on this when it
     * stops at the first entry inside the surviving chunks.
     */
    private val entries = ArrayDeque<Entry>()
    /**
     * First chunk still on disk, so baseChunk * chunkSize is the lowest byte a reader may ask for.
     */
    private var baseChunk = 0L
    /**
     * Chunk the open stream writes to; the baseChunk < writeChunk guard in trimWindow keeps it
     * from being deleted.
     */
    private var writeChunk = 0L
    private var currentStream: FileOutputStream? = null
    private var latestTime = 0.0

    /**
     * Total bytes written since creation and the end a reader may read up to; changed only under
     * the lock and volatile so readers outside it see the latest value.
     */
    @Volatile
    var writePosition = 0L
        private set

    /** Once closed, writes are ignored and readers end. */
    @Volatile
    var isClosed = false
        private set

    init {
        directory.mkdirs()
        // Opening chunk 0 here means the first write only switches files when it crosses a chunk
        // boundary.
        openChunk(0)
    }

    private fun chunkFile(chunk: Long): File = File(directory, "chunk-%06d.bin".format(chunk))

    private fun openChunk(chunk: Long) {
        currentStream?.close()
        currentStream = FileOutputStream(chunkFile(chunk))
        writeChunk = chunk
    }

    /** The oldest position still available on disk: the start of the oldest indexed GOP. */
    private fun earliestPosition(): Long {
        entries.firstOrNull { it.isKeyframe }?.let { return it.position }
        entries.firstOrNull()?.let { return it.position }
        // No index: fall back to the first whole packet at or after the first chunk
        // still on disk.
        val base = baseChunk * chunkSize
        val packet = 188L
        // Rounds up to a multiple of 188, e.g. baseChunk 1 gives base 8388608 and returns 8388748,
        // the first multiple at or after it.
        return (base + packet - 1) / packet * packet
    }

    /** A blocking reader starting at [position] that follows the stream while it records. */
    fun openReader(position: Long): ChunkReader = ChunkReader(position)

    /** Drops the index and restarts the time bounds at [time]; the bytes on disk stay. */
    fun reset(time: Double) {
        lock.withLock {
            entries.clear()
            latestTime = time
        }
    }

    // -- Writing --------------------------------------------------------------------------

    /** Appends [data] and the entries describing it, then trims the window. */
    fun write(
        data: ByteArray,
        offset: Int,
        length: Int,
        newEntries: List<Entry>,
        time: Double,
    ) {
        if (isClosed) return
        var written = 0
        // Order: bytes land on disk before the entries that point at them.
        try {
            while (written < length) {
                val chunk = writePosition / chunkSize
                if (chunk != writeChunk) openChunk(chunk)
                // Bytes left in the current chunk, e.g. writePosition 100 bytes short of 8 MiB
                // gives room 100; the next pass then opens chunk 1.
                val room = (chunkSize - writePosition % chunkSize).toInt()
                val toWrite = minOf(room, length - written)
                currentStream?.write(data, offset + written, toWrite)
                written += toWrite
                // Advanced per slice, after the bytes are handed to the stream, so a reader never
                // sees an end past data already written.
                lock.withLock { writePosition += toWrite }
            }
        } catch (exception: IOException) {
            Log.e(TAG, "write failed, stopping the recording (${exception.message})")
            // close wakes readers with end of stream and deletes the directory, so a failed write
            // ends every reader as well as the recording.
            close()
            return
        }
        lock.withLock {
            entries.addAll(newEntries)
            if (time > latestTime) latestTime = time
            trimWindow()
            dataAvailable.signalAll()
        }
    }

    private fun trimWindow() {
        // With an 8 MiB chunk, a 20 MiB window and writePosition 30 MiB, chunks 0 and 1 are
        // deleted, and the loop stops at baseChunk 2 because only 14 MiB are then held.
        while (writePosition - baseChunk * chunkSize > windowBytes && baseChunk < writeChunk) {
            chunkFile(baseChunk).delete()
            baseChunk += 1
            val floor = baseChunk * chunkSize
            // Entries pointing into a deleted chunk go with it, so earliestPosition and
            // entryForTime only return positions still on disk.
            while (entries.isNotEmpty() && entries.first().position < floor) entries.removeFirst()
        }
    }

    // -- Reading --------------------------------------------------------------------------

    override fun close() {
        lock.withLock {
            // Repeated calls return here, so the stream is closed and the directory deleted only
            // once.
            if (isClosed) return
            isClosed = true
            dataAvailable.signalAll()
        }
        try {
            currentStream?.close()
        } catch (_: IOException) {
        }
        currentStream = null
        directory.deleteRecursively()
    }

    /** The oldest and newest recorded program time. */
    val timeBounds: Pair<Double, Double>
        get() = lock.withLock { (entries.firstOrNull()?.time ?: latestTime) to latestTime }

    /**
     * Index entry that should start playback at [time]: the last GOP at or before it. If no
     * GOP starts at or before it, the last entry at or before it; if none is that old, the
     * oldest GOP still on disk.
     */
    fun entryForTime(time: Double): Entry? = lock.withLock {
        if (entries.isEmpty()) return@withLock null
        val hasGops = entries.any { it.isKeyframe }
        var result: Entry? = null
        var fallback: Entry? = null
        // For entries key t=0, t=1, key t=2, t=3, a time of 2.5 yields t=2 and 1.5 yields t=0. For
        // non-key t=5, key t=6, a time of 5.5 falls back to t=5, and -1 yields the first keyframe.
        for (indexEntry in entries) {
            if (indexEntry.time > time) break
            if (hasGops && !indexEntry.isKeyframe) {
                fallback = indexEntry
                continue
            }
            result = indexEntry
        }
        result ?: fallback ?: entries.firstOrNull { !hasGops || it.isKeyframe } ?: entries.first()
    }

    /**
     * A blocking reader over the stream, starting at a byte position and following the
     * recording while it goes on. It keeps only one chunk open at a time, so chunks the
     * writer trims behind it can go. If the trimmer passes the reader, it resumes at the
     * oldest surviving GOP.
     */
    inner class ChunkReader(private var position: Long) : Closeable {
        private var file: RandomAccessFile? = null
        private var currentChunk = -1L

        override fun close() {
            try {
                file?.close()
            } catch (_: IOException) {
            }
            file = null
        }

        /** Blocks until bytes are available or playback should end; returns the count. */
        fun read(buffer: ByteArray): Int {
            while (true) {
                val available: Long
                lock.withLock {
                    // Waits for new bytes with a one-second timeout and leaves as soon as close
                    // sets isClosed.
                    while (!isClosed && position >= writePosition) {
                        dataAvailable.await(1, TimeUnit.SECONDS)
                    }
                    if (isClosed) return -1
                    // Trimming deleted the chunk under the reader, so it skips ahead rather than
                    // reading a missing file.
                    if (position < baseChunk * chunkSize) {
                        position = earliestPosition()
                        Log.w(TAG, "reader fell out of the window; resuming at the oldest point")
                    }
                    // Snapshot of the end taken under the lock, so the read below never passes
                    // bytes that had been written when it was taken.
                    available = writePosition
                }
                val chunk = position / chunkSize
                try {
                    if (chunk != currentChunk) {
                        file?.close()
                        file = RandomAccessFile(chunkFile(chunk), "r")
                        currentChunk = chunk
                    }
                    val within = position % chunkSize
                    // Bounded by the buffer, the written end and the chunk end. At position 8 MiB
                    // − 1000 with 1 MiB more written and a 64 KiB buffer, it reads 1000 bytes and
                    // the next call opens chunk 1.
                    val count = minOf(
                        buffer.size.toLong(),
                        minOf(available - position, chunkSize - within),
                    ).toInt()
                    val source = file ?: return -1
                    source.seek(within)
                    val read = source.read(buffer, 0, count)
                    if (read > 0) {
                        position += read.toLong()
                        return read
                    }
                } catch (_: IOException) {
                    // A failed open or read, such as a chunk deleted after the window check, drops
                    // the file so the next pass rechecks the window and reopens.
                    file?.close()
                    file = null
                    currentChunk = -1
                    if (isClosed) return -1
                }
            }
        }
    }

    /**
     * Every chunk file but the newest holds exactly 8 MiB, so position / chunkSize and position %
     * chunkSize locate any byte.
     */
    companion object {
        /** Fixed chunk size shared by writer and reader. */
        private const val chunkSize = 8L * 1024 * 1024
    }
}
