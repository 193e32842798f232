/*
 * Keeps one process-wide timestamp of the latest user input and reports the time elapsed since it.
 */
package com.renrovia.core

import android.os.SystemClock

/**
 * Tracks the time of the last user input, on the uptime clock.
 */
object UserActivity {
    /**
     * The uptime clock excludes deep sleep and ignores wall-clock changes; 0 means no input has
     * been recorded yet.
     */
    @Volatile private var lastInputAt: Long = 0L

    /** Records that user input happened now. */
    fun noteInput() {
        lastInputAt = SystemClock.uptimeMillis()
    }

    /** Ms since the last input, or [Long.MAX_VALUE] if there has been none. */
    fun msSinceInput(): Long =
        if (lastInputAt == 0L) Long.MAX_VALUE else SystemClock.uptimeMillis() - lastInputAt
}
