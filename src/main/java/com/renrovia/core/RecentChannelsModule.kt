/*
 * Exposes a recent-channels list to React Native by forwarding each JavaScript call to a native
 * function that returns a JSON string. Each bridge method launches a background coroutine, calls
 * the matching external function and settles the promise through resolveJson. Anything thrown
 * during the call rejects with JNI_ERROR.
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

class RecentChannelsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * The default dispatcher keeps native calls off the bridge thread, and SupervisorJob keeps one
     * failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    init {
        // This runs before any external function can be called, and those need the native library
        // loaded.
        KDTVNativeLoader.ensureLoaded()
    }

    override fun getName() = "RecentChannelsModule"

    private fun resolveJson(jsonString: String, promise: Promise) {
        // This is a plain substring test, so a result containing that text anywhere, even nested
        // inside valid data, is rejected with the raw JSON as the message; every other result
        // resolves unparsed.
        if (jsonString.contains("{\"error\":")) {
            promise.reject("RECENT_CHANNELS_SWIFT_ERROR", jsonString)
        } else {
            promise.resolve(jsonString)
        }
    }

    external fun getAll(): String
    external fun add(channelJson: String): String
    external fun remove(id: String): String
    external fun clear(): String

    @ReactMethod
    fun getRecentChannels(promise: Promise) {
        scope.launch {
            try { resolveJson(getAll(), promise) } catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
        }
    }

    @ReactMethod
    fun addRecentChannel(channelJson: String, promise: Promise) {
        scope.launch {
            try { resolveJson(add(channelJson), promise) } catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
        }
    }

    @ReactMethod
    fun removeRecentChannel(id: String, promise: Promise) {
        scope.launch {
            try { resolveJson(remove(id), promise) } catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
        }
    }

    @ReactMethod
    fun clearRecentChannels(promise: Promise) {
        scope.launch {
            try { resolveJson(clear(), promise) } catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
        }
    }
}
