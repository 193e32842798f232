/*
 * Drives the match-alert push flow. Messages are fed straight into
 * IxtaTroMessagingService.onMessageReceived, with a fixed base payload merged with the fields of
 * each case. The resulting notifications are read back from NotificationManager by their
 * "match-<eventId>" tag. The KDTVMatchAlerts module shapes what gets posted through language, the
 * watched event and notification permission, and consumePendingAction returns taps to JavaScript.
 * The tests cover the texts for each push type, filtering, replacement by update pushes, large
 * icons from an image URL, and taps through action and content intents.
 */
package com.renrovia.matchalerts

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.google.firebase.messaging.RemoteMessage
import com.renrovia.R
import com.renrovia.core.ThemeModule
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppUnderTest
import testing.serveArt
import testing.url
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class MatchAlertsTest {
  private val app = AppUnderTest()
  private val alerts = app.module<MatchAlertsModule>("KDTVMatchAlerts")
  private val service = Robolectric.buildService(IxtaTroMessagingService::class.java).create().get()
  private val manager = app.context.getSystemService(NotificationManager::class.java)!!
  private val base = mapOf("kind" to "kdtv.ixtaTro", "homeTeam" to "Reds", "awayTeam" to "Blues", "homeScore" to "2", "awayScore" to "1")

  /**
   * Later pairs override base keys: "kind" to "other" replaces the base kind.
   */
  private fun push(vararg data: Pair<String, String>) =
    service.onMessageReceived(RemoteMessage.Builder("app@fcm").setData(base + data).build())
  /**
   * Alerts are found by their "match-<eventId>" tag, so each test gives its pushes distinct event
   * ids.
   */
  private fun posted(eventId: String) = manager.activeNotifications.filter { it.tag == "match-$eventId" }.map { it.notification }
  private val Notification.texts get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString() to extras.getCharSequence(Notification.EXTRA_TEXT).toString()
  /**
   * consumePendingAction resolves a map or null; a null map stays null rather than an empty
   * HashMap.
   */
  private fun pending() = (app.call { alerts.consumePendingAction(it) }.value as ReadableMap?)?.toHashMap()

  @Test
  fun theModuleSetsLanguageAndWatchingAndReadsSettingsTokenAndPendingTap() {
    alerts.setLanguage("de")
    // The channel must exist with this name and high importance once setLanguage has run.
    val channel = manager.getNotificationChannel("match_alerts")
    assertEquals("Match alerts" to NotificationManager.IMPORTANCE_HIGH, channel.name to channel.importance)

    // Watching event 7 until an hour from now suppresses its alerts, while event 8 still posts.
    alerts.setWatching("7", System.currentTimeMillis() + 3_600_000.0)
    push("eventId" to "7", "type" to "kickoff")
    push("eventId" to "8", "type" to "kickoff")
    assertEquals(0 to 1, posted("7").size to posted("8").size)
    // An expiry of 1.0 ms lies in the past, so event 7 is no longer suppressed.
    alerts.setWatching("7", 1.0)
    push("eventId" to "7", "type" to "kickoff")
    assertEquals(1, posted("7").size)

    assertEquals(true, app.call { alerts.areNotificationsEnabled(it) }.value)
    // With notifications disabled, the module reports false and a push posts nothing.
    shadowOf(manager).setNotificationsEnabled(false)
    assertEquals(false, app.call { alerts.areNotificationsEnabled(it) }.value)
    push("eventId" to "9", "type" to "kickoff")
    assertTrue(posted("9").isEmpty())

    alerts.openNotificationSettings()
    val settings = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
    assertEquals("com.renrovia", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    assertTrue(settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    // getToken resolves with a null value in this environment.
    assertEquals(AppUnderTest.Settled(null), app.call { alerts.getToken(it) })
    alerts.addListener("KDTVIxtaTroAction")
    alerts.removeListeners(1.0)
    // Registering and removing listeners does not create a pending action.
    assertNull(pending())
  }

  @Test
  fun eachPushTypePostsItsAlertAndANewTokenReachesJavaScript() {
    // Each scorer gives one line. penaltyGoal and ownGoal add "(penalty)" and "(own goal)", and
    // the minute and assist appear only when given.
    val scorers = """[{"player":"Ann","minute":"12'","kind":"penaltyGoal","assist":"Bo"},{"player":"Cy","kind":"ownGoal"}]"""
    val score = "Reds 2–1 Blues"
    val cases = listOf(
      mapOf("type" to "reminder") to ("Reds vs Blues" to "The match starts soon."),
      mapOf("type" to "reminder", "league" to "Cup") to ("Reds vs Blues" to "The Cup match starts soon."),
      mapOf("type" to "lineups") to ("Reds vs Blues" to "The lineups are out."),
      mapOf("type" to "kickoff") to (score to "Kick-off!"),
      mapOf("type" to "halfTime") to (score to "Half time."),
      mapOf("type" to "secondHalf") to (score to "The second half is under way."),
      mapOf("type" to "fullTime") to (score to "Full time."),
      mapOf("type" to "goal", "scorers" to scorers) to (score to "⚽ 12' Ann (penalty) · assist: Bo\n⚽ Cy (own goal)"),
      mapOf("type" to "goal", "minute" to "23'", "side" to "home") to (score to "⚽ 23' Reds"),
      mapOf("type" to "goalscorer", "scorers" to """[{"player":"Ann"}]""") to (score to "⚽ Ann"),
      mapOf("type" to "goalDisallowed") to (score to "Goal disallowed."),
      mapOf("type" to "redCard", "player" to "Dan", "side" to "away", "minute" to "50'") to (score to "Red card for Dan (Blues). 50'"),
      mapOf("type" to "redCard", "side" to "home") to (score to "Red card for Reds."),
      mapOf("type" to "redCard") to (score to "Red card."),
      mapOf("type" to "postponed") to ("Reds vs Blues" to "The match has been postponed."),
    )
    // The case index is the event id, so every case posts under its own tag.
    cases.forEachIndexed { i, (data, texts) ->
      push("eventId" to "$i", *data.toList().toTypedArray())
      val alert = posted("$i").single()
      assertEquals(texts, alert.texts)
      assertEquals("match_alerts", alert.channelId)
      assertEquals(R.drawable.ic_notification, alert.smallIcon.resId)
      assertEquals(ThemeModule.accentColor(app.context), alert.color)
      assertNotNull(alert.contentIntent)
      // Only fullTime and postponed alerts carry no action; every other type has exactly one
      // "Watch" action.
      val watch = if (data["type"] in setOf("fullTime", "postponed")) emptyList() else listOf("Watch")
      assertEquals(watch, alert.actions.orEmpty().map { it.title.toString() })
    }

    // A new token is emitted to JavaScript as a KDTVIxtaTroToken event with the token as its data.
    service.onNewToken("token-1")
    assertEquals(listOf("token-1"), app.eventsNamed("KDTVIxtaTroToken").map { it.data })
  }

  @Test
  fun otherKindsAndTypesPostNothingAndAnUpdateOnlyReplacesAPostedAlert() {
    // A foreign kind, an unknown type and a goalscorer push without scorers all post nothing.
    push("eventId" to "1", "type" to "kickoff", "kind" to "other")
    push("eventId" to "1", "type" to "corner")
    push("eventId" to "1", "type" to "goalscorer")
    assertTrue(manager.activeNotifications.isEmpty())

    // An update push with no alert yet posted under its key posts nothing.
    push("eventId" to "2", "type" to "goal", "alertKey" to "2-goal", "update" to "1")
    assertTrue(posted("2").isEmpty())
    push("eventId" to "2", "type" to "goal", "alertKey" to "2-goal")
    push("eventId" to "2", "type" to "goal", "alertKey" to "2-goal", "update" to "1", "minute" to "9'")
    // The update replaces the alert posted under the same key, leaving a single notification with
    // the new minute.
    assertEquals(listOf("⚽ 9'"), posted("2").map { it.texts.second })
  }

  @Test
  fun theLargeIconIsLoadedFromTheMessagesImageUrl() {
    // The image URL points at a local server, so the icon download happens over loopback.
    val server = serveArt()
    try {
      // The messaging service delivers pushes on a worker thread, where the loader may wait.
      val worker = thread { push("eventId" to "1", "type" to "kickoff", "image" to server.url("/art.png")) }
      // Waits for the worker to finish delivering, since the icon load happens on that thread.
      assertTrue(app.runUntil(20_000) { !worker.isAlive })
      assertNotNull(posted("1").single().getLargeIcon())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun aTapOnWatchOrOpenReachesJavaScriptOnceAndClearsTheAlert() {
    push("eventId" to "4", "type" to "goal", "alertKey" to "4-goal")
    val alert = posted("4").single()
    // Delivers the Watch action's intent to the running activity, as a tap would.
    app.controller.newIntent(shadowOf(alert.actions[0].actionIntent).savedIntent)
    assertTrue(posted("4").isEmpty())
    // The event carries no data; the tap itself is fetched through consumePendingAction.
    assertEquals(listOf(null), app.eventsNamed("KDTVIxtaTroAction").map { it.data })
    val tap = pending()!!
    // The payload JSON is turned into a map for comparison against the push data.
    val payload = JSONObject(tap["payload"] as String).let { o -> o.keys().asSequence().associateWith { o.get(it) } }
    // A Watch tap yields action "watch" with the payload equal to the whole push data.
    assertEquals("watch" to base + mapOf("eventId" to "4", "type" to "goal", "alertKey" to "4-goal"), tap["action"] to payload)
    // A pending tap is handed out once; the next read returns null.
    assertNull(pending())

    // An open tap that launches the activity.
    push("eventId" to "5", "type" to "kickoff")
    val launch = shadowOf(posted("5").single().contentIntent).savedIntent
    // The content intent launches MainActivity afresh instead of reaching a running one.
    Robolectric.buildActivity(com.renrovia.MainActivity::class.java, launch).setup()
    assertTrue(posted("5").isEmpty())
    assertEquals("open", pending()!!["action"])
    // Once read, the action extra is removed from the launch intent.
    assertFalse(launch.hasExtra("com.renrovia.ixtaTro.action"))
  }
}
