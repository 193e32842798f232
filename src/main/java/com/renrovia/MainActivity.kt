/*
 * Hosts the React Native UI and routes platform events to the native helpers around it. Key events
 * go first to the FocusRescuer, which may consume them. Otherwise they run through the normal
 * dispatch and are then reported to the rescuer, together with the view that had focus beforehand.
 * The rescuer is attached in onCreate and detached in onDestroy, and its messages reach JavaScript
 * as KDTVNativeFocus device events. Both the launch intent and later intents are passed to
 * MatchAlertsModule.
 */
package com.renrovia

import app.focus.FocusRescuer
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.renrovia.core.UserActivity
import com.renrovia.matchalerts.MatchAlertsModule
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {

  /**
   * Messages are sent only when a React context exists, and any exception while emitting is
   * dropped.
   */
  private val focusBridge = FocusRescuer(this) { message ->
    try {
      reactHost.currentReactContext?.emitDeviceEvent("KDTVNativeFocus", message)
    } catch (_: Exception) {}
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme has to be set before super.onCreate.
    setTheme(R.style.BootTheme)
    // No saved state is handed on to the React activity.
    super.onCreate(null)
    focusBridge.attach()
    // Only the launch intent is handled here; intents delivered to the running activity arrive
    // through onNewIntent.
    MatchAlertsModule.handleIntent(this, intent)
  }

  /**
   * On Android 11 and below, back moves the task to the background instead of finishing the
   * activity; if that fails, the default handling runs.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) super.invokeDefaultOnBackPressed()
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Record each key press with UserActivity.
    if (event.action == KeyEvent.ACTION_DOWN) {
      UserActivity.noteInput()
    }
    // Let the focus rescuer consume the event first.
    if (focusBridge.handleKeyEvent(event)) return true
    // Captured before super so trackKeyEvent can compare the focused view before and after
    // dispatch; events the rescuer consumed return early and are never tracked.
    val before = currentFocus
    val handled = super.dispatchKeyEvent(event)
    focusBridge.trackKeyEvent(event, before)
    return handled
  }

  override fun onDestroy() {
    // The rescuer is detached before super.onDestroy tears the activity down.
    focusBridge.detach()
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later getIntent calls return this one rather than the
    // launch intent.
    setIntent(intent)
    MatchAlertsModule.handleIntent(this, intent)
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    // The rescue request below still runs when super throws.
    try {
      super.onWindowFocusChanged(hasFocus)
    } catch (_: Exception) {
      // Failures here are ignored.
    }
    // Re-apply focus rescue when the window regains focus.
    if (hasFocus) focusBridge.requestRescue()
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]: a [DefaultReactActivityDelegate] wrapped
   * in a [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              // Fabric is enabled when the New Architecture is.
              DefaultNewArchitectureEntryPoint.fabricEnabled) {})
}
