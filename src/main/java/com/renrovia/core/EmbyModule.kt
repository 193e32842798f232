/*
 * Bridges React Native calls to native Emby operations. Each @ReactMethod wrapper passes its
 * arguments, minus the trailing Promise, to the external overload of the same name and runs that
 * call in a coroutine on one shared scope. The native result then goes through resolveJson, which
 * settles the Promise, and any throw from the native call becomes a JNI_ERROR rejection. The
 * wrappers return at once, so several calls from JavaScript can run at the same time and their
 * Promises can settle in any order.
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

/**
 * JNI bridge exposed to React Native as "EmbyModule".
 *
 * All native methods return a JSON string. The @ReactMethod wrappers call them
 * on a background scope and resolve the Promise with that string, or reject it
 * when the string starts with an error object.
 */
class EmbyModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Dispatchers.Default keeps the blocking native calls off the thread React Native uses to call
     * module methods. SupervisorJob means one failed coroutine does not cancel the scope or the
     * other calls still running in it.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    init {
        // Runs once per module instance, at construction, so it always comes before any external
        // call made through the wrappers.
        KDTVNativeLoader.ensureLoaded()
    }

    /**
     * React Native registers the module under this string, so JavaScript reaches it as
     * NativeModules.EmbyModule, and renaming it breaks every caller.
     */
    override fun getName() = "EmbyModule"

    // ── Native methods ────────────────────────────────────────────────────────
    external fun authenticate(serverUrl: String, apiKey: String, userId: String): String
    /**
     * Each external function shares its name with a wrapper below, and Kotlin tells them apart
     * only by the wrapper's extra Promise parameter. A signature change on one side must be copied
     * to the other, or the wrapper's inner call no longer compiles.
     */
    external fun login(serverUrl: String, username: String, password: String): String
    external fun connectAuthenticate(username: String, password: String): String
    external fun connectExchangeToken(serverUrl: String, connectUserId: String, accessKey: String): String
    external fun connectGetServers(userId: String, connectToken: String): String
    external fun getLibraries(serverUrl: String, apiKey: String, userId: String): String
    external fun loadItems(serverUrl: String, apiKey: String, userId: String, parentId: String, types: String, limit: Int, startIndex: Int, recursive: Boolean): String
    external fun loadMovies(serverUrl: String, apiKey: String, userId: String, libraryId: String, limit: Int, startIndex: Int, recursive: Boolean): String
    external fun loadTVShows(serverUrl: String, apiKey: String, userId: String, libraryId: String, limit: Int, startIndex: Int, recursive: Boolean): String
    /**
     * seasonId is the only nullable argument, so a JavaScript null reaches the native side as null
     * instead of being turned into a string.
     */
    external fun loadEpisodes(serverUrl: String, apiKey: String, userId: String, seriesId: String, seasonId: String?, limit: Int, startIndex: Int): String
    external fun loadCollections(serverUrl: String, apiKey: String, userId: String, limit: Int, startIndex: Int): String
    external fun getItem(serverUrl: String, apiKey: String, userId: String, itemId: String): String
    /**
     * positionMs is an Int, so the largest position it can carry is 2,147,483,647 ms, about 596
     * hours.
     */
    external fun updateWatchProgress(serverUrl: String, apiKey: String, userId: String, itemId: String, positionMs: Int, state: String): String

    // ── Exposed @ReactMethod wrappers ─────────────────────────────────────────

    @ReactMethod
    fun authenticate(serverUrl: String, apiKey: String, userId: String, promise: Promise) {
        // launch returns at once, which frees the bridge thread, and the Promise is settled later
        // from a Default worker thread.
        scope.launch {
            try {
                resolveJson(authenticate(serverUrl, apiKey, userId), promise)
            } catch (e: Throwable) {
                // Catching Throwable rather than Exception also covers Errors raised by the native
                // call, such as an UnsatisfiedLinkError, and turns them into a rejection instead
                // of a failed coroutine.
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun login(serverUrl: String, username: String, password: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(login(serverUrl, username, password), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun connectAuthenticate(username: String, password: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(connectAuthenticate(username, password), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun connectExchangeToken(serverUrl: String, connectUserId: String, accessKey: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(connectExchangeToken(serverUrl, connectUserId, accessKey), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun connectGetServers(userId: String, connectToken: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(connectGetServers(userId, connectToken), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getLibraries(serverUrl: String, apiKey: String, userId: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(getLibraries(serverUrl, apiKey, userId), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadItems(serverUrl: String, apiKey: String, userId: String, parentId: String, types: String, limit: Int, startIndex: Int, recursive: Boolean, promise: Promise) {
        scope.launch {
            try {
                // limit and startIndex are passed on unchanged, with no range check here, so zero
                // or negative values reach the native side exactly as given.
                resolveJson(loadItems(serverUrl, apiKey, userId, parentId, types, limit, startIndex, recursive), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadMovies(serverUrl: String, apiKey: String, userId: String, libraryId: String, limit: Int, startIndex: Int, recursive: Boolean, promise: Promise) {
        scope.launch {
            try {
                resolveJson(loadMovies(serverUrl, apiKey, userId, libraryId, limit, startIndex, recursive), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadTVShows(serverUrl: String, apiKey: String, userId: String, libraryId: String, limit: Int, startIndex: Int, recursive: Boolean, promise: Promise) {
        scope.launch {
            try {
                resolveJson(loadTVShows(serverUrl, apiKey, userId, libraryId, limit, startIndex, recursive), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadEpisodes(serverUrl: String, apiKey: String, userId: String, seriesId: String, seasonId: String?, limit: Int, startIndex: Int, promise: Promise) {
        scope.launch {
            try {
                resolveJson(loadEpisodes(serverUrl, apiKey, userId, seriesId, seasonId, limit, startIndex), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadCollections(serverUrl: String, apiKey: String, userId: String, limit: Int, startIndex: Int, promise: Promise) {
        scope.launch {
            try {
                resolveJson(loadCollections(serverUrl, apiKey, userId, limit, startIndex), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getItem(serverUrl: String, apiKey: String, userId: String, itemId: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(getItem(serverUrl, apiKey, userId, itemId), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun updateWatchProgress(serverUrl: String, apiKey: String, userId: String, itemId: String, positionMs: Int, state: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(updateWatchProgress(serverUrl, apiKey, userId, itemId, positionMs, state), promise)
            } catch (e: Throwable) {
                // Every wrapper uses this same pattern, so a new native operation needs both an
                // external declaration and a matching wrapper.
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────
    private fun resolveJson(jsonString: String, promise: Promise) {
        // The check is an exact prefix match on the raw text. {"error":"timeout"} is rejected with
        // the whole string as its message, but { "error": ...} with a space, or an object whose
        // error key is not first, resolves as success.
        if (jsonString.startsWith("{\"error\":")) {
            promise.reject("EMBY_SWIFT_ERROR", jsonString)
            // Returning here keeps the Promise from also being resolved, so it is settled only
            // once.
            return
        }
        // The value is resolved as a plain string, not a parsed map, so JavaScript callers must
        // JSON.parse it themselves.
        promise.resolve(jsonString)
    }
}
