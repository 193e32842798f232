/*
 * The timeshift package's one logger, backed by android.util.Log under one tag.
 */
package app.logging

import android.util.Log

class AppLog private constructor(private val tag: String) {
    fun info(message: String) {
        Log.i(tag, message)
    }

    fun warn(message: String) {
        Log.w(tag, message)
    }

    fun error(message: String) {
        Log.e(tag, message)
    }

    companion object {
        val instance = AppLog("Timeshift")
    }
}
