/*
 * Keeps a per-owner list of frame-rate requests from JavaScript and steers the activity window's
 * preferred display mode from the newest one. matchFrameRate and release edit that list on the UI
 * thread and then call apply or restore, and onHostResume applies the newest request again. apply
 * saves the window's earlier preference only once, so restore can put it back. Each decision, and
 * each display change reported by the listener, goes into a capped, timestamped event log.
 * getDiagnostics returns that log with device and display details as a JSON string.
 */
package com.renrovia.core

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.util.Log
import android.view.Display
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.util.LinkedHashMap
import kotlin.math.roundToInt

/**
 * Asks the TV to run the panel at a stream's frame rate.
 *
 * A supported display mode of the screen's CURRENT resolution whose refresh rate is a whole
 * multiple of the requested rate is set as this window's preferred display mode. When the current
 * request is released and no other remains, the window's original preference is restored.
 */
class DisplayModeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  LifecycleEventListener {

  init {
    // Re-apply the pending request when the app comes back to the foreground.
    reactContext.addLifecycleEventListener(this)
  }

  /** Owners currently holding a frame-rate request, insertion-ordered; the newest (last) is applied. */
  private val requests = LinkedHashMap<String, Double>()

  /** Where the TV's own preference sits, so we can hand it back. null = we never changed anything. */
  private var originalPreferredModeId: Int? = null

  /** Recent events (requests the panel refused, releases), shown by the diagnostics command. */
  private val events = ArrayDeque<String>()
  /**
   * Only used while holding the events lock in note.
   */
  private val clock = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)

  /** Records display mode changes for the diagnostics command. */
  private val displayListener = object : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) {}
    override fun onDisplayChanged(displayId: Int) {
      // Logs the current activity's display mode whichever displayId changed, and logs nothing
      // when there is no activity.
      currentDisplay()?.mode?.let { mode ->
        note("Display changed: ${mode.physicalWidth}x${mode.physicalHeight} @ ${mode.refreshRate}Hz")
      }
    }
    override fun onDisplayRemoved(displayId: Int) {}
  }

  override fun getName() = "DisplayModeModule"

  override fun initialize() {
    super.initialize()
    // Unregistered in invalidate, which also removes the lifecycle listener added at construction.
    reactApplicationContext.getSystemService(Context.DISPLAY_SERVICE)
      ?.let { it as? DisplayManager }
      ?.registerDisplayListener(displayListener, null)
  }

  override fun onHostResume() {
    // Ask again in case the first attempt was made before any Activity could receive it.
    requests.values.lastOrNull()?.let { fps ->
      UiThreadUtil.runOnUiThread {
        try {
          // Failures are recorded in the event log instead of being thrown on the UI thread.
          apply(fps)
        } catch (e: Exception) {
          note("onHostResume failed: $e")
        }
      }
    }
  }

  override fun onHostPause() {}
  override fun onHostDestroy() {}

  override fun invalidate() {
    (reactApplicationContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
      ?.unregisterDisplayListener(displayListener)
    reactApplicationContext.removeLifecycleEventListener(this)
    super.invalidate()
  }

  /** Record an event for the diagnostics command and mirror it to logcat. */
  private fun note(message: String) {
    Log.i(TAG, message)
    synchronized(events) {
      events.addLast("${clock.format(java.util.Date())}  $message")
      // At most MAX_EVENTS (60) entries are kept: adding a 61st drops the oldest.
      while (events.size > MAX_EVENTS) events.removeFirst()
    }
  }

  /**
   * Everything a screenshot-free bug report needs: the device, the mode the TV is on, every mode it
   * reports, the HDR capabilities, what we have asked for, and a rolling event log.
   */
  @ReactMethod
  fun getDiagnostics(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        promise.resolve(snapshot().toString())
      } catch (e: Exception) {
        // The promise still resolves, with a JSON string holding only an error field, so callers
        // never see a rejection.
        Log.w(TAG, "getDiagnostics: $e")
        promise.resolve(org.json.JSONObject().put("error", e.toString()).toString())
      }
    }
  }

  private fun snapshot(): org.json.JSONObject {
    val out = org.json.JSONObject()
    out.put("device", "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT})")
    // With no current activity there is no display, so the display fields are left out; device,
    // requests and events are always present.
    currentDisplay()?.let { display ->
      val current = display.mode
      out.put("current", modeJson(current))
      // Sorted by pixel count, then refresh rate, so 1920x1080 at 60 Hz comes before 3840x2160 at
      // 24 Hz.
      val modes = display.supportedModes
        .sortedWith(compareBy({ it.physicalWidth * it.physicalHeight }, { it.refreshRate }))
        .map(::modeJson)
      out.put("modes", org.json.JSONArray(modes))
      // From API 34 the HDR types come from the current mode; before that they come from the
      // display's capabilities, or an empty list if none are reported.
      val hdr =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) current.supportedHdrTypes
        else display.hdrCapabilities?.supportedHdrTypes ?: intArrayOf()
      out.put("hdrTypes", org.json.JSONArray(hdr.map(::hdrName)))
      out.put("isHdr", display.isHdr)
      out.put("wideColorGamut", display.isWideColorGamut)
      // 0 when there is no activity window.
      out.put("preferredModeId", reactApplicationContext.currentActivity?.window?.attributes?.preferredDisplayModeId ?: 0)
    }
    // The match-content preference only exists from API 31, so older devices omit the field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val setting =
        (reactApplicationContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
          ?.matchContentFrameRateUserPreference
      out.put(
        "matchContentPreference",
        when (setting) {
          DisplayManager.MATCH_CONTENT_FRAMERATE_NEVER -> "Never"
          DisplayManager.MATCH_CONTENT_FRAMERATE_SEAMLESSS_ONLY -> "Seamless only"
          DisplayManager.MATCH_CONTENT_FRAMERATE_ALWAYS -> "Always"
          else -> "Unknown"
        },
      )
    }
    // Listed in insertion order, so the last entry is the request being applied.
    out.put("requests", org.json.JSONArray(requests.map { (owner, fps) -> org.json.JSONObject().put("owner", owner).put("fps", fps) }))
    synchronized(events) { out.put("events", org.json.JSONArray(events.toList())) }
    return out
  }

  private fun modeJson(mode: Display.Mode): org.json.JSONObject =
    org.json.JSONObject()
      .put("id", mode.modeId)
      .put("width", mode.physicalWidth)
      .put("height", mode.physicalHeight)
      .put("refreshRate", mode.refreshRate)

  private fun hdrName(type: Int): String = when (type) {
    1 -> "Dolby Vision"
    2 -> "HDR10"
    3 -> "HLG"
    4 -> "HDR10+"
    else -> "Type $type"
  }

  @Suppress("DEPRECATION")
  private fun currentDisplay(): android.view.Display? {
    val activity = reactApplicationContext.currentActivity ?: return null
    val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) activity.display else null
    return display ?: activity.windowManager.defaultDisplay
  }

  private fun restore() {
    // There is nothing to restore unless apply changed the preference; without a window the saved
    // id is kept for a later call.
    val saved = originalPreferredModeId ?: return
    val window = reactApplicationContext.currentActivity?.window ?: return
    val attrs = window.attributes
    attrs.preferredDisplayModeId = saved
    window.attributes = attrs
    // Clearing the saved id lets the next apply capture the preference afresh.
    originalPreferredModeId = null
    note("Restored: asked the TV to return to its own refresh rate")
  }

  /**
   * Asks for the supported mode this frame rate should be shown at, if the TV offers one. Returns
   * whether such a mode is now requested.
   */
  private fun apply(fps: Double): Boolean {
    // Both bounds are inclusive; 5.0 or 144.0 return false before any display lookup.
    if (fps < 10.0 || fps > 120.0) {
      note("Ignored frame rate $fps (outside 10-120)")
      return false
    }
    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      // The request stays in requests, so onHostResume applies it later.
      note("$fps fps: no activity yet, will retry on resume")
      return false
    }
    val display = currentDisplay() ?: return false
    val current = display.mode
    val window = activity.window
    val attrs = window.attributes
    // Only modes of the current resolution are candidates. At 3840x2160 with 24, 50 and 60 Hz
    // modes, a 25 fps request fits only 50 Hz (n = 2), so 50 Hz becomes the target.
    val sameSize =
      display.supportedModes
        .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
    // Pick the highest refresh rate that is a whole multiple of the content rate.
    val target =
      sameSize
        .filter { matches(it.refreshRate, fps) }
        .maxByOrNull { it.refreshRate }
        ?: run {
          note(
            "$fps fps: no ${current.physicalWidth}x${current.physicalHeight} mode fits " +
              "(TV offers ${sameSize.map { it.refreshRate }.joinToString()}Hz)",
          )
          return false
        }
    // Nothing to do if we are already on that mode.
    if (attrs.preferredDisplayModeId == target.modeId && current.modeId == target.modeId) {
      note("$fps fps: already on ${target.refreshRate}Hz, nothing to do")
      // Counts as success, and no original preference is saved because nothing was changed.
      return true
    }
    // Saved only on the first change, so after a chain of requests restore still returns the
    // preference from before the first one.
    if (originalPreferredModeId == null) originalPreferredModeId = attrs.preferredDisplayModeId
    attrs.preferredDisplayModeId = target.modeId
    // Assigning the attributes back is what makes the window take up the new preference.
    window.attributes = attrs
    note("$fps fps: asked for ${target.refreshRate}Hz (mode ${target.modeId}, was ${current.refreshRate}Hz)")
    return true
  }

  // True when refresh is a whole multiple of fps, within 0.02 Hz per multiple.
  private fun matches(refresh: Float, fps: Double): Boolean {
    // n is the nearest multiple. 119.88 Hz at 23.976 fps gives n = 5 and a gap near 0, under 0.1,
    // so it matches. 60 Hz gives 2.5025, n = 3, and a gap near 11.9, so it does not. Rates below
    // half the fps give n = 0 and never match.
    val n = (refresh.toDouble() / fps).roundToInt()
    return n >= 1 && kotlin.math.abs(refresh - fps * n) < n * 0.02
  }

  /**
   * The ask, keyed by who is asking. The newest request wins; only when the last one is released
   * does the TV return to its own preferred mode.
   */
  @ReactMethod
  fun matchFrameRate(owner: String, fps: Double, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        // Removing first moves a repeat owner to the end of the insertion order, since a plain put
        // keeps its old position. For example, {a: 24, b: 50} followed by a asking for 25 gives
        // {b: 50, a: 25}, and 25 is applied.
        requests.remove(owner)
        requests[owner] = fps
        // false means no fitting mode was set, but the request is still kept for onHostResume.
        promise.resolve(apply(fps))
      } catch (e: Exception) {
        note("matchFrameRate($owner, $fps) failed: $e")
        promise.resolve(false)
      }
    }
  }

  @ReactMethod
  fun release(owner: String) {
    UiThreadUtil.runOnUiThread {
      // Unknown owners are ignored, so a second release of the same owner has no effect.
      if (!requests.containsKey(owner)) return@runOnUiThread
      // Only the current (newest) request steers the TV; releasing an older one just leaves the queue.
      val wasCurrent = requests.keys.last() == owner
      requests.remove(owner)
      if (!wasCurrent) return@runOnUiThread
      try {
        // apply always yields a non-null result, so restore runs only when no request remains;
        // otherwise the next-newest request is applied.
        requests.values.lastOrNull()?.let { apply(it) } ?: restore()
      } catch (e: Exception) {
        note("release($owner) failed: $e")
      }
    }
  }

  private companion object {
    const val TAG = "KDTVDisplayMode"
    const val MAX_EVENTS = 60
  }
}
