/*
 * The string resources of the match alerts, by the names IxtaTroNotifier reads.
 */
package res

import com.renrovia.R

object StringIds {
    val match_alert_fixture = R.string.match_alert_fixture
    val match_alert_reminder_body = R.string.match_alert_reminder_body
    val match_alert_reminder_body_league = R.string.match_alert_reminder_body_league
    val match_alert_lineups_body = R.string.match_alert_lineups_body
    val match_alert_kickoff_body = R.string.match_alert_kickoff_body
    val match_alert_half_time_body = R.string.match_alert_half_time_body
    val match_alert_second_half_body = R.string.match_alert_second_half_body
    val match_alert_full_time_body = R.string.match_alert_full_time_body
    val match_alert_disallowed_goal_body = R.string.match_alert_disallowed_goal_body
    val match_alert_red_card_body_named = R.string.match_alert_red_card_body_named
    val match_alert_red_card_body_team = R.string.match_alert_red_card_body_team
    val match_alert_red_card_body = R.string.match_alert_red_card_body
    val match_alert_postponed_body = R.string.match_alert_postponed_body
    val match_alert_own_goal = R.string.match_alert_own_goal
    val match_alert_penalty = R.string.match_alert_penalty
    val match_alert_assist = R.string.match_alert_assist
    val match_alert_channel_name = R.string.match_alert_channel_name
    val match_alert_channel_description = R.string.match_alert_channel_description
    val match_alert_watch_action = R.string.match_alert_watch_action
}
