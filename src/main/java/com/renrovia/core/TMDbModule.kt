/*
 * Exposes a TMDb movie-details lookup to JavaScript. The bridge method runs the native fetch in an
 * IO coroutine and settles the promise with the returned JSON string: resolveJson turns
 * error-shaped JSON into a rejection, and a thrown Throwable becomes a JNI_ERROR rejection.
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

/** React Native module for TMDb movie details, backed by native code. */
class TMDbModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    init {
        // Runs on construction, so it always precedes any call to the external function below.
        KDTVNativeLoader.ensureLoaded()
    }

    override fun getName(): String = "TMDbModule"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @ReactMethod
    fun fetchMovieDetails(apiKey: String, title: String, year: Int, tmdbId: String?, promise: Promise) {
        scope.launch {
            try {
                // Overloads are resolved by arity: this four-argument call targets the external
                // function, not the enclosing bridge method.
                resolveJson(fetchMovieDetails(apiKey, title, year, tmdbId), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    external fun fetchMovieDetails(
        apiKey: String,
        title: String,
        year: Int,
        tmdbId: String?,
    ): String

    /**
     * A response containing the substring {"error": anywhere, such as {"error":"not found"}, is
     * rejected with the whole JSON as its message; any other string resolves unchanged.
     */
    private fun resolveJson(json: String, promise: Promise) {
        if (json.contains("{\"error\":")) {
            promise.reject("TMDB_SWIFT_ERROR", json)
            return
        }
        promise.resolve(json)
    }
}
