/*
 * Loads the native core library and configures it once, when the module is created. It copies a
 * bundled CA file into internal storage and passes that path, the files and cache directories, and
 * this module as an error reporter to native init functions. It then registers lifecycle hooks
 * that flush native defaults on pause and destroy. All steps share one try block, so an
 * UnsatisfiedLinkError at any point skips the remaining steps and is only logged.
 */
package com.renrovia.core

import android.util.Log
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.io.File
import java.io.FileOutputStream

class SwiftCoreModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    init {
        try {
            KDTVNativeLoader.ensureLoaded()
            Log.i("SwiftCoreModule", "✅ Successfully loaded libKDTVCore.so")

            // Copy cacert.pem from assets to internal storage for SSL
            val certFile = File(reactContext.filesDir, "cacert.pem")
            // The copy overwrites any earlier file each time the module is created. A failure here
            // is logged, and setup continues with the same path.
            try {
                reactContext.assets.open("cacert.pem").use { input ->
                    FileOutputStream(certFile).use { output ->
                        input.copyTo(output)
                    }
                }
                Log.i("SwiftCoreModule", "✅ cacert.pem copied to ${certFile.absolutePath}")
            } catch (e: Exception) {
                Log.e("SwiftCoreModule", "❌ Failed to copy cacert.pem: ${e.message}")
            }

            // Initialize SSL certs in Swift with the path to cacert.pem
            val certPath = certFile.absolutePath
            // This receives the path whether or not the copy above succeeded.
            initializeCerts(certPath)
            Log.i("SwiftCoreModule", "SSL certificates initialized with: ${certFile.absolutePath}")

            // Initialize Storage in Swift with the app's internal storage path
            val storagePath = reactContext.filesDir.absolutePath
            val cacheBase = reactContext.cacheDir.absolutePath
            // The first argument is persistent app storage; the second is the cache directory,
            // which the system may clear.
            initializeStorage(storagePath, cacheBase)
            Log.i("SwiftCoreModule", "Storage path initialized with: $storagePath, cache base: $cacheBase")

            // Initialize analytics reporter
            initializeAnalytics(this)

            // Flush Swift's defaults on host pause/destroy, on a worker thread.
            reactContext.addLifecycleEventListener(object : LifecycleEventListener {
                override fun onHostResume() {}
                override fun onHostPause() {
                    // Pause fires every time the app leaves the foreground, so flushes can repeat,
                    // each on its own new thread.
                    flushDefaultsInBackground()
                }
                override fun onHostDestroy() {
                    flushDefaultsInBackground()
                }
            })
        } catch (e: UnsatisfiedLinkError) {
            Log.e("SwiftCoreModule", "❌ Failed to load native libraries: ${e.message}")
        }
    }

    private fun flushDefaultsInBackground() {
        // A new thread per flush keeps lifecycle callbacks from blocking. Any Throwable is logged
        // as a warning and does not escape the thread.
        Thread {
            try {
                flushDefaults()
            } catch (e: Throwable) {
                Log.w("SwiftCoreModule", "flushDefaults failed: ${e.message}")
            }
        }.start()
    }

    external fun flushDefaults()

    override fun getName() = "SwiftCoreModule"

    external fun initializeCerts(path: String)
    external fun initializeStorage(path: String, cacheBasePath: String)
    external fun initializeAnalytics(reporter: SwiftCoreModule)

    // Called from native code via JNI to report native errors
    @Suppress("unused")
    fun onNativeError(message: String, domain: String, code: Int) {
        Log.e("SwiftCoreNative", "⚠️ Error from Swift [$domain]: $message (Code: $code)")
    }
}
