/*
 * Bridges React Native JavaScript to native Jellyfin client functions reached through JNI. Each
 * promise-based method launches a coroutine on a shared background scope and calls the external
 * function of the same name with the same arguments minus the promise. It then passes the returned
 * JSON string to resolveJson, which resolves or rejects the promise. Construction loads the native
 * libraries first, so the external functions can be bound. Any exception from a native call,
 * including a link error when loading failed, becomes a JNI_ERROR rejection instead of escaping
 * the coroutine.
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

class JellyfinModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "JellyfinModule"

    init {
        // Native libraries must be loaded before any of the external functions below are called.
        KDTVNativeLoader.ensureLoaded()
    }

    /**
     * Dispatchers.Default keeps the blocking native network calls off the JavaScript bridge
     * thread, and SupervisorJob keeps one failed call from cancelling the others running in the
     * same scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * These take the same arguments as the promise-based methods below but without the trailing
     * Promise, so each call inside a coroutine picks the external overload by parameter count.
     * Every one returns a JSON string.
     */
    external fun authenticate(serverUrl: String, username: String, password: String): String
    external fun getLibraries(serverUrl: String, token: String, userId: String): String
    external fun loadMovies(serverUrl: String, token: String, userId: String, libraryId: String, limit: Int, startIndex: Int): String
    external fun loadTVShows(serverUrl: String, token: String, userId: String, libraryId: String, limit: Int, startIndex: Int): String
    external fun loadSeasons(serverUrl: String, token: String, userId: String, seriesId: String): String
    external fun loadEpisodes(serverUrl: String, token: String, userId: String, seriesId: String, seasonId: String): String
    external fun getItem(serverUrl: String, token: String, userId: String, itemId: String): String
    external fun updateWatchProgress(serverUrl: String, token: String, userId: String, itemId: String, positionMs: Int, state: String): String
    external fun search(serverUrl: String, token: String, userId: String, query: String, limit: Int): String

    /**
     * Success and error results both arrive as a String, so the check is a plain substring search.
     * Any response containing the exact text {"error": anywhere, even nested inside a success
     * payload, is rejected, while {"error" : with a space passes as success. The whole JSON string
     * becomes the rejection message.
     */
    private fun resolveJson(jsonString: String, promise: Promise) {
        // Native errors come back as a JSON object like {"error":"..."}
        if (jsonString.contains("{\"error\":")) {
            promise.reject("JELLYFIN_SWIFT_ERROR", jsonString)
        } else {
            promise.resolve(jsonString)
        }
    }

    @ReactMethod
    fun authenticate(serverUrl: String, username: String, password: String, promise: Promise) {
        // The method returns to JavaScript at once, and the promise settles later from a
        // background thread.
        scope.launch {
            try {
                resolveJson(authenticate(serverUrl, username, password), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getLibraries(serverUrl: String, token: String, userId: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(getLibraries(serverUrl, token, userId), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadMovies(serverUrl: String, token: String, userId: String, libraryId: String, limit: Int, startIndex: Int, promise: Promise) {
        scope.launch {
            try {
                resolveJson(loadMovies(serverUrl, token, userId, libraryId, limit, startIndex), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadTVShows(serverUrl: String, token: String, userId: String, libraryId: String, limit: Int, startIndex: Int, promise: Promise) {
        scope.launch {
            try {
                resolveJson(loadTVShows(serverUrl, token, userId, libraryId, limit, startIndex), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadSeasons(serverUrl: String, token: String, userId: String, seriesId: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(loadSeasons(serverUrl, token, userId, seriesId), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadEpisodes(serverUrl: String, token: String, userId: String, seriesId: String, seasonId: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(loadEpisodes(serverUrl, token, userId, seriesId, seasonId), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getItem(serverUrl: String, token: String, userId: String, itemId: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(getItem(serverUrl, token, userId, itemId), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun updateWatchProgress(serverUrl: String, token: String, userId: String, itemId: String, positionMs: Int, state: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(updateWatchProgress(serverUrl, token, userId, itemId, positionMs, state), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun search(serverUrl: String, token: String, userId: String, query: String, limit: Int, promise: Promise) {
        scope.launch {
            try {
                resolveJson(search(serverUrl, token, userId, query, limit), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }
}
