/*
 * Persists the selected theme key and accent colour in a private SharedPreferences file and
 * reports the theme to JavaScript as startup constants. setTheme writes synchronously and can
 * stamp a resume timestamp. In the next process, the lazily built boot constants read and clear
 * that stamp, exposing whether the launch follows a recent theme change. Native code reads the
 * accent through the companion's accentColor, which caches the parsed value in a static field that
 * setTheme clears.
 */
package com.renrovia.core

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Theme + restart-resume flag.
 *
 * The chosen theme key and accent colour are stored in SharedPreferences, so
 * [getConstants] can report them synchronously at boot. The [KEY_RESUME_AT]
 * timestamp marks "we just changed theme; this launch resumes", and is
 * reported as `resumedAfterThemeChange` when it lies within [RESUME_WINDOW_MS].
 *
 * Read the resolved [getConstants] on boot, write via [setTheme].
 */
class ThemeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ThemeModule"

    /**
     * Resolved once, lazily. The resume flag is read + cleared here, so it is
     * visible to the first read only and gone by any later launch.
     */
    private val bootConstants: Map<String, Any> by lazy {
        val p = prefs(reactApplicationContext)
        // 0 doubles as "no stamp", since it is the default when the key is absent.
        val resumeAt = p.getLong(KEY_RESUME_AT, 0L)
        // The stamp is cleared whether or not it is still fresh, so it is consumed once. apply()
        // is enough because the value has already been read into resumeAt.
        if (resumeAt != 0L) p.edit().remove(KEY_RESUME_AT).apply()
        // Example: a stamp set 10,000 ms ago gives true, and one set 20,000 ms ago exceeds the
        // 15,000 ms window and gives false. A negative difference, from a wall clock moved
        // backwards, also gives false.
        val fresh = resumeAt != 0L &&
            System.currentTimeMillis() - resumeAt in 0..RESUME_WINDOW_MS
        // getString is typed nullable, hence the fallback below, because the map's values must be
        // non-null.
        val theme = p.getString(KEY_THEME, "")
        mapOf(
            "themeKey" to (theme ?: ""),
            "resumedAfterThemeChange" to fresh,
        )
    }

    /**
     * Every call returns the same map, so the resume flag reflects only this instance's first
     * read.
     */
    override fun getConstants(): Map<String, Any> = bootConstants

    /**
     * Persist the chosen theme. [resumeAfterReload] stamps [KEY_RESUME_AT] so
     * the next launch reports that it resumes after a theme change.
     */
    @ReactMethod
    fun setTheme(
        themeKey: String,
        accentColor: String,
        resumeAfterReload: Boolean,
        promise: Promise,
    ) {
        val editor = prefs(reactApplicationContext).edit()
            .putString(KEY_THEME, themeKey)
            .putString(KEY_ACCENT, accentColor)
        if (resumeAfterReload) editor.putLong(KEY_RESUME_AT, System.currentTimeMillis())
        // commit() (synchronous) so the values are on disk before the promise resolves.
        val ok = editor.commit()
        cachedAccent = null // accent changed — recompute on next read.
        promise.resolve(ok)
    }

    companion object {
        private const val PREFS = "kdtv_theme"
        private const val KEY_THEME = "themeKey"
        private const val KEY_ACCENT = "accentColor"
        private const val KEY_RESUME_AT = "resumeAt"

        /** A resume flagged longer ago than this is treated as a normal launch. */
        private const val RESUME_WINDOW_MS = 15_000L

        private const val DEFAULT_ACCENT = "#64D2FF"

        @Volatile
        private var cachedAccent: Int? = null

        /**
         * Going through applicationContext yields the same preferences file whichever Context is
         * passed in.
         */
        private fun prefs(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** Stored accent colour (or the default), cached until the next [setTheme]. */
        fun accentColor(context: Context): Int {
            cachedAccent?.let { return it }
            val hex = prefs(context).getString(KEY_ACCENT, null) ?: DEFAULT_ACCENT
            // An unparseable stored string, such as "blue-ish", falls back to the default colour
            // instead of throwing to the caller.
            val color = try {
                Color.parseColor(hex)
            } catch (_: IllegalArgumentException) {
                Color.parseColor(DEFAULT_ACCENT)
            }
            cachedAccent = color
            return color
        }
    }
}
