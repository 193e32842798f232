/*
 * Connects match alerts to React Native JS: its methods store the language and watching state,
 * check or open notification settings, and resolve the push token. The companion keeps a weak
 * reference to the latest React context, so the messaging service and the activity can emit events
 * without keeping that context alive. A notification tap is stored under a lock and announced by
 * an event with no data; JS then calls consumePendingAction, which hands the tap over once and
 * clears it.
 */
package com.renrovia.matchalerts

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import app.ixtatro.IxtaTroNotifier
import app.ixtatro.IxtaTroPrefs
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.messaging.FirebaseMessaging
import androidx.core.app.NotificationManagerCompat
import java.lang.ref.WeakReference

/**
 * Match alerts: the FCM push token, notification taps, and the
 * "don't alert me if I'm already watching" signal.
 */
class MatchAlertsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  init {
    // Each new module replaces the reference, so events go to the most recently created context;
    // once that context is collected, events are dropped.
    current = WeakReference(reactContext)
  }

  override fun getName(): String = "KDTVMatchAlerts"

  @ReactMethod
  fun setLanguage(tag: String) {
    IxtaTroPrefs.setLanguage(reactApplicationContext, tag)
    IxtaTroNotifier.createChannel(reactApplicationContext)
  }

  @ReactMethod
  fun setWatching(eventId: String?, untilMs: Double) {
    // JS numbers arrive as Double; the timestamp is truncated to whole milliseconds.
    IxtaTroPrefs.setWatching(reactApplicationContext, eventId, untilMs.toLong())
  }

  @ReactMethod
  fun areNotificationsEnabled(promise: Promise) {
    promise.resolve(NotificationManagerCompat.from(reactApplicationContext).areNotificationsEnabled())
  }

  @ReactMethod
  fun openNotificationSettings() {
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Opening the settings screen must never crash the app.
    try {
      reactApplicationContext.startActivity(intent)
    } catch (e: Exception) {
    }
  }

  @ReactMethod
  fun getToken(promise: Promise) {
    // Treat any failure as "no token".
    try {
      // The promise resolves exactly once: from the listener with the token, or with null on
      // failure. The catch covers only exceptions thrown before the listener is attached.
      FirebaseMessaging.getInstance().token
        .addOnCompleteListener { task ->
          val token = if (task.isSuccessful) task.result else null
          promise.resolve(token)
        }
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  // No-op listener hooks for the JS event emitter.
  @ReactMethod fun addListener(eventName: String) = Unit

  /**
   * Both exist so the JS event emitter can call them; emitting never depends on listeners.
   */
  @ReactMethod fun removeListeners(count: Double) = Unit

  companion object {
    private const val TOKEN_EVENT = "KDTVIxtaTroToken"
    private const val ACTION_EVENT = "KDTVIxtaTroAction"

    private var current: WeakReference<ReactApplicationContext>? = null

    // A notification tap is kept here until the app polls for it; an
    // event also tells a running bridge that one is waiting.
    private var pendingAction: Pair<String, String>? = null
    private val lock = Any()

    fun emitToken(token: String) {
      emitEvent(TOKEN_EVENT, token)
    }

    private fun emitEvent(name: String, value: String?) {
      // With no context, or one that was collected, the event is dropped, though a tap still waits
      // in pendingAction.
      val context = current?.get() ?: return
      // An unobserved event is acceptable, a crash is not.
      try {
        if (context.hasActiveReactInstance()) {
          context.emitDeviceEvent(name, value)
        }
      } catch (e: Exception) {
      }
    }

    fun handleIntent(activity: Activity, intent: Intent?) {
      val action = intent?.getStringExtra("com.renrovia.ixtaTro.action") ?: return
      val payload = intent.getStringExtra("com.renrovia.ixtaTro.payload") ?: return

      val tag = intent.getStringExtra("com.renrovia.ixtaTro.tag")
      val notificationId = intent.getIntExtra("com.renrovia.ixtaTro.id", 0)
      NotificationManagerCompat.from(activity).cancel(tag, notificationId)

      // Consume it so a relaunch from recents doesn't replay the action.
      intent.removeExtra("com.renrovia.ixtaTro.action")

      synchronized(lock) {
        pendingAction = action to payload
      }
      emitEvent(ACTION_EVENT, null)
    }
  }

  /** Returns (and clears) the action from a notification tap, if any. */
  @ReactMethod
  fun consumePendingAction(promise: Promise) {
    // Reading and clearing under the lock means two calls can't both get one tap; a newer tap
    // overwrites an older one that was never consumed.
    val pending = synchronized(lock) {
      val value = pendingAction
      pendingAction = null
      value
    }
    if (pending == null) {
      promise.resolve(null)
    } else {
      val map = Arguments.createMap().apply {
        putString("action", pending.first)
        putString("payload", pending.second)
      }
      promise.resolve(map)
    }
  }
}
