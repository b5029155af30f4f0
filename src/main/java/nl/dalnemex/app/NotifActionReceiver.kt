package nl.dalnemex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import nl.dalnemex.app.bridge.Bridge
import nl.dalnemex.app.conn.ConnHub
import org.json.JSONObject

// Antwoord vanuit de meldingsbalk: de tekst gaat via de bridge naar de JS-kant als die
// klaar is; anders wordt de mislukking in de melding getoond en de app geopend.
class NotifActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        if (i.action != ACTION_REPLY) return
        val r = RemoteInput.getResultsFromIntent(i)
        val text = r?.getCharSequence("msn_reply")?.toString()?.trim() ?: ""
        // Without an email the reply is dropped and the notification is left unchanged.
        val email = i.getStringExtra("email") ?: return
        val notifId = i.getIntExtra("notifId", 0)
        // Empty or whitespace-only replies are ignored without updating the notification.
        if (text.isEmpty()) return

        // Alleen doorsturen als de JS-kant gekoppeld is en naar notifReply luistert
        val ok = ConnHub.jsAttached &&
            Engine.webView != null &&
            Bridge.isListening("MsnNative", "notifReply")

        val toast = i.getStringExtra("toast") ?: ""
        if (ok) {
            Bridge.emit("MsnNative", "notifReply", JSONObject()
                .put("email", email).put("text", text).put("toast", toast))
            Notifier.replied(c, notifId, text)
        } else {
            Notifier.replied(c, notifId, c.getString(R.string.reply_failed))
            // NEW_TASK is required to start an activity from a receiver context.
            c.startActivity(Intent(c, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    companion object { const val ACTION_REPLY = "nl.dalnemex.app.REPLY" }
}
