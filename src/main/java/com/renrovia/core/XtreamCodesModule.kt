/*
 * Exposes a native Xtream Codes client to React Native JavaScript as promise-returning methods.
 * Each bridge method launches a coroutine on one shared background scope, calls the external
 * function of the same name with the same arguments, and passes the returned JSON string to
 * resolveJson. resolveJson rejects when the string contains an error object and resolves
 * otherwise. Any Throwable thrown by the native call rejects with code JNI_ERROR instead. The
 * native loader runs when the module is built, so it comes before any external call made through
 * this object.
 */
package com.renrovia.core

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class XtreamCodesModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * SupervisorJob keeps one failed coroutine from cancelling the scope, so later bridge calls
   * still launch; Dispatchers.Default moves the blocking native work off the thread that invoked
   * the bridge method.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

  init {
    // Runs in the constructor, so every external function below is called only after the loader
    // has been invoked.
    KDTVNativeLoader.ensureLoaded()
  }

  // ── JNI external fun declarations ─────────────────────────────────────────

  external fun authenticate(serverUrl: String, user: String, pass: String): String
  external fun getLiveCategories(serverUrl: String, user: String, pass: String): String
  /**
   * A null categoryId is handed to the native side unchanged; this Kotlin code gives it no meaning
   * of its own.
   */
  external fun getLiveStreams(serverUrl: String, user: String, pass: String, categoryId: String?): String
  external fun getVODCategories(serverUrl: String, user: String, pass: String): String
  external fun getVODStreams(serverUrl: String, user: String, pass: String, categoryId: String?): String
  external fun getVODInfo(serverUrl: String, user: String, pass: String, vodId: String): String
  external fun getSeriesCategories(serverUrl: String, user: String, pass: String): String
  external fun getSeries(serverUrl: String, user: String, pass: String, categoryId: String?): String
  external fun getSeriesInfo(serverUrl: String, user: String, pass: String, seriesId: String): String
  /**
   * The only native call with no server or credential arguments.
   */
  external fun getPendingMigrations(): String

  // ── Promise-based @ReactMethods ────────────────────────────────────────────

  @ReactMethod
  fun authenticate(serverUrl: String, user: String, pass: String, promise: Promise) {
    // The bridge method returns at once; JavaScript gets its answer later, when the coroutine
    // settles the promise.
    scope.launch {
      // This call binds to the external overload because it passes no Promise argument.
      try { resolveJson(authenticate(serverUrl, user, pass), promise) }
      catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
    }
  }

  @ReactMethod
  fun getLiveCategories(serverUrl: String, user: String, pass: String, promise: Promise) {
    scope.launch {
      try { resolveJson(getLiveCategories(serverUrl, user, pass), promise) }
      catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
    }
  }

  @ReactMethod
  fun getLiveStreams(serverUrl: String, user: String, pass: String, categoryId: String?, promise: Promise) {
    scope.launch {
      try { resolveJson(getLiveStreams(serverUrl, user, pass, categoryId), promise) }
      catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
    }
  }

  @ReactMethod
  fun getVODCategories(serverUrl: String, user: String, pass: String, promise: Promise) {
    scope.launch {
      try { resolveJson(getVODCategories(serverUrl, user, pass), promise) }
      catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
    }
  }

  @ReactMethod
  fun getVODStreams(serverUrl: String, user: String, pass: String, categoryId: String?, promise: Promise) {
    scope.launch {
      try { resolveJson(getVODStreams(serverUrl, user, pass, categoryId), promise) }
      catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
    }
  }

  @ReactMethod
  fun getVODInfo(serverUrl: String, user: String, pass: String, vodId: String, promise: Promise) {
    scope.launch {
      try { resolveJson(getVODInfo(serverUrl, user, pass, vodId), promise) }
      catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
    }
  }

  @ReactMethod
  fun getSeriesCategories(serverUrl: String, user: String, pass: String, promise: Promise) {
    scope.launch {
      try { resolveJson(getSeriesCategories(serverUrl, user, pass), promise) }
      catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
    }
  }

  @ReactMethod
  fun getSeries(serverUrl: String, user: String, pass: String, categoryId: String?, promise: Promise) {
    scope.launch {
      try { resolveJson(getSeries(serverUrl, user, pass, categoryId), promise) }
      catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
    }
  }

  @ReactMethod
  fun getSeriesInfo(serverUrl: String, user: String, pass: String, seriesId: String, promise: Promise) {
    scope.launch {
      try { resolveJson(getSeriesInfo(serverUrl, user, pass, seriesId), promise) }
      catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
    }
  }

  @ReactMethod
  fun getPendingMigrations(promise: Promise) {
    scope.launch {
      // Unlike the other methods, this result skips resolveJson, so a string containing an error
      // object still resolves.
      try { promise.resolve(getPendingMigrations()) }
      catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
    }
  }

  // ── Error handling ─────────────────────────────────────────────────────────
  // A JSON error object from the native side rejects the promise instead of resolving it.

  private fun resolveJson(jsonString: String, promise: Promise) {
    // This is a plain substring test, so the match can be anywhere in the string:
    // "{\"error\":\"x\"}" rejects, and so does "[{\"error\":1}]", but "{ \"error\":1}" resolves
    // because of the space after the brace. The rejection message is the whole JSON string.
    if (jsonString.contains("{\"error\":")) promise.reject("XTREAM_SWIFT_ERROR", jsonString)
    else promise.resolve(jsonString)
  }

  /**
   * JavaScript finds the module under this name in NativeModules.
   */
  override fun getName() = "XtreamCodesModule"
}
