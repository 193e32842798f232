/*
 * Exposes native account, profile, library, addon and watch-history operations to React Native
 * JavaScript as promise-returning methods. Each bridge method launches a coroutine on the module's
 * IO scope and calls a matching external function, which returns a JSON string. It then hands that
 * string to resolveJson, which either rejects or resolves the promise. Any Throwable from the
 * native call rejects with code JNI_ERROR instead. Calls are not serialized, so several native
 * operations may run at once, and their results arrive in whatever order they finish.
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
 * One instance owns one coroutine scope, and every promise it receives is settled exactly once, by
 * resolveJson or by the catch block.
 */
class DashboardModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    init {
        // Runs at construction, so the native library is loaded before any bridge method can reach
        // the external functions below; calling an unbound external function throws
        // UnsatisfiedLinkError.
        KDTVNativeLoader.ensureLoaded()
    }

    /**
     * JavaScript finds this module under this exact string in NativeModules, so renaming it breaks
     * every caller.
     */
    override fun getName(): String = "DashboardModule"

    /**
     * The native calls block, so Dispatchers.IO keeps them off the bridge thread; SupervisorJob
     * keeps one failed coroutine from cancelling the scope or its sibling calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @ReactMethod
    fun dashboardLinkDevice(promise: Promise) {
        scope.launch {
            // Catching Throwable, not just Exception, also turns JVM errors such as
            // UnsatisfiedLinkError into a rejected promise, so the JavaScript caller never waits
            // forever.
            try { resolveJson(linkDevice(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardSignInWithCustomToken(token: String, promise: Promise) {
        scope.launch {
            try { resolveJson(signInWithCustomToken(token), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardGetStatus(promise: Promise) {
        scope.launch {
            try { resolveJson(getStatus(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPushProfile(json: String, promise: Promise) {
        scope.launch {
            // Kotlin picks the one-argument external overload here, not this two-argument bridge
            // method, so the call does not recurse.
            try { resolveJson(dashboardPushProfile(json), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardDeleteProfile(profileId: String, promise: Promise) {
        scope.launch {
            try { resolveJson(dashboardDeleteProfile(profileId), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPullProfiles(promise: Promise) {
        scope.launch {
            // The zero-argument call binds to the external function, because this bridge method's
            // own signature takes a Promise.
            try { resolveJson(dashboardPullProfiles(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPushPlaylistEditorPreferences(json: String, promise: Promise) {
        scope.launch {
            try { resolveJson(dashboardPushPlaylistEditorPreferences(json), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPushProfileSettings(alwaysAskAtLaunch: Boolean, promise: Promise) {
        scope.launch {
            // The Boolean from JavaScript goes to native unchanged, with no string conversion.
            try { resolveJson(dashboardPushProfileSettings(alwaysAskAtLaunch), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPullProfileSettings(promise: Promise) {
        scope.launch {
            try { resolveJson(dashboardPullProfileSettings(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPullCollectionsLayout(promise: Promise) {
        scope.launch {
            try { resolveJson(dashboardPullCollectionsLayout(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPushCollectionsLayout(json: String, promise: Promise) {
        scope.launch {
            try { resolveJson(dashboardPushCollectionsLayout(json), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardSignOut(promise: Promise) {
        scope.launch {
            try { resolveJson(signOut(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPairTV(code: String, promise: Promise) {
        scope.launch {
            // The pairing code goes through as received; any format checking happens in native
            // code or not at all.
            try { resolveJson(pairTv(code), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardSignIn(email: String, password: String, promise: Promise) {
        scope.launch {
            // Email and password go to native as plain Strings and are never stored in this class.
            try { resolveJson(signIn(email, password), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardCreateAccount(email: String, password: String, promise: Promise) {
        scope.launch {
            try { resolveJson(createAccount(email, password), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardSubscriptionDetails(promise: Promise) {
        scope.launch {
            try { resolveJson(subscriptionDetails(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardSyncNow(promise: Promise) {
        scope.launch {
            try { resolveJson(syncNow(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPullAddons(promise: Promise) {
        scope.launch {
            try { resolveJson(dashboardPullAddons(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPushAllAddons(json: String, promise: Promise) {
        scope.launch {
            try { resolveJson(dashboardPushAllAddons(json), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardSyncEPGSources(json: String, promise: Promise) {
        scope.launch {
            try { resolveJson(dashboardSyncEPGSources(json), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun dashboardPullDeletedProfiles(promise: Promise) {
        scope.launch {
            try { resolveJson(dashboardPullDeletedProfiles(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun libraryPull(promise: Promise) {
        scope.launch {
            try { resolveJson(pullLibrary(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun libraryPushItem(json: String, promise: Promise) {
        scope.launch {
            try { resolveJson(pushLibraryItem(json), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun libraryDeleteItem(key: String, promise: Promise) {
        scope.launch {
            try { resolveJson(deleteLibraryItem(key), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun removeSyncedPlaylist(localId: String, everywhere: Boolean, promise: Promise) {
        scope.launch {
            // The everywhere flag is passed through untouched, and native code alone decides what
            // it changes.
            try { resolveJson(dashboardRemoveSyncedPlaylist(localId, everywhere), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun showHiddenPlaylist(docIdsJson: String, promise: Promise) {
        scope.launch {
            // docIdsJson stays an unparsed string here, so a malformed list fails, if at all,
            // inside native code.
            try { resolveJson(dashboardShowHiddenPlaylist(docIdsJson), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun cleanUpWatchHistory(promise: Promise) {
        scope.launch {
            try { resolveJson(watchHistoryCleanup(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun repairWatchProgressFromThisDevice(promise: Promise) {
        scope.launch {
            try { resolveJson(dashboardRepairWatchProgress(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun pruneWatchHistoryOlderThan(cutoffEpochSeconds: Double, promise: Promise) {
        scope.launch {
            // The React Native bridge delivers JavaScript numbers as Double, so the cutoff passes
            // through without conversion, and any fractional seconds reach native code.
            try { resolveJson(watchHistoryPruneOlderThan(cutoffEpochSeconds), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun profileGetActive(promise: Promise) {
        scope.launch {
            // This bridge method and the external function share a name, and overload resolution
            // by arity selects the zero-argument native call.
            try { resolveJson(profileGetActive(), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    @ReactMethod
    fun profileSetActive(profileId: String, promise: Promise) {
        scope.launch {
            // This call resolves to the one-String external overload, not to this two-argument
            // method.
            try { resolveJson(profileSetActive(profileId), promise) } catch (t: Throwable) { promise.reject("JNI_ERROR", t) }
        }
    }

    // Rejects results that are an error object, resolves everything else as-is
    private fun resolveJson(jsonString: String, promise: Promise) {
        // The error check needs both conditions. For example, {"error":"x"} is rejected.
        // {"ok":true,"error":null} resolves, because it does not start with the error key.
        // {"error" : 1} also resolves, because a space before the colon fails the contains check.
        if (jsonString.contains("\"error\":") && jsonString.startsWith("{\"error\"")) {
            // The code DASHBOARD_ERROR tells a native-reported failure apart from a thrown
            // JNI_ERROR, and the raw JSON becomes the rejection message for JavaScript to parse.
            promise.reject("DASHBOARD_ERROR", jsonString)
        } else {
            // The promise resolves with the JSON text itself, not a parsed map, so JavaScript must
            // call JSON.parse on it.
            promise.resolve(jsonString)
        }
    }

    // Native implementations, each returning a JSON string
    external fun linkDevice(): String
    /**
     * These externals are public, so Kotlin code can call them directly; such calls skip the
     * promise wrapper and block the caller's thread.
     */
    external fun signInWithCustomToken(token: String): String
    external fun getStatus(): String
    external fun dashboardPushProfile(json: String): String
    external fun dashboardPushProfileSettings(alwaysAskAtLaunch: Boolean): String
    external fun dashboardPullProfileSettings(): String
    external fun dashboardRemoveSyncedPlaylist(localId: String, everywhere: Boolean): String
    external fun dashboardShowHiddenPlaylist(docIdsJson: String): String
    external fun dashboardPullCollectionsLayout(): String
    external fun dashboardPushCollectionsLayout(json: String): String
    external fun dashboardDeleteProfile(profileId: String): String
    external fun dashboardPullProfiles(): String
    external fun signOut(): String
    external fun pairTv(code: String): String
    /**
     * Sign-in and account creation take the same email and password pair, and both return JSON
     * that goes through the same error check.
     */
    external fun signIn(email: String, password: String): String
    external fun createAccount(email: String, password: String): String
    external fun subscriptionDetails(): String
    external fun syncNow(): String
    external fun dashboardPullAddons(): String
    external fun dashboardPushAllAddons(json: String): String
    external fun dashboardSyncEPGSources(json: String): String
    external fun dashboardPullDeletedProfiles(): String
    external fun dashboardPushPlaylistEditorPreferences(json: String): String
    external fun pullLibrary(): String
    external fun pushLibraryItem(json: String): String
    external fun deleteLibraryItem(key: String): String
    external fun watchHistoryCleanup(): String
    external fun dashboardRepairWatchProgress(): String
    /**
     * The Double parameter matches what the bridge method receives from JavaScript, so no
     * narrowing happens on the Kotlin side.
     */
    external fun watchHistoryPruneOlderThan(cutoffEpochSeconds: Double): String
    external fun profileGetActive(): String
    /**
     * Both profile functions return JSON strings, so callers get active-profile results through
     * the same resolve or reject path as every other operation.
     */
    external fun profileSetActive(profileId: String): String
}
