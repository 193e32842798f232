/*
 * Bridges JavaScript calls to a native EPG library and an XMLTV stream importer, returning every
 * result to JS as a JSON string through a Promise. Each React method launches on a background IO
 * scope and falls back to a cache-directory database file when no path is given. It then calls a
 * JNI function, or EPGStreamImporter for URLs, and hands the string to resolveJson. resolveJson
 * turns native error payloads into rejections. URL imports also stream progress to JS as
 * EPGImportProgress events.
 */
package com.renrovia.core

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File

/**
 * EPG native module.
 */
class EPGModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    init {
        // Loading the native library at construction binds the external functions before any React
        // method can call them.
        KDTVNativeLoader.ensureLoaded()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Dispatchers.IO keeps
     * blocking native work off the bridge thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Default database path in the app's cache directory, evaluated lazily
    private val defaultDbPath by lazy {
        File(reactApplicationContext.cacheDir, "epg_database.sqlite").absolutePath
    }

    override fun getName(): String {
        return "EPGModule"
    }

    // External JNI functions
    external fun initialize(dbPath: String): String
    external fun parseAndStore(xmlPath: String, dbPath: String): String
    /**
     * Times arrive as Long here, so the React method converts the JS numbers before calling.
     */
    external fun getProgramsForRange(channelIdsJson: String, startTime: Long, endTime: Long, dbPath: String, prioritizedSourceIdsJson: String?): String
    external fun getCurrentPrograms(channelIdsJson: String, dbPath: String, prioritizedSourceIdsJson: String?): String

    @ReactMethod
    fun initializeEPG(dbPath: String?, promise: Promise) {
        scope.launch {
            try {
                val path = dbPath ?: defaultDbPath
                val result = initialize(path)
                resolveJson(result, promise)
            } catch (throwable: Throwable) {
                // Catching Throwable, not only Exception, also covers JNI errors, so the promise
                // is always settled.
                promise.reject("JNI_ERROR", throwable)
            }
        }
    }

    @ReactMethod
    fun loadEPGFromURL(url: String, dbPath: String?, sourceId: String?, promise: Promise) {
        scope.launch {
            try {
                // nativeBegin takes no database path, so a given path is opened first, as
                // initializeEPG opens it, and later queries on that path find the guide.
                if (dbPath != null) {
                    val opened = initialize(dbPath)
                    if (opened.startsWith("{\"error\":")) {
                        resolveJson(opened, promise)
                        return@launch
                    }
                }
                // The Progress callback runs for each progress report the importer makes and is
                // forwarded unchanged to emitProgress, tagged with the source URL.
                val download = EPGStreamImporter.import(
                    url,
                    sourceId,
                    reactApplicationContext.cacheDir,
                    EPGStreamImporter.Progress { bytes, total, parsed ->
                        emitProgress(url, bytes, total, parsed)
                    }
                )
                resolveJson(download, promise)
            } catch (throwable: Throwable) {
                promise.reject("JNI_ERROR", throwable)
            }
        }
    }

    @ReactMethod
    fun parseAndStoreEPG(xmlPath: String, dbPath: String?, promise: Promise) {
        scope.launch {
            try {
                val path = dbPath ?: defaultDbPath
                val result = parseAndStore(xmlPath, path)
                resolveJson(result, promise)
            } catch (throwable: Throwable) {
                promise.reject("JNI_ERROR", throwable)
            }
        }
    }

    @ReactMethod
    fun getProgramsForRange(channelIds: String, startTime: Double, endTime: Double, dbPath: String?, prioritizedSourceIdsJson: String?, promise: Promise) {
        scope.launch {
            try {
                val path = dbPath ?: defaultDbPath
                val result = getProgramsForRange(
                    channelIds,
                    startTime.toLong(),
                    endTime.toLong(),
                    path,
                    prioritizedSourceIdsJson
                )
                resolveJson(result, promise)
            } catch (throwable: Throwable) {
                promise.reject("JNI_ERROR", throwable)
            }
        }
    }

    @ReactMethod
    fun getCurrentPrograms(channelIds: String, dbPath: String?, prioritizedSourceIdsJson: String?, promise: Promise) {
        scope.launch {
            try {
                val path = dbPath ?: defaultDbPath
                val result = getCurrentPrograms(channelIds, path, prioritizedSourceIdsJson)
                resolveJson(result, promise)
            } catch (throwable: Throwable) {
                promise.reject("JNI_ERROR", throwable)
            }
        }
    }

    /**
     * Emit an EPG import progress event to JS.
     */
    private fun emitProgress(url: String, bytesRead: Long, totalBytes: Long, bytesParsed: Long) {
        // Events are dropped when no React instance is running, because getJSModule needs a live
        // instance to deliver them.
        if (!reactApplicationContext.hasActiveReactInstance()) return
        val params: WritableMap = Arguments.createMap().apply {
            putString("url", url)
            // WritableMap has no long type, so counts are sent as doubles; values above 2^53 lose
            // precision.
            putDouble("bytes", bytesRead.toDouble())
            putDouble("total", totalBytes.toDouble())
            putDouble("parsed", bytesParsed.toDouble())
        }
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("EPGImportProgress", params)
    }

    /**
     * Resolve a JSON-bearing promise. Results starting with `{"error":`
     * are rejected instead of resolved.
     */
    private fun resolveJson(json: String, promise: Promise) {
        // The match is an exact prefix, so {"error":"x"} is rejected with the whole JSON as the
        // message, while { "error": "x"} with a space would be resolved.
        if (json.startsWith("{\"error\":")) {
            promise.reject("EPG_SWIFT_ERROR", json)
        } else {
            promise.resolve(json)
        }
    }
}
