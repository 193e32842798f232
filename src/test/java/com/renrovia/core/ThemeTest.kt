/*
 * Checks that ThemeModule stores the theme key, reports a one-shot resume flag in its constants
 * when a fresh module reads a recent stamp, and parses the accent colour with a fallback.
 */
package com.renrovia.core

import android.content.Context
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppUnderTest

@RunWith(RobolectricTestRunner::class)
class ThemeTest {
  private val app = AppUnderTest()
  private val theme = app.module<ThemeModule>("ThemeModule")

  /**
   * Returns the value the promise resolved with; setTheme is expected to resolve true.
   */
  private fun setTheme(key: String, accent: String, resume: Boolean) =
    app.call { theme.setTheme(key, accent, resume, it) }.value

  @Test
  fun themePersistsAndTheNextLaunchResumesWithinFifteenSeconds() {
    assertEquals(true, setTheme("midnight", "#FF0000", true))
    // A new ThemeModule reads the stored stamp, as the next launch would.
    assertEquals(mapOf("themeKey" to "midnight", "resumedAfterThemeChange" to true), ThemeModule(app.context).constants)
    // The stamp is read once; an older one no longer counts.
    assertEquals(false, ThemeModule(app.context).constants["resumedAfterThemeChange"])
    // A stamp 20 000 ms old lies outside the 15-second window, so a fresh module reports false
    // even though the stamp is present.
    app.context.getSharedPreferences("kdtv_theme", Context.MODE_PRIVATE).edit()
      .putLong("resumeAt", System.currentTimeMillis() - 20_000).commit()
    assertEquals(mapOf("themeKey" to "midnight", "resumedAfterThemeChange" to false), ThemeModule(app.context).constants)
  }

  @Test
  fun accentColourIsParsedOrFallsBackToTheDefault() {
    setTheme("light", "#FF0000", false)
    assertEquals(Color.RED, ThemeModule.accentColor(app.context))
    setTheme("light", "blue-ish", false)
    // An accent that Color.parseColor cannot read falls back to the default #64D2FF.
    assertEquals(Color.parseColor("#64D2FF"), ThemeModule.accentColor(app.context))
  }
}
