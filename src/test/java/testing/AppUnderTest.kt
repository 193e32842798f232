package testing

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.renrovia.MainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the app as Android does and plays its JavaScript side: calls module methods with a promise
 * of its own and keeps every event sent to JavaScript.
 */
class AppUnderTest {
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity get() = controller.get()
  val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
  val context = host.currentReactContext as ReactApplicationContext
  val events = CopyOnWriteArrayList<Event>()

  data class Event(val name: String, val viewId: Int, val data: Any?)

  /** How a promise settled: resolved with value, or rejected with code and message. */
  data class Settled(val value: Any?, val code: String? = null, val message: String? = null)

  init {
    context.addJSListener { name, viewId, data -> events += Event(name, viewId, data) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String): T = host.nativeModules[name] as T

  fun eventsNamed(name: String) = events.filter { it.name == name }

  /** Runs block with a new promise and waits, running the main looper, until it settles. */
  fun call(timeoutMs: Long = 10_000, block: (Promise) -> Unit): Settled {
    val settled = CopyOnWriteArrayList<Settled>()
    block(object : Promise {
      override fun resolve(value: Any?) { settled += Settled(value) }
      override fun reject(code: String, message: String?) { settled += Settled(null, code, message) }
      override fun reject(code: String, throwable: Throwable) { settled += Settled(null, code, throwable.toString()) }
    })
    runUntil(timeoutMs) { settled.isNotEmpty() }
    if (settled.isEmpty()) fail("the promise did not settle within $timeoutMs ms")
    runFor(20)
    if (settled.size > 1) fail("the promise settled ${settled.size} times: $settled")
    return settled[0]
  }

  /** Runs the main looper (and its clock) while background work goes on, until done or timeout. */
  fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      if (System.currentTimeMillis() > end) return false
      looper.idleFor(Duration.ofMillis(5))
      Thread.sleep(5)
    }
    looper.idle()
    return true
  }

  fun runFor(ms: Long) {
    runUntil(ms) { false }
  }
}
