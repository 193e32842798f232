/*
 * feed is the only entry point. Each call appends bytes to a growable staging buffer, finds or
 * keeps packet alignment, walks 188-byte packets, and flushes each contiguous run to the ring in
 * one write. That write carries the index entries that parsePacket and addFrame gathered for the
 * run. Unconsumed tail bytes stay staged for the next call. PTS values become a seconds axis that
 * continues across discontinuities by restarting the ring's history.
 */
package com.renrovia.timeshift

import android.util.Log

/**
 * Finds MPEG-TS packet boundaries in a bytestream and writes the
 * packets into a TimeshiftBuffer.
 *
 * Boundaries come from the 0x47 sync byte repeating at 188-byte
 * intervals, but an arbitrary tune-in point never starts on a
 * boundary — garbage precedes the first valid packet. So until
 * alignment is confirmed (sync bytes at +188 and +376), nothing is
 * written to the buffer.
 *
 * Once aligned, packets append to the buffer ring with no
 * transformation, together with a sparse seek index built from the
 * video PES timestamps (keyframes where flagged). The TS packets are
 * never modified.
 */
internal class TsFrameIndexer(
  private val ring: TimeshiftBuffer,
  private val onSynced: () -> Unit,
) {

  /** Thrown when no packet alignment shows up in the first half megabyte. */
  class NotMpegTsException : Exception("Not an MPEG-TS stream")

  /**
   * Staging buffer, 256 KiB at first and grown by ensureCapacity; bufferedBytes is its valid
   * prefix.
   */
  private var buffer = ByteArray(1 shl 18)
  private var bufferedBytes = 0
  private var aligned = false
  private var notified = false
  /** Bytes fed while no alignment was found; the half-megabyte limit in feed counts these. */
  private var unalignedBytes = 0L
  /**
   * Pid of the first video PES seen; video from other pids is ignored after that.
   */
  private var videoPid = -1

  /**
   * timeOffset and anchorPts anchor the axis: t = timeOffset + (pts − anchorPts) / 90000 seconds.
   */
  private var timeOffset = 0.0
  private var anchorPts = -1L
  private var keyframeSeen = false
  private var latestTime = Double.NaN
  private var lastIndexedTime = Double.NEGATIVE_INFINITY
  private var pendingFrames = ArrayList<TimeshiftBuffer.Entry>()

  /** Feed received bytes in; packets are indexed and appended */
  @Throws(NotMpegTsException::class)
  fun feed(data: ByteArray, length: Int) {
    ensureCapacity(bufferedBytes + length)
    System.arraycopy(data, 0, buffer, bufferedBytes, length)
    bufferedBytes += length

    var runStart: Int
    var cursor: Int
    if (!aligned) {
      cursor = findSyncByte(0)
      if (cursor < 0) {
        // Not aligned yet. A real transport stream shows sync bytes
        // within the first few packets; silence past ~half a MB means
        // we're tuned to something that isn't MPEG-TS.
        unalignedBytes += length
        if (!notified && unalignedBytes > 524288) throw NotMpegTsException()
        // Keeps the last 376 bytes so that a sync pattern split across feeds can still be
        // confirmed on the next call.
        discardConsumed(maxOf(0, bufferedBytes - 376))
        return
      }
      aligned = true
      if (!notified) {
        notified = true
        // Fires once per indexer; reset clears aligned but not notified.
        onSynced()
      }
      runStart = cursor
    } else {
      // Leftovers start on a packet boundary here, because the previous feed discarded up to a
      // packet start.
      cursor = 0
      runStart = 0
    }

    // A run of consecutive valid packets is flushed to the buffer as
    // ONE contiguous write; a misaligned gap flushes the run first.
    while (cursor + 188 <= bufferedBytes) {
      if (buffer[cursor] != 0x47.toByte()) {
        flushPendingFrames(runStart, cursor)
        runStart = findSyncByte(cursor)
        if (runStart < 0) {
          // Sync lost (corrupt region) — realign on the next feed.
          aligned = false
          // Keeps at least the last 376 bytes so the next search can span feeds.
          discardConsumed(maxOf(cursor, bufferedBytes - 376))
          return
        }
        cursor = runStart
        continue
      }
      // The ring position is predicted as writePosition plus the packet's offset within the
      // unflushed run. This holds because the run is written there as one chunk; for example, the
      // third packet of a run lands at writePosition + 376.
      parsePacket(at = cursor, bufferPos = ring.writePosition + (cursor - runStart))
      cursor += 188
    }
    // A trailing partial packet of under 188 bytes stays staged for the next feed.
    flushPendingFrames(runStart, cursor)
    discardConsumed(cursor)
  }

  /**
   * Staged bytes are discarded and alignment starts over; timestamp state, videoPid and notified
   * remain.
   */
  fun reset() {
    bufferedBytes = 0
    aligned = false
  }

  private fun ensureCapacity(needed: Int) {
    if (needed <= buffer.size) return
    // For example, needing 300,000 bytes with 262,144 allocated grows the buffer to 524,288.
    buffer = buffer.copyOf(maxOf(needed, buffer.size * 2))
  }

  /**
   * Finds the next 0x47 sync byte confirmed at +188 and +376,
   * or -1 if none is visible yet.
   */
  private fun findSyncByte(from: Int): Int {
    var i = from
    while (i + 376 < bufferedBytes) {
      if (buffer[i] == 0x47.toByte() &&
        buffer[i + 188] == 0x47.toByte() &&
        buffer[i + 376] == 0x47.toByte()) return i
      i += 1
    }
    return -1
  }

  /**
   * Writes buffer[from until to] to the ring as ONE contiguous chunk,
   * together with the index entries gathered for it.
   */
  private fun flushPendingFrames(from: Int, to: Int) {
    if (to <= from) return
    val frames = if (pendingFrames.isEmpty()) emptyList<TimeshiftBuffer.Entry>()
      else ArrayList(pendingFrames)
    // Before any timestamp, latestTime is NaN, so 0.0 is passed as the chunk's time.
    ring.write(
      buffer, from, to - from,
      frames,
      latestTime.takeUnless { it.isNaN() } ?: 0.0,
    )
    pendingFrames.clear()
  }

  /**
   * Reads one packet at [at]; its bytes will land in the ring at
   * [bufferPos]. Extracts the video PES timestamp for the seek index.
   */
  private fun parsePacket(at: Int, bufferPos: Long) {
    val b1 = buffer[at + 1].toInt() and 0xff
    val b2 = buffer[at + 2].toInt() and 0xff
    val b3 = buffer[at + 3].toInt() and 0xff
    val unitStart = b1 and 0x40 != 0
    val pid = ((b1 and 0x1f) shl 8) or b2

    var ptr = at + 4
    // The adaptation field's random-access flag marks a keyframe.
    var adaptationKeyframe = false
    // Adaptation field control: bit 0x2 means an adaptation field follows, and bit 0x1 means a
    // payload.
    if (b3 shr 4 and 0x2 != 0) {
      val adaptationLength = buffer[ptr].toInt() and 0xff
      // at + 5 is the adaptation flags byte, and 0x40 is the random access indicator.
      if (adaptationLength > 0) adaptationKeyframe = buffer[at + 5].toInt() and 0x40 != 0
      ptr += 1 + adaptationLength
    }
    if (!unitStart || b3 shr 4 and 0x1 == 0) return // no new PES header here
    // The 14 bytes from the start code to the PTS's last byte must fit inside this packet.
    if (ptr + 14 > at + 188) return
    // PES start code 00 00 01
    if (buffer[ptr] != 0.toByte() || buffer[ptr + 1] != 0.toByte() ||
      buffer[ptr + 2] != 0x01.toByte()) return
    val streamId = buffer[ptr + 3].toInt() and 0xff
    if (streamId !in 0xe0..0xef) return // audio/private streams don't index

    if (videoPid == -1) videoPid = pid
    else if (pid != videoPid) return

    val ptsFlag = (buffer[ptr + 7].toInt() and 0x80) != 0
    if (!ptsFlag) return
    // Assembles the 33-bit PTS from five bytes with the marker bits masked off.
    val pts = (
      (((buffer[ptr + 9].toLong() and 0x0e) shr 1) shl 30) or
      ((buffer[ptr + 10].toLong() and 0xff) shl 22) or
      (((buffer[ptr + 11].toLong() and 0xfe) shr 1) shl 15) or
      ((buffer[ptr + 12].toLong() and 0xff) shl 7) or
      ((buffer[ptr + 13].toLong() and 0xfe) shr 1)
    )

    addFrame(pts, adaptationKeyframe, position = bufferPos)
  }

  private fun addFrame(pts: Long, keyframe: Boolean, position: Long) {
    if (anchorPts < 0) anchorPts = pts
    // PTS counts 90 kHz ticks, so 45,000 ticks add 0.5 s.
    var t = timeOffset + (pts - anchorPts) / 90000.0

    // A jump of more than 1s back or 10s forward is a timestamp
    // discontinuity: continue the axis just after the latest time and
    // start the seek history again.
    val tail = latestTime
    // Example: with latest 100.0, a t of 98.5 is a jump back, so t becomes 100.04 and later frames
    // count from this pts.
    if (!tail.isNaN() && (t < tail - 1.0 || t > tail + 10.0)) {
      t = tail + 0.04
      timeOffset = t
      anchorPts = pts
      lastIndexedTime = Double.NEGATIVE_INFINITY
      // Drop entries not yet written and let the ring start its
      // history again.
      pendingFrames.clear()
      ring.reset(tail)
      Log.i(TAG, "the stream's timestamps moved; seek history "
        + "starts again from here")
    }
    if (latestTime.isNaN() || t > latestTime) latestTime = t

    // Until a keyframe flag has been seen, index any frame at most once
    // a second; after that, only keyframes, at most every 0.5s.
    if (keyframe) keyframeSeen = true
    val minInterval = if (keyframeSeen) 0.5 else 1.0
    if (keyframe || !keyframeSeen) {
      // lastIndexedTime tracks the last indexed frame. For example, once keyframes are flagged,
      // keyframes at 10.0 and 10.3 keep only the first, and non-keyframes are never indexed.
      if (t - lastIndexedTime >= minInterval) {
        pendingFrames.add(TimeshiftBuffer.Entry(position = position, time = t, isKeyframe = keyframe))
        lastIndexedTime = t
      }
    }
  }

  private fun discardConsumed(consumed: Int) {
    val leftover = bufferedBytes - consumed
    if (leftover > 0 && consumed > 0) {
      System.arraycopy(buffer, consumed, buffer, 0, leftover)
    }
    bufferedBytes = maxOf(0, leftover)
  }
}
