/*
 * Bridges search history to React Native in the same pattern: each method runs a native function
 * on a background coroutine and hands the returned JSON string to resolveJson. Recent and trending
 * lookups pass an optional category and a limit through unchanged. Adding records a query under an
 * optional category, and remove and clearAll delete entries. A thrown exception rejects with
 * JNI_ERROR, while returned error JSON rejects with SEARCH_HISTORY_SWIFT_ERROR.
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

class SearchHistoryModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * SupervisorJob keeps a failing launch from cancelling the scope, so later searches still run,
     * and the default dispatcher keeps native work off the calling thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    init {
        KDTVNativeLoader.ensureLoaded()
    }

    override fun getName() = "SearchHistoryModule"

    private fun resolveJson(jsonString: String, promise: Promise) {
        // Only a substring match: any returned text holding an error-key object, even nested, is
        // rejected whole; otherwise the string resolves without being parsed.
        if (jsonString.contains("{\"error\":")) {
            promise.reject("SEARCH_HISTORY_SWIFT_ERROR", jsonString)
        } else {
            promise.resolve(jsonString)
        }
    }

    /**
     * A null category and the limit reach native code exactly as JavaScript sent them, with no
     * checks here.
     */
    external fun getRecent(category: String?, limit: Int): String
    external fun getTrending(category: String?, limit: Int): String
    external fun add(query: String, category: String?): String
    external fun remove(id: String): String
    external fun clearAll(): String

    @ReactMethod
    fun getRecentSearches(category: String?, limit: Int, promise: Promise) {
        scope.launch {
            try { resolveJson(getRecent(category, limit), promise) } catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
        }
    }

    @ReactMethod
    fun getTrendingSearches(category: String?, limit: Int, promise: Promise) {
        scope.launch {
            try { resolveJson(getTrending(category, limit), promise) } catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
        }
    }

    @ReactMethod
    fun addSearch(query: String, category: String?, promise: Promise) {
        scope.launch {
            try { resolveJson(add(query, category), promise) } catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
        }
    }

    @ReactMethod
    fun removeSearch(id: String, promise: Promise) {
        scope.launch {
            try { resolveJson(remove(id), promise) } catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
        }
    }

    @ReactMethod
    fun clearAllSearches(promise: Promise) {
        scope.launch {
            // Errors thrown by clearAll and by resolveJson both land in this catch, so either one
            // rejects with JNI_ERROR.
            try { resolveJson(clearAll(), promise) } catch (e: Throwable) { promise.reject("JNI_ERROR", e) }
        }
    }
}
