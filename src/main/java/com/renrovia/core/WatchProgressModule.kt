/*
 * Bridges watch-progress operations from React Native JavaScript to native functions reached
 * through JNI. Each @ReactMethod starts a coroutine on one shared background scope and calls its
 * matching external function. It passes the returned JSON string to resolveJson, which resolves or
 * rejects the caller's Promise. Results reach JavaScript as unparsed JSON text. Any thrown
 * exception becomes a rejection rather than escaping the coroutine.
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

class WatchProgressModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  init {
    KDTVNativeLoader.ensureLoaded()
  }

  override fun getName(): String = "WatchProgressModule"

  /**
   * Every bridge call shares this scope. The Default dispatcher keeps native work off the calling
   * bridge thread. SupervisorJob stops one failed coroutine from cancelling the others.
   */
  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

  /**
   * These are implemented natively. Each returns a JSON string that the bridge methods hand
   * straight to resolveJson.
   */
  external fun get(contentId: String): String
  external fun getAll(limit: Int): String
  external fun update(contentJson: String, currentTime: Double, duration: Double, sourceId: String?): String
  external fun delete(contentId: String): String
  external fun getSuppressedKeys(): String
  external fun setSuppressed(contentJson: String, suppressed: Boolean, isDelete: Boolean): String
  external fun importEntries(entriesJson: String): String
  external fun repairIdentifiers(contentId: String, matchedJson: String, resolvedSourceId: String?): String

  @ReactMethod
  fun getProgress(contentId: String, promise: Promise) {
    scope.launch {
      // Catching Throwable also covers JVM errors raised by the native call, so the Promise is
      // settled on every path.
      try { resolveJson(get(contentId), promise) } catch (throwable: Throwable) { promise.reject("JNI_ERROR", throwable) }
    }
  }

  @ReactMethod
  fun getAllProgress(limit: Int, promise: Promise) {
    scope.launch {
      try { resolveJson(getAll(limit), promise) } catch (throwable: Throwable) { promise.reject("JNI_ERROR", throwable) }
    }
  }

  @ReactMethod
  fun updateProgress(contentJson: String, currentTime: Double, duration: Double, sourceId: String?, promise: Promise) {
    scope.launch {
      try { resolveJson(update(contentJson, currentTime, duration, sourceId), promise) } catch (throwable: Throwable) { promise.reject("JNI_ERROR", throwable) }
    }
  }

  @ReactMethod
  fun deleteProgress(contentId: String, promise: Promise) {
    scope.launch {
      try { resolveJson(delete(contentId), promise) } catch (throwable: Throwable) { promise.reject("JNI_ERROR", throwable) }
    }
  }

  @ReactMethod
  fun getSuppressedKeys(promise: Promise) {
    scope.launch {
      // This calls the no-argument external overload of getSuppressedKeys, not this bridge method,
      // because their parameter lists differ.
      try { resolveJson(getSuppressedKeys(), promise) } catch (throwable: Throwable) { promise.reject("JNI_ERROR", throwable) }
    }
  }

  @ReactMethod
  fun setContinueWatchingSuppressed(contentJson: String, suppressed: Boolean, isDelete: Boolean, promise: Promise) {
    scope.launch {
      try { resolveJson(setSuppressed(contentJson, suppressed, isDelete), promise) } catch (throwable: Throwable) { promise.reject("JNI_ERROR", throwable) }
    }
  }

  @ReactMethod
  fun importSyncEntries(entriesJson: String, promise: Promise) {
    scope.launch {
      try { resolveJson(importEntries(entriesJson), promise) } catch (throwable: Throwable) { promise.reject("JNI_ERROR", throwable) }
    }
  }

  @ReactMethod
  fun repairProviderIdentifiers(contentId: String, matchedJson: String, resolvedSourceId: String?, promise: Promise) {
    scope.launch {
      try { resolveJson(repairIdentifiers(contentId, matchedJson, resolvedSourceId), promise) } catch (throwable: Throwable) { promise.reject("JNI_ERROR", throwable) }
    }
  }

  private fun resolveJson(jsonString: String, promise: Promise) {
    // This is a substring test, so a result containing {"error": anywhere, even nested, is
    // rejected with the whole JSON text as the message.
    if (jsonString.contains("{\"error\":")) {
      promise.reject("WATCH_PROGRESS_SWIFT_ERROR", jsonString)
      return
    }

    // The result is resolved as plain text, so the JavaScript side must parse it.
    promise.resolve(jsonString)
  }
}
