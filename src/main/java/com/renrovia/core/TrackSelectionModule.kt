/*
 * Bridges audio and subtitle track selection to JavaScript: stored preferences, choosing tracks
 * for a request, available language options, and per-series or per-content overrides. Every bridge
 * method follows one pattern. It launches on the module's IO scope, calls the matching external
 * function, and settles the promise through resolveJson, which rejects error-shaped JSON; any
 * thrown Throwable becomes a JNI_ERROR rejection. Requests and results travel as JSON strings that
 * this module never parses.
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

/** React Native module for audio/subtitle track selection, backed by native code. */
class TrackSelectionModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    init {
        // Runs at construction, before any bridge call can reach the external functions.
        KDTVNativeLoader.ensureLoaded()
    }

    override fun getName(): String = "TrackSelectionModule"

    // Blocking JNI calls run on the IO dispatcher, off the JS thread; callers get Promises.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @ReactMethod
    fun loadPreferences(promise: Promise) {
        // Because of SupervisorJob, one failed launch does not cancel sibling calls on the scope,
        // even though each body already catches everything.
        scope.launch {
            try {
                resolveJson(getPreferences(), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun savePreferences(preferencesJson: String, promise: Promise) {
        // The JSON string is passed through unchanged; the promise resolves with whatever string
        // comes back.
        scope.launch {
            try {
                resolveJson(setPreferences(preferencesJson), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun select(requestJson: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(selectTracks(requestJson), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun loadLanguageOptions(promise: Promise) {
        scope.launch {
            try {
                resolveJson(languageOptions(), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    /**
     * All arguments go to recordOverride as given, nulls included; subtitlesDisabled is passed
     * separately from language.
     */
    @ReactMethod
    fun rememberOverride(
        kind: String,
        language: String?,
        subtitlesDisabled: Boolean,
        seriesId: String?,
        contentId: String?,
        promise: Promise,
    ) {
        scope.launch {
            try {
                resolveJson(
                    recordOverride(kind, language, subtitlesDisabled, seriesId, contentId),
                    promise,
                )
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    /**
     * Each external function returns a JSON string, which resolveJson inspects for an error
     * object.
     */
    external fun getPreferences(): String
    external fun setPreferences(preferencesJson: String): String
    external fun selectTracks(requestJson: String): String
    external fun languageOptions(): String
    external fun recordOverride(
        kind: String,
        language: String?,
        subtitlesDisabled: Boolean,
        seriesId: String?,
        contentId: String?,
    ): String

    /**
     * This is a substring check, so an error object nested anywhere in the string also rejects,
     * with code TRACKS_SWIFT_ERROR and the full JSON as the message.
     */
    private fun resolveJson(json: String, promise: Promise) {
        if (json.contains("{\"error\":")) {
            promise.reject("TRACKS_SWIFT_ERROR", json)
            return
        }
        promise.resolve(json)
    }
}
