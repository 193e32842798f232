/*
 * Receives push messages, drops any whose kind isn't a match alert or whose event IxtaTroPrefs
 * says is being watched, and shows the rest through IxtaTroNotifier; new push tokens are passed
 * to MatchAlertsModule for JS.
 */
package com.renrovia.matchalerts

import app.ixtatro.IxtaTroNotifier
import app.ixtatro.IxtaTroPrefs
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class IxtaTroMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data

    // Only match alert messages are for us; ignore anything else.
    if (data["kind"] != "kdtv.ixtaTro") return

    // Suppress the visible alert if the user is watching this very event.
    if (IxtaTroPrefs.isWatching(this, data["eventId"])) return

    IxtaTroNotifier.showAlert(this, data)
  }

  override fun onNewToken(token: String) {
    MatchAlertsModule.emitToken(token)
  }
}
