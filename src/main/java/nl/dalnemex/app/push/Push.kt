package nl.dalnemex.app.push

import android.content.Context
import nl.dalnemex.app.MsnService
import nl.dalnemex.app.Prefs
import nl.dalnemex.app.ULog
import org.json.JSONObject

/**
 * Achtergrondmeldingen via FCM; staat uit: [status] geeft altijd
 * {"enabled":false} terug.
 */
object Push {

    /**
     * Altijd disabled; "token" meldt alleen of er een token bewaard is.
     */
    fun status(c: Context): JSONObject = JSONObject()
        .put("enabled", false)
        .put("token", if (Prefs.pushToken(c).isEmpty()) "" else "ja")

    /**
     * Bewust leeg: push is uitgeschakeld.
     */
    fun init(c: Context) {}

    /**
     * Bewaar een ontvangen push-token.
     */
    fun onToken(c: Context, token: String) {
        // The token is stored even while push is off, so status can report that one exists.
        Prefs.setPushToken(c, token)
        ULog.i("FCM-token ontvangen")
    }

    /**
     * Push ontvangen: start de dienst als de gebruiker is ingelogd.
     */
    fun onWake(c: Context) {
        // Does nothing when the user is not signed in.
        if (!Prefs.signedIn(c)) return
        MsnService.start(c, "", call = true)
    }
}
