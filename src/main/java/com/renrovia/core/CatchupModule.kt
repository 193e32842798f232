/*
 * Offers JavaScript a promise-based call that builds a catch-up URL from a channel and a program,
 * both passed as JSON strings. It does this by calling a native function on a background scope.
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

class CatchupModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  init {
    // Runs at construction, so loading is done before buildCatchupUrl can be reached.
    KDTVNativeLoader.ensureLoaded()
  }

  // Native calls are launched in this scope, off the JS caller's thread.
  private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

  override fun getName(): String = "CatchupModule"

  @ReactMethod
  fun buildCatchupURL(channelJson: String, programJson: String, promise: Promise) {
    scope.launch {
      try {
        promise.resolve(buildCatchupUrl(channelJson, programJson))
      } catch (exception: Throwable) {
        // Any Throwable from the native call, errors included, rejects with JNI_ERROR, so the
        // promise is always settled.
        promise.reject("JNI_ERROR", exception)
      }
    }
  }

  external fun buildCatchupUrl(channelJson: String, programJson: String): String
}
