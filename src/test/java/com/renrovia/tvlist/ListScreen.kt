package com.renrovia.tvlist

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowViewRootImpl
import testing.AppUnderTest

/**
 * The app started at 1920x1080 as the start does, with native list views made by the host's view
 * managers as Fabric makes them, shown in the activity, and keys delivered as the system delivers
 * them: through the window, which hands them to MainActivity.dispatchKeyEvent and then moves focus.
 */
class ListScreen {
  init {
    RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-television-mdpi")
  }

  val app = AppUnderTest()
  private val managers = HashMap<View, ViewManager<View, *>>()
  val root = app.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout

  @Suppress("UNCHECKED_CAST")
  fun <T : View> show(
    name: String,
    props: Map<String, Any?>,
    params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(1920, 1080),
  ): T {
    val manager = app.host.viewManagers[name]!!
    val view = manager.createView(7, ThemedReactContext(app.context, app.activity))
    managers[view] = manager
    manager.updateProperties(view, props)
    root.addView(view, params)
    app.runFor(300)
    return view as T
  }

  fun update(view: View, props: Map<String, Any?>) {
    managers[view]!!.updateProperties(view, props)
    app.runFor(100)
  }

  fun key(vararg codes: Int) {
    if (!root.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(root.viewRootImpl).callWindowFocusChanged(true)
    for (code in codes) {
      root.viewRootImpl.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
      root.viewRootImpl.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, code))
      app.runFor(60)
    }
  }

  /** The payloads of the view events of that name, in order. */
  fun sent(name: String) = app.eventsNamed(name).map { (it.data as ReadableMap).toHashMap() }

  fun waitFor(done: () -> Boolean) = check(app.runUntil(10_000, done)) { "condition not met" }

  /** A focusable neighbour view, for focus to leave a list to. */
  fun neighbour(id: Int, params: FrameLayout.LayoutParams) =
    View(app.activity).apply {
      this.id = id
      isFocusable = true
      root.addView(this, params)
    }

}

fun View.descendants(): Sequence<View> = sequence {
  yield(this@descendants)
  if (this@descendants is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).descendants())
}
