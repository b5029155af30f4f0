/*
 * Tests the notification paths that work without the page in front: inline replies to a message,
 * the decline and accept actions of a call, and a tap on a message. message() posts a headless
 * message from the sender bram through Notifier and returns it. reply() puts text into a
 * RemoteInput result under the key msn_reply, sends the first action that has remote inputs, and
 * runs the main looper until the headless notification's text changes. Each test then checks the
 * page events Device recorded, the active notifications and any started activity.
 */
package nl.dalnemex.app

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import nl.dalnemex.stubs.Device
import nl.dalnemex.stubs.Peer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationJobsTest : Harness() {
    private fun message(): Notification {
        Notifier.headlessMessage(app, bram.email, "Bram", "hoi", "msg")
        // single throws unless exactly one active notification carries the tag headless, so a test
        // can call message() only once.
        return nm().activeNotifications.single { it.tag == "headless" }.notification
    }

    private fun reply(n: Notification, text: String) {
        val fill = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("msn_reply").build()), fill,
            Bundle().apply { putCharSequence("msn_reply", text) })
        n.actions.first { it.remoteInputs != null }.actionIntent.send(app, 0, fill)
        // The wait ends only when the text is no longer hoi, so replying with hoi itself would run
        // into waitFor's timeout and its AssertionError.
        Device.waitFor("antwoord verwerkt") { text(nm().activeNotifications.single { it.tag == "headless" }.notification) != "hoi" }
    }

    @Test fun replyWithoutPageFailsAndOpensTheApp() {
        reply(message(), "oké")
        assertEquals(app.getString(R.string.reply_failed), text(nm().activeNotifications.single().notification))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun replyReachesTheListeningPage() {
        // open() runs loadPage, which registers the MsnNative notifReply listener, so here the
        // reply is expected to reach the page as that event rather than fail.
        open()
        reply(message(), "oké")
        val e = Device.events("MsnNative", "notifReply").single()
        assertEquals(bram.email, e.getString("email"))
        assertEquals("oké", e.getString("text"))
        assertEquals("oké", text(nm().activeNotifications.single().notification))
    }

    @Test fun pageNotifiesWhileInTheBackground() {
        val (api, id) = signIn()
        screen.pause().stop() // naar de achtergrond: de motor en de socket van de pagina blijven
        // The appStateChange event with isActive false shows that the pause and stop reached the
        // page, so the frames below arrive while the app counts as inactive.
        Device.waitFor("niet actief") { Device.events("App", "appStateChange").lastOrNull()?.getBoolean("isActive") == false }
        Peer(srv.wsUrl, bram.email, bram.password).use { p ->
            p.send(JSONObject().put("t", "msg").put("to", anna.email).put("text", "hoi"))
            p.send(JSONObject().put("t", "call_invite").put("to", anna.email))
            Device.waitFor("frames op de pagina") { Device.frames(id).any { it.optString("t") == "call_invite" } }
            // Wat index.html met de frames doet terwijl ze niet actief is.
            val m = Device.frames(id).first { it.optString("t") == "msg" }
            api.notifyMessage(m.getString("from"), "Bram", m.getString("text"), "msg")
            val call = Device.frames(id).first { it.optString("t") == "call_invite" }.getString("call")
            api.notifyCall("Bram", false, call)
            // This is the notification posted by notifyMessage. The page must forward the
            // notifReply event to the server itself with wsSend, and the peer then has to receive
            // it as a msg frame.
            reply(nm().activeNotifications.single { it.tag == "headless" }.notification, "ja")
            val r = Device.events("MsnNative", "notifReply").single()
            api.wsSend(id, JSONObject().put("t", "msg").put("to", r.getString("email")).put("text", r.getString("text")).toString())
            assertEquals("ja", p.await("msg").getString("text"))
            shown(4711)!!.actions.first { it.title == app.getString(R.string.call_decline) }.actionIntent.send()
            Device.waitFor("weigeren via de pagina") { Device.events("MsnNative", "callAction").isNotEmpty() }
            val e = Device.events("MsnNative", "callAction").single()
            assertEquals("decline", e.getString("action")); assertEquals(call, e.getString("id"))
            assertNull(shown(4711))
        }
    }

    @Test fun declineWithoutConnectionCancelsTheCall() {
        Notifier.call(app, "Bram", false, "c1", false, true)
        shown(4711)!!.actions.first { it.title == app.getString(R.string.call_decline) }.actionIntent.send()
        Device.waitFor("geannuleerd") { shown(4711) == null }
        assertEquals(true, ULog.read().contains("weigeren: geen verbinding"))
    }

    @Test fun acceptOpensTheCallOnce() {
        Notifier.call(app, "Bram", true, "c7", false, true)
        // savedIntent unwraps the Intent inside the accept PendingIntent, so the activity can be
        // built with it as if the system had launched it from the notification.
        val accept = shadowOf(shown(4711)!!.actions.first { it.title == app.getString(R.string.call_accept) }.actionIntent).savedIntent
        screen = Robolectric.buildActivity(MainActivity::class.java, accept).setup()
        Device.loadPage()
        Device.waitFor("callAction") { Device.events("MsnNative", "callAction").isNotEmpty() }
        val e = Device.events("MsnNative", "callAction").single()
        assertEquals("accept", e.getString("action")); assertEquals("c7", e.getString("id"))
        assertNull(shown(4711))
        // The callAction extra is expected to be removed once handled, which keeps the accept from
        // being delivered twice; a later intent with decline must still give a second event and be
        // cleared as well.
        assertFalse(screen.get().intent.hasExtra("callAction"))
        screen.newIntent(Intent(accept).putExtra("callAction", "decline"))
        Device.waitFor("tweede actie") { Device.events("MsnNative", "callAction").size == 2 }
        assertFalse(screen.get().intent.hasExtra("callAction"))
    }

    @Test fun tapOpensTheConversation() {
        val tap = shadowOf(message().contentIntent).savedIntent
        // The id is read before the activity starts because the screen is expected to remove all
        // headless notifications, after which there is nothing left to read it from.
        val id = nm().activeNotifications.single().id
        screen = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        Device.loadPage()
        Device.waitFor("tap") { Device.events("LocalNotifications", "localNotificationActionPerformed").isNotEmpty() }
        val n = Device.events("LocalNotifications", "localNotificationActionPerformed").single().getJSONObject("notification")
        assertEquals(id, n.getInt("id"))
        assertEquals(0, nm().activeNotifications.size) // het scherm ruimt de headless-meldingen op
        assertEquals(bram.email, n.getJSONObject("extra").getString("key"))
    }
}
