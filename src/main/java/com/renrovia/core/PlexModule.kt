/*
 * Exposes a set of native (JNI) media-library calls to React Native JavaScript, each as a
 * promise-returning method. Every @ReactMethod overload launches a coroutine on the shared scope
 * and calls the external function with the same name and arguments minus the promise. It then
 * passes the returned JSON string to resolveJson, which picks reject or resolve. Construction
 * loads the native library first, so the external functions have their implementations bound
 * before any bridge call reaches them.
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

class PlexModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    init {
        // Load Native Library
        KDTVNativeLoader.ensureLoaded()
    }

    // Coroutine scope for JNI calls
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    override fun getName(): String {
        // React Native registers the module under this string, and JavaScript finds it in
        // NativeModules by the same name.
        return "PlexModule"
    }

    // --- Native Methods ---
    external fun getLibraries(serverUrl: String, token: String): String
    external fun loadMovies(serverUrl: String, token: String, libraryKey: String, limit: Int, offset: Int): String
    external fun loadTVShows(serverUrl: String, token: String, libraryKey: String, limit: Int, offset: Int): String
    external fun loadSeasons(serverUrl: String, token: String, showKey: String): String
    external fun loadEpisodes(serverUrl: String, token: String, seasonKey: String): String
    external fun getContinueWatching(serverUrl: String, token: String, limit: Int): String
    external fun getRecentlyAdded(serverUrl: String, token: String, limit: Int): String
    external fun getRecentlyReleased(serverUrl: String, token: String, limit: Int): String
    external fun getLibraryHubs(serverUrl: String, token: String, libraryKey: String, limit: Int): String
    external fun authenticate(serverUrl: String, token: String): String
    external fun getVersions(serverUrl: String, token: String, ratingKey: String): String
    external fun getMetadata(serverUrl: String, token: String, ratingKey: String): String
    /**
     * positionMs is an Int, so the largest position it can carry is 2,147,483,647 ms, about 24.8
     * days.
     */
    external fun updateWatchProgress(serverUrl: String, token: String, ratingKey: String, positionMs: Int, state: String): String

    // --- React Methods ---

    @ReactMethod
    fun getLibraries(serverUrl: String, token: String, promise: Promise) {
        // Dispatchers.Default moves the blocking native call off the thread React Native uses for
        // module calls. The method returns at once, and the promise settles later from a worker
        // thread.
        scope.launch {
            try {
                val json = getLibraries(serverUrl, token)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                // Catching Throwable rather than Exception means Errors thrown by the native layer
                // also reject the promise under "JNI_ERROR" instead of escaping the coroutine.
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadMovies(serverUrl: String, token: String, libraryKey: String, limit: Int, offset: Int, promise: Promise) {
        scope.launch {
            try {
                // limit and offset pass through unchanged; no range or sign check happens on this
                // side.
                val json = loadMovies(serverUrl, token, libraryKey, limit, offset)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadTVShows(serverUrl: String, token: String, libraryKey: String, limit: Int, offset: Int, promise: Promise) {
        scope.launch {
            try {
                val json = loadTVShows(serverUrl, token, libraryKey, limit, offset)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadSeasons(serverUrl: String, token: String, showKey: String, promise: Promise) {
        scope.launch {
            try {
                val json = loadSeasons(serverUrl, token, showKey)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadEpisodes(serverUrl: String, token: String, seasonKey: String, promise: Promise) {
        scope.launch {
            try {
                val json = loadEpisodes(serverUrl, token, seasonKey)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getContinueWatching(serverUrl: String, token: String, limit: Int, promise: Promise) {
        scope.launch {
            try {
                val json = getContinueWatching(serverUrl, token, limit)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getRecentlyAdded(serverUrl: String, token: String, limit: Int, promise: Promise) {
        scope.launch {
            try {
                val json = getRecentlyAdded(serverUrl, token, limit)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getRecentlyReleased(serverUrl: String, token: String, limit: Int, promise: Promise) {
        scope.launch {
            try {
                val json = getRecentlyReleased(serverUrl, token, limit)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getLibraryHubs(serverUrl: String, token: String, libraryKey: String, limit: Int, promise: Promise) {
        scope.launch {
            try {
                val json = getLibraryHubs(serverUrl, token, libraryKey, limit)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun authenticate(serverUrl: String, token: String, promise: Promise) {
        scope.launch {
            try {
                val json = authenticate(serverUrl, token)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getVersions(serverUrl: String, token: String, ratingKey: String, promise: Promise) {
        scope.launch {
            try {
                val json = getVersions(serverUrl, token, ratingKey)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }
    
    @ReactMethod
    fun getMetadata(serverUrl: String, token: String, ratingKey: String, promise: Promise) {
        scope.launch {
            try {
                val json = getMetadata(serverUrl, token, ratingKey)
                resolveJson(json, promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun updateWatchProgress(serverUrl: String, token: String, ratingKey: String, positionMs: Int, state: String, promise: Promise) {
        scope.launch {
            try {
                val json = updateWatchProgress(serverUrl, token, ratingKey, positionMs, state)
                // Progress updates go through the same error check as the read calls, so a native
                // error payload rejects here too.
                resolveJson(json, promise) 
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    // Rejects results carrying an error object, resolves everything else as raw JSON
    private fun resolveJson(jsonString: String, promise: Promise) {
        // This is a plain substring test anywhere in the text, with exact spelling and no spaces.
        // For example, {"error":"x"} rejects, { "error": "x" } resolves, and a nested {"error":
        // inside a larger object also rejects.
        if (jsonString.contains("{\"error\":")) {
            // The whole JSON string becomes the rejection message, so JavaScript receives the
            // error object as text, not as a parsed value.
            promise.reject("PLEX_SWIFT_ERROR", jsonString)
        } else {
            // The promise resolves with the raw string, not a map, so the JavaScript caller must
            // parse it itself.
            promise.resolve(jsonString)
        }
    }
}
