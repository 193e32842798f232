/*
 * Exposes a native playlist library to React Native JavaScript. Each bridge method launches a
 * coroutine on the shared background scope, calls the matching external function with the JS
 * arguments, and passes the returned String to resolveJson. resolveJson then resolves or rejects
 * the Promise based on the text of that String. If the native call throws, the Promise is rejected
 * with code JNI_ERROR instead. JS always receives raw JSON text, never a parsed object.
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

// React Native bridge to the native playlist library via JNI.
//
// Every bridge method runs its JNI call on a background coroutine and resolves
// the Promise with the JSON result string, or rejects it on error.

class PlaylistModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * This runs when the module is constructed, before any bridge method can launch a call to an
     * external function. If the native symbols are not bound, those calls throw
     * UnsatisfiedLinkError, and the catch blocks turn that into a JNI_ERROR rejection.
     */
    init {
        KDTVNativeLoader.ensureLoaded()
    }

    /**
     * React Native registers the module under this string, so JavaScript reaches it as
     * NativeModules.PlaylistModule. Renaming it breaks every JS caller.
     */
    override fun getName() = "PlaylistModule"

    /**
     * Dispatchers.Default keeps blocking JNI work off the bridge thread. With SupervisorJob, one
     * failed child does not cancel the scope, so later calls still launch. Calls run concurrently,
     * so two calls issued back to back may settle in either order.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    @ReactMethod
    fun loadPlaylistData(id: String, forceReload: Boolean, promise: Promise) {
        scope.launch {
            try {
                resolveJson(loadData(id, forceReload), promise)
            } catch (e: Throwable) {
                // This catches Throwable rather than Exception, so JNI-level Errors also reject
                // the Promise. Otherwise the Promise would be left pending forever.
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    // ── Getters ──────────────────────────────────────────────────────────────

    @ReactMethod
    fun getAllPlaylists(promise: Promise) {
        scope.launch {
            try {
                resolveJson(getAll(), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun checkPlaylistForVOD(id: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(checkForVOD(id), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun getActiveSelection(promise: Promise) {
        scope.launch {
            try {
                // With zero arguments, Kotlin picks the external getActiveSelection() declared
                // below, not this one-parameter bridge method, so the call is not recursive.
                resolveJson(getActiveSelection(), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun setActiveSelection(liveId: String?, vodId: String?, promise: Promise) {
        scope.launch {
            try {
                // Likewise, two arguments select the external overload rather than this method. A
                // null liveId or vodId is passed to JNI as a null string reference.
                resolveJson(setActiveSelection(liveId, vodId), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun deletePlaylist(id: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(delete(id), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    // ── Adders ───────────────────────────────────────────────────────────────

    @ReactMethod
    fun addXtreamPlaylist(name: String, url: String, user: String, pass: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(addXtream(name, url, user, pass), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun addM3UPlaylist(name: String, url: String, epg: String?, promise: Promise) {
        scope.launch {
            try {
                resolveJson(addM3U(name, url, epg), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun addPlexPlaylist(name: String, url: String, token: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(addPlex(name, url, token), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun addEmbyPlaylist(name: String, url: String, token: String, user: String, libraryIds: String?, promise: Promise) {
        scope.launch {
            try {
                // Emby, Jellyfin and Silo take identical parameters and differ only in which
                // external function they call. libraryIds is one optional String, not an array.
                resolveJson(addEmby(name, url, token, user, libraryIds), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun addJellyfinPlaylist(name: String, url: String, token: String, user: String, libraryIds: String?, promise: Promise) {
        scope.launch {
            try {
                resolveJson(addJellyfin(name, url, token, user, libraryIds), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun addSiloPlaylist(name: String, url: String, token: String, user: String, libraryIds: String?, promise: Promise) {
        scope.launch {
            try {
                resolveJson(addSilo(name, url, token, user, libraryIds), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun addStremioPlaylist(name: String, url: String, promise: Promise) {
        scope.launch {
            try {
                resolveJson(addStremio(name, url), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    // ── Updater ──────────────────────────────────────────────────────────────

    @ReactMethod
    fun updatePlaylist(id: String, configJson: String, xtreamPass: String?, promise: Promise) {
        scope.launch {
            try {
                // configJson is forwarded as text without being parsed here, and xtreamPass may be
                // null.
                resolveJson(update(id, configJson, xtreamPass), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    // ── LiveIndex ────────────────────────────────────────────────────────────

    @ReactMethod
    fun liveIndexPrepareData(id: String, forceReload: Boolean, promise: Promise) {
        scope.launch {
            try {
                // This module keeps no cache of its own, so forceReload alone tells the native
                // side whether to rebuild.
                resolveJson(liveIndexPrepare(id, forceReload), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun liveIndexChannels(id: String, category: String, offset: Int, limit: Int, promise: Promise) {
        scope.launch {
            try {
                // No range check is made here. For example, offset 50 with limit 25 requests items
                // 50 to 74, and zero or negative values reach the native side unchanged.
                resolveJson(liveIndexGetChannels(id, category, offset, limit), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun liveIndexSearchChannels(id: String, query: String, limit: Int, promise: Promise) {
        scope.launch {
            try {
                resolveJson(liveIndexSearch(id, query, limit), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    @ReactMethod
    fun liveIndexFind(id: String, idsJson: String, promise: Promise) {
        scope.launch {
            try {
                // idsJson is not validated here, so malformed input surfaces only as a native
                // error object or a thrown error.
                resolveJson(liveIndexFindChannels(id, idsJson), promise)
            } catch (e: Throwable) {
                promise.reject("JNI_ERROR", e)
            }
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────────────

    /** Resolve the promise with the native JSON result, or reject it if the result is an error object. */
    private fun resolveJson(jsonString: String, promise: Promise) {
        // A failed native call returns {"error":"..."}
        if (jsonString.contains("{\"error\":")) {
            // The check is a substring test. For example, {"error":"timeout"} rejects with code
            // PLAYLIST_SWIFT_ERROR and the whole JSON text as the message, while [{"id":"a"}]
            // resolves. Any result containing the marker anywhere in its text is rejected.
            promise.reject("PLAYLIST_SWIFT_ERROR", jsonString)
        } else {
            // The Promise resolves with the unparsed string, so the JS side must call JSON.parse
            // on it.
            promise.resolve(jsonString)
        }
    }

    // ── JNI native declarations ──────────────────────────────────────────────
    external fun loadData(id: String, forceReload: Boolean): String
    /**
     * JNI binds each external function to a native symbol derived from the package, class and
     * method name. Renaming or moving one breaks the link when it is first called, not at compile
     * time.
     */
    external fun getAll(): String
    external fun checkForVOD(id: String): String
    external fun getActiveSelection(): String
    external fun setActiveSelection(liveId: String?, vodId: String?): String
    external fun delete(id: String): String
    external fun addXtream(name: String, url: String, user: String, pass: String): String
    external fun addM3U(name: String, url: String, epg: String?): String
    external fun addPlex(name: String, url: String, token: String): String
    external fun addEmby(name: String, url: String, token: String, user: String, libraryIds: String?): String
    external fun addJellyfin(name: String, url: String, token: String, user: String, libraryIds: String?): String
    external fun addSilo(name: String, url: String, token: String, user: String, libraryIds: String?): String
    external fun addStremio(name: String, url: String): String
    external fun update(id: String, configJson: String, xtreamPass: String?): String
    external fun liveIndexPrepare(id: String, forceReload: Boolean): String
    external fun liveIndexGetChannels(id: String, category: String, offset: Int, limit: Int): String
    external fun liveIndexSearch(id: String, query: String, limit: Int): String
    external fun liveIndexFindChannels(id: String, idsJson: String): String
}
