package com.renrovia.core

import android.view.Display
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDisplayManager
import testing.AppUnderTest

@RunWith(RobolectricTestRunner::class)
class DisplayModeTest {
  // As on a device, the activity gets a display context (Robolectric's default activity context has no display).
  private val app = System.setProperty("robolectric.createActivityContexts", "true").let {
    try { AppUnderTest() } finally { System.clearProperty("robolectric.createActivityContexts") }
  }
  private val display = app.module<DisplayModeModule>("DisplayModeModule")
  private val preferred get() = app.activity.window.attributes.preferredDisplayModeId

  init {
    // The current mode (id 0, 60 Hz) plus 24, 50 and 25 Hz at its size, and a larger 100 Hz mode.
    val current = app.activity.display!!.mode
    val (w, h) = current.physicalWidth to current.physicalHeight
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current,
      Display.Mode(1, w, h, 24f), Display.Mode(2, w, h, 50f), Display.Mode(3, w, h, 25f), Display.Mode(4, 2 * w, 2 * h, 100f))
  }

  private fun match(owner: String, fps: Double) = app.call { display.matchFrameRate(owner, fps, it) }.value

  private fun diagnostics() = JSONObject(app.call { display.getDiagnostics(it) }.value as String)

  @Test
  fun matchesTheFrameRateReleasesAndReports() {
    assertEquals(true, match("player", 25.0))
    assertEquals(2, preferred)
    val report = diagnostics()
    assertEquals(listOf(1, 3, 2, 0, 4), (0 until 5).map { report.getJSONArray("modes").getJSONObject(it).getInt("id") })
    assertEquals(2, report.getInt("preferredModeId"))
    assertEquals("""[{"owner":"player","fps":25}]""", report.getJSONArray("requests").toString())
    val events = report.getJSONArray("events").toString()
    assertTrue(events, "Display changed" in events && "25.0 fps: asked for 50.0Hz (mode 2, was 60.0Hz)" in events)

    display.release("player")
    assertEquals(0, preferred)
    val after = diagnostics()
    assertEquals(0, after.getJSONArray("requests").length())
    assertTrue(after.getJSONArray("events").toString().contains("Restored"))
  }

  @Test
  fun newestRequestWinsAndOnlyTheLastReleaseRestores() {
    assertEquals(true, match("player", 25.0))
    assertEquals(true, match("pip", 24.0))
    assertEquals(1, preferred)
    display.release("pip")
    assertEquals(2, preferred)
    display.release("player")
    assertEquals(0, preferred)
    assertEquals(true, match("menu", 30.0))
    assertEquals(0, preferred)
    assertEquals(false, match("player", 144.0))
    assertEquals(false, match("player", 29.97))
    val events = diagnostics().getJSONArray("events").toString()
    assertTrue(events, "30.0 fps: already on 60.0Hz" in events && "Ignored frame rate 144.0" in events &&
      "29.97 fps: no " in events)
  }
}
