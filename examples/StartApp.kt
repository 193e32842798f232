/*
 * The start: runs the app in Robolectric as Android would start it, then plays the host's part from
 * a command file (-Dstart.commands=FILE), one line a step, printing every result. See README.md.
 * It holds no app logic: it calls the modules, views, activity and service as their callers would.
 */
package start

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.hardware.display.DisplayManager
import android.os.Looper
import android.view.Display
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.firebase.messaging.RemoteMessage
import com.renrovia.MainActivity
import com.renrovia.matchalerts.IxtaTroMessagingService
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class StartApp {
  private val app get() = RuntimeEnvironment.getApplication()
  private val host get() = (app as ReactApplication).reactHost
  private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
  private var nextTag = 100
  private var latest: android.service.notification.StatusBarNotification? = null
  private var resolved: Map<String, Any?> = emptyMap()

  @Test
  fun run() {
    val file = File(System.getProperty("start.commands") ?: error("give -Dstart.commands=FILE"))
    RuntimeEnvironment.setQualifiers("w1920dp-h1080dp-land-television-mdpi")
    // As on a device: the activity's context has a display, and its window gets focus once shown.
    System.setProperty("robolectric.createActivityContexts", "true")
    // A TV's display offers several refresh rates at its size: the current 60 Hz mode, 50 Hz and 24 Hz.
    val current = app.getSystemService(DisplayManager::class.java)!!.getDisplay(Display.DEFAULT_DISPLAY).mode
    val (w, h) = current.physicalWidth to current.physicalHeight
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, current, Display.Mode(1, w, h, 50f), Display.Mode(2, w, h, 24f))
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    val activity = controller.get()
    host.currentReactContext!!.addJSListener { name, _, data -> say("event $name ${json(data)}") }
    val service = Robolectric.buildService(IxtaTroMessagingService::class.java).create().get()
    for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      say("> $line")
      val (verb, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
      try {
        when (verb) {
          "call" -> call(rest)
          "constants" -> say("constants ${json(module(rest).constants)}")
          "view" -> view(activity, rest)
          "key" -> key(activity, rest)
          "push" -> push(service, rest)
          "token" -> service.onNewToken(rest)
          "tap" -> tap(controller, rest)
          "wait" -> run(rest.toLong())
          else -> say("error unknown command $verb")
        }
        run(50)
      } catch (e: Throwable) {
        say("error ${e.javaClass.simpleName}: ${e.message}")
      }
    }
  }

  private fun say(text: String) = synchronized(this) { println(text) }

  /** Lets the main looper (with its clock) and background work run for ms. */
  private fun run(ms: Long, until: () -> Boolean = { false }) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end && !until()) {
      looper.idleFor(Duration.ofMillis(10))
      Thread.sleep(10)
    }
    looper.idle()
  }

  private fun module(name: String) =
    host.nativeModules[name] as? ReactContextBaseJavaModule ?: error("no module $name")

  private fun call(rest: String) {
    val target = rest.substringBefore(' ')
    val module = module(target.substringBefore('.'))
    // An unquoted $name stands for the field name of the latest resolved map that has one.
    val args = JSONTokener(rest.substringAfter(' ', "")).let { t ->
      generateSequence {
        when (t.nextClean()) {
          0.toChar() -> null
          '$' -> t.nextTo(" \t").let { name ->
            if (name in resolved) resolved[name] ?: JSONObject.NULL else error("no field $name in the latest resolved map")
          }
          else -> t.back().let { t.nextValue() }
        }
      }.toList()
    }
    val method = module.javaClass.methods.firstOrNull { m ->
      m.name == target.substringAfter('.') && m.isAnnotationPresent(ReactMethod::class.java) &&
        m.parameterTypes.count { it != Promise::class.java } == args.size
    } ?: error("no method $target taking ${args.size} arguments")
    val settled = AtomicBoolean(false)
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        if (value is ReadableMap) resolved = resolved + value.toHashMap()
        settle("resolve ${json(value)}")
      }
      override fun reject(code: String, message: String?) = settle("reject $code $message")
      override fun reject(code: String, throwable: Throwable) = settle("reject $code $throwable")
      private fun settle(text: String) = if (settled.getAndSet(true)) say("error settled twice: $text") else say(text)
    }
    val values = method.parameterTypes.mapIndexed { i, type -> if (type == Promise::class.java) promise else convert(args[i], type) }
    method.invoke(module, *values.toTypedArray())
    if (Promise::class.java in method.parameterTypes) {
      run(15_000) { settled.get() }
      if (!settled.get()) say("error $target did not settle")
    }
  }

  private fun convert(value: Any, type: Class<*>): Any? = when {
    value == JSONObject.NULL -> null
    type == Int::class.java -> (value as Number).toInt()
    type == Double::class.java -> (value as Number).toDouble()
    type == Long::class.java -> (value as Number).toLong()
    type == ReadableMap::class.java -> JavaOnlyMap(plain(value) as Map<String, Any?>)
    type == ReadableArray::class.java -> plain(value)
    else -> value
  }

  /** JSON as Fabric and the bridge give it: numbers as Double, objects and arrays as maps and arrays. */
  @Suppress("UNCHECKED_CAST")
  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL, null -> null
    is Number -> value.toDouble()
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> ReadableArray((0 until value.length()).map { plain(value.get(it)) })
    else -> value
  }

  private fun json(value: Any?): String = when (value) {
    null -> "null"
    is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
    is Map<*, *> -> JSONObject(value).toString()
    is String -> JSONObject.quote(value)
    else -> value.toString()
  }

  @Suppress("UNCHECKED_CAST")
  private fun view(activity: MainActivity, rest: String) {
    val tokens = JSONTokener(rest.substringAfter(' '))
    val props = plain(tokens.nextValue()) as Map<String, Any?>
    // The file, then optional bounds x y w h: with them the view joins those already shown.
    val after = tokens.nextTo("\n").split(Regex("\\s+"))
    val png = after[0]
    val bounds = after.drop(1).map { it.toInt() }.ifEmpty { null }
    require(bounds == null || bounds.size == 4) { "bounds are x y w h" }
    val manager = host.viewManagers[rest.substringBefore(' ')] ?: error("no view manager ${rest.substringBefore(' ')}")
    val context = ThemedReactContext(host.currentReactContext as ReactApplicationContext, activity)
    val view = manager.createView(nextTag++, context)
    manager.updateProperties(view, props)
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
    if (bounds == null) root.removeAllViews()
    val (x, y, w, h) = bounds ?: listOf(0, 0, 1920, 1080)
    root.addView(view, FrameLayout.LayoutParams(w, h).apply { leftMargin = x; topMargin = y })
    run(500)
    draw(view, png)
  }

  private fun draw(view: View, png: String) {
    val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
    // On BootTheme's black window background, as the screen shows it.
    view.draw(Canvas(bitmap).apply { drawColor(Color.BLACK) })
    FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    say("png $png ${bitmap.width}x${bitmap.height}")
  }

  private fun key(activity: MainActivity, rest: String) {
    val name = rest.substringBefore(' ')
    val code = KeyEvent.keyCodeFromString(name)
    if (code == KeyEvent.KEYCODE_UNKNOWN) error("unknown key $name")
    // A given ms holds the key down that long (the main looper runs meanwhile) before the release.
    val held = rest.substringAfter(' ', "").ifEmpty { "20" }.toLong()
    // Through the window's input stages, as the system delivers it: MainActivity.dispatchKeyEvent first,
    // then the framework's own focus move when nothing handled the key.
    val window = activity.window.decorView.viewRootImpl
    window.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    run(held)
    window.dispatchInputEvent(KeyEvent(KeyEvent.ACTION_UP, code))
  }

  @Suppress("UNCHECKED_CAST")
  private fun push(service: IxtaTroMessagingService, rest: String) {
    val data = JSONObject(rest).let { o -> o.keys().asSequence().associateWith { o.get(it).toString() } }
    val before = notifications.activeNotifications.map { it.notification }
    // On a worker thread, as the messaging service delivers it.
    val worker = Thread { service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(data).build()) }
    worker.start()
    run(15_000) { !worker.isAlive }
    for (posted in notifications.activeNotifications.filter { n -> before.none { it === n.notification } }) {
      latest = posted
      val extras = posted.notification.extras
      say("notification " + JSONObject()
        .put("tag", posted.tag).put("channel", posted.notification.channelId)
        .put("title", extras.getCharSequence("android.title")?.toString())
        .put("text", extras.getCharSequence("android.text")?.toString())
        .put("actions", JSONArray(posted.notification.actions.orEmpty().map { it.title.toString() }))
        .put("color", String.format("#%06X", posted.notification.color and 0xFFFFFF))
        .put("largeIcon", posted.notification.getLargeIcon()
          ?.let { (it.loadDrawable(app) as BitmapDrawable).bitmap.let { b -> "${b.width}x${b.height}" } } ?: JSONObject.NULL))
    }
  }

  private fun tap(controller: org.robolectric.android.controller.ActivityController<MainActivity>, action: String) {
    val latest = latest ?: error("no notification posted")
    val intent = when (action) {
      "open" -> latest.notification.contentIntent
      "watch" -> latest.notification.actions?.firstOrNull()?.actionIntent ?: error("no watch action")
      else -> error("tap open or watch")
    }
    controller.newIntent(shadowOf(intent).savedIntent)
  }
}
