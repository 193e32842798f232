/*
 * Loads the native libraries behind the JNI calls at most once per process, even with concurrent
 * callers. ensureLoaded uses double-checked locking on two volatile fields, skipping the lock once
 * any outcome is recorded. A failure is logged, sent to Sentry and stored rather than thrown, so
 * callers carry on.
 */
package com.renrovia.core

import io.sentry.Sentry

/**
 * Loads the Swift runtime and KDTV native libraries once, in dependency order.
 * The first failure is remembered and reported; later calls do nothing.
 */
object KDTVNativeLoader {
    private const val TAG = "KDTVNativeLoader"
    @Volatile private var loaded = false
    @Volatile private var loadError: Throwable? = null

    fun ensureLoaded() {
        if (loaded || loadError != null) return
        synchronized(this) {
            if (loaded || loadError != null) return

            android.util.Log.e(TAG, "=== ensureLoaded() starting ===")

            // Each entry is listed after the libraries it depends on, with KDTVCore last.
            val runtime = listOf(
                "c++_shared",
                "swiftCore",
                "swiftAndroid",
                "BlocksRuntime",
                "dispatch",
                "swift_Concurrency",
                "swiftSwiftOnoneSupport",
                "swift_Volatile",
                "swift_Builtin_float",
                "swift_math",
                "swift_RegexParser",
                "swift_StringProcessing",
                "swiftRegexBuilder",
                "swiftObservation",
                "swiftSynchronization",
                "swiftDispatch",
                "_FoundationICU",
                "FoundationEssentials",
                "FoundationInternationalization",
                "FoundationNetworking",
                "Foundation",
                "KDTVCore"
            )

            for (lib in runtime) {
                try {
                    System.loadLibrary(lib)
                    android.util.Log.d(TAG, "✅ $lib")
                } catch (t: Throwable) {
                    android.util.Log.e(TAG, "❌ Failed to load $lib: ${t.javaClass.simpleName}: ${t.message}", t)
                    loadError = t
                    runCatching { Sentry.captureException(t) }
                    return
                }
            }

            loaded = true
            android.util.Log.i(TAG, "✅ All native libraries loaded")
        }
    }

    /**
     * This returns null both before any load attempt and after a successful load, so null alone
     * does not show that loading succeeded.
     */
    fun getLoadError(): Throwable? = loadError
}
