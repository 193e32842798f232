/*
 * Turns a match push message, given as a string map, into a posted notification; showAlert is the
 * entry point. It first makes sure the channel exists, then uses buildContent under the in-app
 * language to choose a title and body from the message type. Next it derives a per-match tag and a
 * notification id, and drops updates for alerts that are no longer posted. Last, it attaches open
 * and watch intents that carry the whole message. Only requestCounter is shared between calls: it
 * supplies ids for alerts that have no alertKey.
 */
package app.ixtatro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.renrovia.MainActivity
import com.renrovia.R
import com.renrovia.core.ThemeModule
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/** Builds and posts a match push notification on the dedicated `match_alerts` channel. */
object IxtaTroNotifier {

    /**
     * Seeded from the epoch seconds masked to the low 28 bits, so the counter starts non-negative
     * and no higher than 268435455; each alert without a key takes the next value, so it never
     * replaces an earlier alert.
     */
    private val requestCounter = AtomicInteger((System.currentTimeMillis() / 1000).toInt() and 0x0FFFFFFF)
    /**
     * Match-over types: alerts of these types get no watch action.
     */
    private val finishedTypes = setOf("fullTime", "postponed")

    /** Returns (title, body) for the alert, or null when the event should be ignored. */
    private fun buildContent(context: Context, data: Map<String, String>): Pair<String, String>? {
        val home = data["homeTeam"].orEmpty()
        val away = data["awayTeam"].orEmpty()
        val homeScore = data["homeScore"].orEmpty()
        val awayScore = data["awayScore"].orEmpty()
        val fixture = context.getString(R.string.match_alert_fixture, home, away)
        // Example: teams A and B with scores 2 and 1 give "A 2–1 B"; blank scores still leave the
        // dash, as in "A – B".
        val score = "$home $homeScore–$awayScore $away"
        // Any side value other than home or away yields null, which changes the goal fallback text
        // and the red-card wording.
        val side = when (data["side"]) {
            "home" -> home
            "away" -> away
            else -> null
        }
        // Example goal fallback: minute 23' with side home and team A gives "⚽ 23' A"; blank parts
        // are filtered out.
        val minute = data["minute"].orEmpty()
        // A missing or unknown type returns null, so showAlert posts nothing. A goalscorer event
        // also returns null when formatScorers has no lines.
        return when (data["type"]) {
            "reminder" -> {
                val league = data["league"].orEmpty()
                // The league-specific reminder body is used only when a non-blank league is
                // present.
                fixture to if (league.isBlank()) context.getString(R.string.match_alert_reminder_body)
                else context.getString(R.string.match_alert_reminder_body_league, league)
            }
            "lineups" -> fixture to context.getString(R.string.match_alert_lineups_body)
            "kickoff" -> score to context.getString(R.string.match_alert_kickoff_body)
            "halfTime" -> score to context.getString(R.string.match_alert_half_time_body)
            "secondHalf" -> score to context.getString(R.string.match_alert_second_half_body)
            "fullTime" -> score to context.getString(R.string.match_alert_full_time_body)
            // Without a scorer list, falls back to the minute and the scoring side.
            "goal" ->
                score to (formatScorers(context, data["scorers"]) ?: ("⚽ " + listOf(
                    minute, side,
                ).filter { !it.isNullOrBlank() }.joinToString(" ")))
            "goalscorer" -> score to (formatScorers(context, data["scorers"]) ?: return null)
            "goalDisallowed" -> score to context.getString(R.string.match_alert_disallowed_goal_body)
            "redCard" -> {
                val player = data["player"].orEmpty()
                // Picks the most specific wording: the named variant needs both a player and a
                // resolved side.
                val card = when {
                    player.isNotBlank() && side != null -> context.getString(R.string.match_alert_red_card_body_named, player, side)
                    side != null -> context.getString(R.string.match_alert_red_card_body_team, side)
                    else -> context.getString(R.string.match_alert_red_card_body)
                }
                // The minute is appended after a space only when one is present.
                score to if (minute.isNotBlank()) "$card $minute" else card
            }
            "postponed" -> fixture to context.getString(R.string.match_alert_postponed_body)
            else -> null
        }
    }

    private fun isNotificationActive(context: Context, tag: String, id: Int): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        // A failure to read the active notifications counts as not active, and showAlert then
        // drops any update.
        return try { manager.activeNotifications.any { it.tag == tag && it.id == id } } catch (_: Exception) { false }
    }

    /** Per-alert deep-link intent — MUST target this match. */
    private fun createActionIntent(
        context: Context,
        action: String,
        payload: String,
        groupTag: String,
        notificationId: Int,
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            // Each action gets its own intent action string, for example watch becomes the suffix
            // WATCH, so the open and watch intents stay distinct.
            this.action = "com.renrovia.MATCH_ALERT_${action.uppercase()}"
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("com.renrovia.ixtaTro.action", action)
            putExtra("com.renrovia.ixtaTro.payload", payload)
            putExtra("com.renrovia.ixtaTro.tag", groupTag)
            putExtra("com.renrovia.ixtaTro.id", notificationId)
        }
        // The request code keeps the two intents from colliding. Example: id 10 gives 20 for open
        // and 21 for watch. FLAG_UPDATE_CURRENT refreshes the extras when the same code is reused.
        return PendingIntent.getActivity(
            context, notificationId * 2 + if (action == "watch") 1 else 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Wraps [context] in the in-app language so alert strings follow the picker. */
    private fun localizedContext(context: Context): Context {
        // With no saved language, the caller's context is returned unchanged.
        val tag = IxtaTroPrefs.getLanguage(context) ?: return context
        val config = android.content.res.Configuration(context.resources.configuration)
        config.setLocale(java.util.Locale.forLanguageTag(tag))
        return context.createConfigurationContext(config)
    }

    /** Scorer-list body: one line per scorer, own goal/pen marked. */
    private fun formatScorers(context: Context, json: String?): String? {
        // Null, blank or unparsable JSON returns null; for goal this leads to the fallback text,
        // for goalscorer to no alert at all.
        if (json.isNullOrBlank()) return null
        val array = try { org.json.JSONArray(json) } catch (_: Exception) { return null }
        return (0 until array.length()).mapNotNull { index ->
            val scorer = array.optJSONObject(index) ?: return@mapNotNull null
            val player = scorer.optString("player").takeIf { it.isNotBlank() } ?: return@mapNotNull null
            // Example: player X, minute 12', kind penaltyGoal and assist Y give "⚽ 12' X" followed
            // by the penalty mark and then " · " with the localized assist text.
            val mark = when (scorer.optString("kind")) {
                "ownGoal" -> " ${context.getString(R.string.match_alert_own_goal)}"
                "penaltyGoal" -> " ${context.getString(R.string.match_alert_penalty)}"
                else -> ""
            }
            val assist = scorer.optString("assist").takeIf { it.isNotBlank() }
                ?.let { " · ${context.getString(R.string.match_alert_assist, it)}" }.orEmpty()
            // Minute-unknown scorer: player only, no leading space.
            val who = listOf(
                scorer.optString("minute").orEmpty(),
                player,
            ).filter { it.isNotBlank() }.joinToString(" ")
            "⚽ $who$mark$assist"
        }.takeIf { it.isNotEmpty() }?.joinToString("\n")
    }

    /**
     * Called on every alert, so the channel name and description follow the current language;
     * re-creating an existing channel id updates those texts.
     */
    fun createChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val localized = localizedContext(context)
        manager.createNotificationChannel(NotificationChannel(
            "match_alerts",
            localized.getString(R.string.match_alert_channel_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = localized.getString(R.string.match_alert_channel_description) })
    }

    fun showAlert(context: Context, data: Map<String, String>) {
        // If the user has notifications turned off, the method returns before any other work.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        createChannel(context)
        val localized = localizedContext(context)
        // Only the texts use the localized context; the builder and the intents use the original
        // one.
        val (title, body) = buildContent(localized, data) ?: return
        val eventId = data["eventId"].orEmpty()
        val groupTag = "match-$eventId"
        val alertKey = data["alertKey"].orEmpty()
        // A stable hash of alertKey lets a later message with the same key replace the same
        // notification.
        val notificationId = if (alertKey.isNotBlank()) alertKey.hashCode()
        else requestCounter.incrementAndGet()
        // An update may replace only a still-posted notification.
        val active = alertKey.isNotBlank() && isNotificationActive(context, groupTag, notificationId)
        // An update=1 message is dropped unless its alert is still posted; without an alertKey,
        // active is always false, so such updates are always dropped.
        if (data["update"] == "1" && !active) return
        // The whole message is serialized into a payload that both intents carry.
        val payload = JSONObject(data).toString()

        val builder = NotificationCompat.Builder(context, "match_alerts")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ThemeModule.accentColor(context))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setAutoCancel(true)
            .setGroup("kdtv.match.$eventId")
            // A scorer-list refresh of a posted alert updates in place without alerting again.
            .setOnlyAlertOnce(active && data["type"] == "goalscorer")
            .setContentIntent(createActionIntent(context, "open", payload, groupTag, notificationId))

        // A large icon is set only when the loader returns a bitmap.
        BitmapLoader.loadBitmap(context, data)?.let { builder.setLargeIcon(it) }
        if (data["type"] !in finishedTypes) {
            builder.addAction(
                0,
                localized.getString(R.string.match_alert_watch_action),
                createActionIntent(context, "watch", payload, groupTag, notificationId),
            )
        }
        try {
            // Tagged per match so each match's alerts are kept apart.
            NotificationManagerCompat.from(context).notify(groupTag, notificationId, builder.build())
        } catch (_: SecurityException) {
            // Posting not permitted: the alert is dropped.
        }
    }
}
