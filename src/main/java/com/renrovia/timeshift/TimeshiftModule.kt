/*
 * Manages live recording sessions for JS. start, seek, stop and teardown all run on one daemon
 * control thread, so sessions are created and stopped in call order. start sizes a disk ring from
 * the device tier, the free space and the requested minutes. It then builds a StreamRecorder in
 * its own cache directory, registers it with TimeshiftServer and waits until it is ready before
 * handing JS a localhost URL. seek and window read the recorder's buffer to map seconds to ring
 * positions, and stopping removes, stops and unregisters the recorder.
 */
package com.renrovia.timeshift

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** The tag of the timeshift package's log lines. */
internal const val TAG = "Timeshift"

/**
 * Live stream recording: a live MPEG-TS stream is written to a disk
 * ring in the cache directory (StreamRecorder) and served over
 * localhost (TimeshiftServer), so playback can rewind within the
 * recorded window and return to the live edge.
 */
class TimeshiftModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "TimeshiftModule"

  // Per-device capacity tier, detected once and shared with JS.
  private val tier: Tier by lazy { detectTier(this.reactApplicationContext) }
  private val root: File by lazy {
    File(this.reactApplicationContext.cacheDir, "timeshift")
  }

  /**
   * One thread serializes all session control, and as a daemon it never keeps the process alive.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "KDTVTimeshiftControl").apply { isDaemon = true }
  }

  private val sessions = ConcurrentHashMap<String, StreamRecorder>()
  private val seekNonce = AtomicLong()

  init {
    // This is queued first, so the sweep finishes before any start creates a new session
    // directory.
    executor.execute {
      // Reclaim earlier runs' leftovers in the background: rename the
      // ring aside and delete it, then delete any older trash.
      if (root.exists()) {
        // Renaming frees the ring's path at once; if the rename fails, the ring is deleted where
        // it is.
        val trash = File(root.parentFile, "timeshift-trash-${System.nanoTime()}")
        (if (root.renameTo(trash)) trash else root).deleteRecursively()
      }
      // Removes any trash directory still present, such as one whose delete didn't finish.
      root.parentFile?.listFiles { f -> f.name.startsWith("timeshift-trash-") }
        ?.forEach { it.deleteRecursively() }
    }
  }

  override fun getConstants(): Map<String, Any> = mapOf(
    "tier" to tier.label,
    "maxMinutes" to tier.maxMinutes,
  )

  override fun invalidate() {
    // It is queued, not run inline, so teardown happens after any start already in the queue.
    executor.execute { stopAllLocked() }
    super.invalidate()
  }

  @ReactMethod
  fun start(url: String, headers: ReadableMap?, retentionMinutes: Int, promise: Promise) {
    executor.execute {
      // One recorder per device: a leftover session is stale once a
      // new start arrives.
      stopAllLocked()

      // Clamped to 1..maxMinutes; for example, 60 on the standard tier becomes 30.
      val minutes = retentionMinutes.coerceIn(1, tier.maxMinutes)
      // Ask for the rewind window at the assumed bitrate, capped by the
      // tier's budget and by half the free space.
      val requestedBytes = minutes * (60 * ASSUMED_BITS_PER_SECOND) / 8
      val freeBytes = root.parentFile?.usableSpace?.div(2) ?: 0L
      // Example: 30 minutes requests 30 × 60 × 12,000,000 / 8 = 2,700,000,000 bytes, so on the
      // standard tier the 1024 MB budget wins unless half the free space is smaller. A missing
      // parent directory counts as no free space.
      val ringBytes = minOf(requestedBytes, tier.budgetBytes, freeBytes)

      if (ringBytes < MIN_BYTES) {
        Log.w(TAG, "not enough free space to record " +
          "(${freeBytes / MB}MB spare)")
        promise.reject("NO_SPACE", "Not enough free space to record")
        return@execute
      }

      val sessionId = UUID.randomUUID().toString()
      val headerMap = HashMap<String, String>()
      // Header values that aren't strings are dropped.
      headers?.toHashMap()?.forEach { (k, v) -> if (v is String) headerMap[k] = v }

      val recorder = try {
        StreamRecorder(sessionId, url, headerMap, File(root, sessionId), ringBytes)
      } catch (e: Exception) {
        promise.reject("UNAVAILABLE", e.message)
        return@execute
      }
      TimeshiftServer.register(recorder)

      // Recording is best-effort: bow out quietly if the stream turns
      // out to be one we can't capture.
      recorder.start()
      // Blocks the control thread for up to 12 s. A non-null result is the failure text, and the
      // registration is undone.
      val failure = recorder.awaitStart(START_TIMEOUT_MS)
      if (failure != null) {
        Log.i(TAG, "not recording this channel: $failure")
        recorder.stop()
        TimeshiftServer.unregister(sessionId)
        promise.reject("UNAVAILABLE", failure)
        return@execute
      }

      // The recorder is added only after it proved ready, so seek and window never see one that
      // failed to start.
      sessions[sessionId] = recorder

      val port: Int
      try {
        port = TimeshiftServer.start()
      } catch (e: Exception) {
        // stopLocked also unregisters the recorder, so nothing from this session remains.
        stopLocked(sessionId)
        promise.reject("UNAVAILABLE", e.message)
        return@execute
      }

      Log.i(TAG, "recording up to $minutes min " +
        "(${ringBytes / MB}MB, tier ${tier.label})")

      // Position 0 is the start of the recording.
      promise.resolve(Arguments.createMap().apply {
        putString("sessionId", sessionId)
        putString("url", "http://127.0.0.1:$port/ts/$sessionId/0")
        putDouble("startTime", 0.0)
      })
    }
  }

  /**
   * Where a seek should land: a localhost URL that plays from the
   * recorded entry for [time] (seconds), and that entry's time. The
   * `n=` query makes every call a new URL.
   */
  @ReactMethod
  fun seek(sessionId: String, time: Double, promise: Promise) {
    executor.execute {
      val buffer = sessions[sessionId]?.buffer
      val entry = buffer?.entryForTime(time)
      // A missing session, no entry for the time, or a closed buffer all reject with NO_SESSION.
      if (buffer == null || entry == null || buffer.isClosed) {
        promise.reject("NO_SESSION", "Nothing recorded to seek in")
        return@execute
      }
      val port = TimeshiftServer.start()
      promise.resolve(Arguments.createMap().apply {
        // The path carries the entry's ring position. startTime is the entry's time, which need
        // not equal the requested time.
        putString("url",
          "http://127.0.0.1:$port/ts/$sessionId/${entry.position}" +
            "?n=${seekNonce.incrementAndGet()}")
        putDouble("startTime", entry.time)
      })
    }
  }

  /**
   * Where the session's buffer starts and ends, in seconds, or null
   * without a live session.
   */
  @ReactMethod
  fun window(sessionId: String, promise: Promise) {
    // Unlike the other calls, this one runs on the calling thread and reads the concurrent map
    // directly.
    val recorder = sessions[sessionId]
    if (recorder == null || recorder.buffer.isClosed) {
      promise.resolve(null)
      return
    }
    val (start, edge) = recorder.buffer.timeBounds
    promise.resolve(Arguments.createMap().apply {
      putDouble("windowStart", start)
      putDouble("liveEdge", edge)
    })
  }

  @ReactMethod
  fun stop(sessionId: String) {
    executor.execute { stopLocked(sessionId) }
  }

  // MARK: Private

  private fun stopAllLocked() {
    // Keys are copied first because stopLocked removes entries from the map.
    sessions.keys.toList().forEach { stopLocked(it) }
  }

  private fun stopLocked(sessionId: String) {
    // An unknown id stops nothing but is still unregistered from the server.
    val recorder = sessions.remove(sessionId)
    recorder?.stop()
    TimeshiftServer.unregister(sessionId)
    // No directory sweep here; the sweep at startup reclaims leftovers.
  }

  /**
   * maxMinutes clamps the requested minutes; budgetBytes caps the ring alongside half the free
   * space.
   */
  private enum class Tier(val label: String, val maxMinutes: Int, val budgetBytes: Long) {
    LOW("low", 10, 384L * MB),
    STANDARD("standard", 30, 1024L * MB),
    HIGH("high", 40, 2048L * MB),
  }

  private companion object {
    // Assumed sustained bitrate (12 Mbit/s) for deriving a session's
    // ring byte cap from its minutes.
    const val ASSUMED_BITS_PER_SECOND = 12_000_000L
    const val MB = 1024L * 1024L
    const val MIN_BYTES = 64L * MB
    const val START_TIMEOUT_MS = 12_000L

    fun detectTier(context: Context): Tier {
      val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      if (activityManager.isLowRamDevice) return Tier.LOW
      // NVIDIA devices always get the high tier.
      if (Build.MANUFACTURER.contains("NVIDIA", ignoreCase = true)) return Tier.HIGH

      val memoryInfo = ActivityManager.MemoryInfo()
      activityManager.getMemoryInfo(memoryInfo)
      // Converts bytes to GiB. For example, 4 GiB puts a TV in HIGH (at least 2.5) but a non-TV
      // device in STANDARD (under 5.5).
      val totalGb = memoryInfo.totalMem / 1_073_741_824.0

      val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
      val isTv = uiMode.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
      return if (isTv) {
        if (totalGb >= 2.5) Tier.HIGH else Tier.LOW
      } else {
        if (totalGb >= 5.5) Tier.HIGH else Tier.STANDARD
      }
    }
  }
}
