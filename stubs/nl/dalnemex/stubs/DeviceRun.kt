/*
 * Het startcommando (README): start de app onder Robolectric zoals een toestel dat zou doen en
 * drukt af wat de app toont. Doet alleen het deel van het toestel en van de andere gebruiker: de
 * keystore-stand-in registreren, de stub-server met twee accounts starten, MainActivity starten,
 * de stappen van index.html via MsnAndroid zetten, het scherm sluiten (waarna het systeem de
 * WebView-renderer opruimt) en Bram een bericht, een por en een oproep laten sturen.
 */
package nl.dalnemex.stubs

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import nl.dalnemex.app.Engine
import nl.dalnemex.app.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceRun {
    @Test fun run() {
        KeystoreStandIn.register()
        val anna = ChatServer.Account("anna@dalnemex.nl", "geheim", "Anna")
        val bram = ChatServer.Account("bram@dalnemex.nl", "ook-geheim", "Bram")
        ChatServer(listOf(anna, bram), pingMs = 1000).use { srv ->
            println("Stub-server: ${srv.wsUrl}")
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
            val wv = Engine.webView!!
            val page = shadowOf(wv).webViewClient.shouldInterceptRequest(wv, Device.request("https://localhost/index.html"))
            println("Pagina: ${page?.mimeType}, ${page?.data?.readBytes()?.size} bytes")

            val api = Device.loadPage()
            Device.signIn(api, srv.wsUrl, anna.email, anna.password)
            println("Aangemeld; dienstmelding: ${text(1)}")

            Device.closeScreen(screen)
            println("Scherm dicht, renderer opgeruimd; verbinding headless: ${api.headlessSocket()}")

            Peer(srv.wsUrl, bram.email, bram.password).use { p ->
                for ((frame, shows) in listOf(
                    JSONObject().put("t", "msg").put("text", "Hoi Anna!") to "Hoi Anna!",
                    JSONObject().put("t", "nudge") to "por",
                    JSONObject().put("t", "call_invite").put("video", false) to "gesprek")) {
                    p.send(frame.put("to", anna.email))
                    Device.waitFor(shows) { nm().activeNotifications.any { text(it.id, it.tag).contains(shows) } }
                    val s = nm().activeNotifications.first { text(it.id, it.tag).contains(shows) }
                    println("Melding ${s.id} na ${frame.getString("t")} van Bram: ${text(s.id, s.tag)}")
                }
            }
            Device.waitFor("pong") { (srv.pongs[anna.email] ?: 0) > 0 }
            println("Dienstmelding: ${text(1)}")
            println("Pongs van de app op pings van de server: ${srv.pongs[anna.email]}")
        }
    }

    private fun nm() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun text(id: Int, tag: String? = null): String {
        val n = nm().activeNotifications.first { it.id == id && it.tag == tag }.notification
        return "${n.extras.getCharSequence(Notification.EXTRA_TITLE)} — ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
    }
}
