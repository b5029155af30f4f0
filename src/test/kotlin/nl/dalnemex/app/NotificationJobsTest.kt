package nl.dalnemex.app

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import nl.dalnemex.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationJobsTest : Harness() {
    private fun message(): Notification {
        Notifier.headlessMessage(app, bram.email, "Bram", "hoi", "msg")
        return nm().activeNotifications.single { it.tag == "headless" }.notification
    }

    private fun reply(n: Notification, text: String) {
        val fill = Intent()
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("msn_reply").build()), fill,
            Bundle().apply { putCharSequence("msn_reply", text) })
        n.actions.first { it.remoteInputs != null }.actionIntent.send(app, 0, fill)
        Device.waitFor("antwoord verwerkt") { text(nm().activeNotifications.single { it.tag == "headless" }.notification) != "hoi" }
    }

    @Test fun replyWithoutPageFailsAndOpensTheApp() { // J12
        reply(message(), "oké")
        assertEquals(app.getString(R.string.reply_failed), text(nm().activeNotifications.single().notification))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun replyReachesTheListeningPage() { // J12
        open()
        reply(message(), "oké")
        val e = Device.events("MsnNative", "notifReply").single()
        assertEquals(bram.email, e.getString("email"))
        assertEquals("oké", e.getString("text"))
        assertEquals("oké", text(nm().activeNotifications.single().notification))
    }

    @Test fun declineWithoutConnectionCancelsTheCall() { // J10
        Notifier.call(app, "Bram", false, "c1", false, true)
        shown(4711)!!.actions.first { it.title == app.getString(R.string.call_decline) }.actionIntent.send()
        Device.waitFor("geannuleerd") { shown(4711) == null }
        assertEquals(true, ULog.read().contains("weigeren: geen verbinding"))
    }

    @Test fun acceptOpensTheCallOnce() { // J11
        Notifier.call(app, "Bram", true, "c7", false, true)
        val accept = shadowOf(shown(4711)!!.actions.first { it.title == app.getString(R.string.call_accept) }.actionIntent).savedIntent
        screen = Robolectric.buildActivity(MainActivity::class.java, accept).setup()
        Device.loadPage()
        Device.waitFor("callAction") { Device.events("MsnNative", "callAction").isNotEmpty() }
        val e = Device.events("MsnNative", "callAction").single()
        assertEquals("accept", e.getString("action")); assertEquals("c7", e.getString("id"))
        assertNull(shown(4711))
        assertFalse(screen.get().intent.hasExtra("callAction"))
        screen.newIntent(Intent(accept).putExtra("callAction", "decline"))
        Device.waitFor("tweede actie") { Device.events("MsnNative", "callAction").size == 2 }
        assertFalse(screen.get().intent.hasExtra("callAction"))
    }

    @Test fun tapOpensTheConversation() { // J13
        val tap = shadowOf(message().contentIntent).savedIntent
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
