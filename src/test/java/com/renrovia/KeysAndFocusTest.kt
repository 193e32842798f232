package com.renrovia

import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.ReadableMap
import com.renrovia.core.UserActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import testing.AppUnderTest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeysAndFocusTest {
  private val app = AppUnderTest()
  private val activity = app.activity
  private val root = activity.findViewById<ViewGroup>(android.R.id.content)!!
  private val first = View(activity).apply { isFocusableInTouchMode = true }
  private val second = View(activity).apply { isFocusableInTouchMode = true }
  private fun focused() = activity.window.decorView.findFocus()
  private fun press(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    .also { activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
  private fun rescues() = app.eventsNamed("KDTVNativeFocus").map { (it.data as ReadableMap).toHashMap() }
  private fun rescue(reason: String, key: Int) = mapOf("reason" to reason, "key" to KeyEvent.keyCodeToString(key), "view" to "View")

  @Test
  fun aKeyNotesInputAndADpadKeyWithNothingFocusedMovesFocusToTheFirstView() {
    root.addView(first)
    root.addView(second)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
    assertTrue(UserActivity.msSinceInput() < 1000)
    assertSame(first, focused())
    assertEquals(listOf(rescue("noFocus", KeyEvent.KEYCODE_DPAD_DOWN)), rescues())
  }

  @Test
  fun otherKeysAndFocusedWindowsAreLeftAloneAndLostOrMissingFocusIsRescued() {
    root.addView(first)
    app.runFor(20)
    assertFalse(press(KeyEvent.KEYCODE_MEDIA_PLAY))
    assertTrue(rescues().isEmpty())
    press(KeyEvent.KEYCODE_ENTER)
    press(KeyEvent.KEYCODE_DPAD_UP)
    assertEquals(listOf(rescue("noFocus", KeyEvent.KEYCODE_ENTER)), rescues())

    // The focused view goes away during a key and the next one appears: rescued on the next frame.
    // (Robolectric's activity reports only the focus a test gives it, which MainActivity reads.)
    shadowOf(activity).setCurrentFocus(first)
    first.setOnKeyListener { _, _, _ -> root.removeView(first); root.addView(second); true }
    press(KeyEvent.KEYCODE_DPAD_LEFT)
    app.runFor(50)
    assertSame(second, focused())
    assertEquals(rescue("focusLost", KeyEvent.KEYCODE_DPAD_LEFT), rescues().last())

    second.clearFocus()
    activity.onWindowFocusChanged(true)
    assertSame(second, focused())
    assertEquals(listOf("noFocus", "focusLost", "windowFocus"), rescues().map { it["reason"] })
    assertEquals(null, rescues().last()["key"])
  }

  @Test
  fun backMovesTheTaskToTheBackOnSdk30AndBelowAndFinishesAbove() {
    val sdk = Build.VERSION.SDK_INT
    try {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
      press(KeyEvent.KEYCODE_BACK)
      assertTrue(shadowOf(activity).isTaskMovedToBack)
      assertFalse(activity.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    press(KeyEvent.KEYCODE_BACK)
    assertTrue(activity.isFinishing)
  }
}
