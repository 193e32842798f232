/*
 * Stores match-alert settings in one private preferences file opened through the application
 * context: a watched event id with an expiry time in epoch milliseconds, and a language tag that
 * the notifier reads to localize its texts.
 */
package app.ixtatro

import android.content.Context

/** Local match-alert state: the currently watched event and the last-saved in-app language. */
object IxtaTroPrefs {
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("kdtv_match_alerts", Context.MODE_PRIVATE)

    fun isWatching(context: Context, eventId: String?): Boolean {
        val id = eventId?.takeIf { it.isNotBlank() } ?: return false
        val prefs = prefs(context)
        // True only for a non-blank id equal to the stored one whose expiry is still in the
        // future; a missing expiry reads as 0, which counts as expired.
        return prefs.getString("watchingEventId", null) == id &&
            prefs.getLong("watchingUntil", 0L) > System.currentTimeMillis()
    }

    /**
     * A stored blank tag is treated the same as no language.
     */
    fun getLanguage(context: Context): String? = prefs(context)
        .getString("language", null)
        ?.takeIf { it.isNotBlank() }

    fun setLanguage(context: Context, tag: String) {
        prefs(context).edit().putString("language", tag).apply()
    }

    fun setWatching(context: Context, eventId: String?, untilMillis: Long) {
        prefs(context).edit().run {
            // A null or blank event id clears both watch keys together, so the id and the expiry
            // never go out of step.
            if (eventId.isNullOrBlank()) {
                remove("watchingEventId")
                remove("watchingUntil")
            } else {
                putString("watchingEventId", eventId)
                putLong("watchingUntil", untilMillis)
            }
            apply()
        }
    }
}
