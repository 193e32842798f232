/*
 * Exposes a native VOD engine to JavaScript as promise-returning methods, with the engine's
 * answers passed back as JSON strings. Each bridge method starts a coroutine on the shared scope,
 * calls the matching external function, and gives its string to resolveJson. resolveJson then
 * rejects or resolves the promise. Native errors reported inside the JSON are rejected with one
 * code, and exceptions thrown across the JNI call are rejected with another, so JavaScript can
 * tell the two apart.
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
 * Bridges the native VOD engine to React Native; each call runs on a background coroutine.
 */
class VODModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Dispatchers.Default keeps the blocking native calls off the bridge thread. SupervisorJob
     * means one call that fails does not cancel other calls still running on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    init {
        // This runs in the constructor, so it happens before any bridge method can reach an
        // external function.
        KDTVNativeLoader.ensureLoaded()
    }

    /**
     * React Native registers the module under this string, and JavaScript looks it up by the same
     * name.
     */
    override fun getName() = "VODModule"

    /**
     * Every external function returns one JSON string, and resolveJson classifies that string. For
     * the paged loaders, limit and offset pass straight through with no range check on this side.
     */
    external fun getCategories(sourceId: String, type: String): String
    external fun loadMovies(
        sourceId: String,
        categoryId: String?,
        limit: Int,
        offset: Int,
    ): String
    external fun loadTVShows(
        sourceId: String,
        categoryId: String?,
        limit: Int,
        offset: Int,
    ): String
    external fun getMovieDetail(
        sourceId: String,
        contentJson: String,
        forceRefresh: Boolean,
    ): String
    external fun getSeriesDetail(
        sourceId: String,
        contentJson: String,
        forceRefresh: Boolean,
    ): String
    external fun getSeriesDetailFocused(
        sourceId: String,
        contentJson: String,
        focusJson: String,
        forceRefresh: Boolean,
    ): String
    external fun getSeasonEpisodes(
        sourceId: String,
        contentJson: String,
        seasonKey: String,
    ): String
    external fun getPlaybackStreamInfo(
        sourceId: String,
        contentJson: String,
    ): String
    external fun search(sourceId: String, query: String, type: String, limit: Int): String

    // The native side reports failures as a JSON object starting with an "error" key.
    private fun resolveJson(jsonString: String, promise: Promise) {
        // This is an exact prefix test. A reply of {"error":"timeout"} is rejected, but { "error":
        // ...} with a space resolves as data, and so does an error key that is not first. The
        // rejection message is the whole JSON string, unparsed.
        if (jsonString.startsWith("{\"error\":")) {
            promise.reject("VOD_SWIFT_ERROR", jsonString)
            return
        }
        promise.resolve(jsonString)
    }

    @ReactMethod
    fun getVODCategories(sourceId: String, type: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(getCategories(sourceId, type), promise)
            } catch (e: Throwable) {
                // Catching Throwable also catches JVM Errors such as a failed native link. That
                // way the promise always settles, and the JNI_ERROR code keeps these failures
                // apart from VOD_SWIFT_ERROR.
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadVODMovies(
        sourceId: String,
        categoryId: String?,
        limit: Int,
        offset: Int,
        promise: Promise,
    ) {
        scope.launch {
            try {
                // A null categoryId reaches the native side unchanged. What null means there is
                // decided by the engine.
                resolveJson(loadMovies(sourceId, categoryId, limit, offset), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadVODTVShows(
        sourceId: String,
        categoryId: String?,
        limit: Int,
        offset: Int,
        promise: Promise,
    ) {
        scope.launch {
            try {
                resolveJson(loadTVShows(sourceId, categoryId, limit, offset), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getVODMovieDetail(sourceId: String, contentJson: String, forceRefresh: Boolean, promise: Promise) {
        scope.launch {
            try {
                // forceRefresh is passed as given, and any caching it affects lives on the native
                // side.
                resolveJson(getMovieDetail(sourceId, contentJson, forceRefresh), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getVODSeriesDetail(sourceId: String, contentJson: String, forceRefresh: Boolean, promise: Promise) {
        scope.launch {
            try {
                resolveJson(getSeriesDetail(sourceId, contentJson, forceRefresh), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getVODSeriesDetailFocused(
        sourceId: String,
        contentJson: String,
        focusJson: String,
        forceRefresh: Boolean,
        promise: Promise,
    ) {
        scope.launch {
            try {
                // focusJson is passed alongside contentJson as a separate string. Neither string
                // is checked or parsed here.
                resolveJson(
                    getSeriesDetailFocused(
                        sourceId,
                        contentJson,
                        focusJson,
                        forceRefresh,
                    ),
                    promise,
                )
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getVODSeasonEpisodes(
        sourceId: String,
        contentJson: String,
        seasonKey: String,
        promise: Promise,
    ) {
        scope.launch {
            try {
                // seasonKey goes through as an opaque string, so it must match whatever form the
                // native side expects.
                resolveJson(getSeasonEpisodes(sourceId, contentJson, seasonKey), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getVODPlaybackStreamInfo(sourceId: String, contentJson: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(getPlaybackStreamInfo(sourceId, contentJson), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun searchVOD(sourceId: String, query: String, type: String, limit: Int, promise: Promise) {
        scope.launch {
            try {
                // The query is passed through without trimming, and limit is not checked, so an
                // empty query or a zero limit is handled by the native engine.
                resolveJson(search(sourceId, query, type, limit), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }
}
