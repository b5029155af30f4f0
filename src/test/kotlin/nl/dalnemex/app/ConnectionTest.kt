package nl.dalnemex.app

import android.content.Intent
import nl.dalnemex.app.bridge.Bridge
import nl.dalnemex.app.conn.ConnHub
import nl.dalnemex.app.conn.FrameStore
import nl.dalnemex.app.conn.Handover
import nl.dalnemex.stubs.Device
import nl.dalnemex.stubs.Peer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

class ConnectionTest : Harness() {
    private fun msg(to: String, text: String) = JSONObject().put("t", "msg").put("to", to).put("text", text)
    private fun status() = ConnHub.status()

    @Test fun signInAndChat() {
        val (_, id) = signIn()
        val sess = Prefs.loadSession(app)!!
        assertEquals(srv.wsUrl, sess.getString("url"))
        val tpl = sess.getJSONObject("tpl")
        assertEquals("resume", tpl.getString("t"))
        assertFalse(tpl.has("password"))
        assertEquals(app.getString(R.string.conn_connected, anna.email), text(shown(1)))
        Peer(srv.wsUrl, bram.email, bram.password).use { it.send(msg(anna.email, "hallo")) }
        Device.waitFor("bericht op de pagina") { Device.frames(id).any { it.optString("text") == "hallo" } }
    }

    @Test fun headlessNotifiesAndResumes() {
        signIn()
        Device.closeScreen(screen)
        srv.drop(anna.email)
        Device.waitFor("hervat met token") { text(shown(1)) == app.getString(R.string.conn_background) }
        assertTrue(ULog.read().contains("headless aangemeld als ${anna.email}"))
        Peer(srv.wsUrl, bram.email, bram.password).use { p ->
            p.send(msg(anna.email, "ben je er?"))
            Device.waitFor("berichtmelding") { nm().activeNotifications.any { text(it.notification) == "ben je er?" } }
            p.send(JSONObject().put("t", "nudge").put("to", anna.email))
            Device.waitFor("por") { nm().activeNotifications.any { text(it.notification) == app.getString(R.string.msg_nudge) } }
            p.send(JSONObject().put("t", "call_invite").put("to", anna.email).put("video", true))
            Device.waitFor("oproep") { text(shown(4711)) == app.getString(R.string.call_video) }
            p.send(JSONObject().put("t", "call_end").put("call", Bridge.headlessCall!!.call))
            Device.waitFor("gemist") { shown(4711) == null && text(shown(4712)) == app.getString(R.string.call_missed) }
        }
        Device.waitFor("pong") { (srv.pongs[anna.email] ?: 0) > 0 }
        assertEquals(4, status().getInt("buffered"))
        // Afgemeld door de server, daarna een geweigerde hervatting: beide beëindigen de sessie.
        val tpl = Prefs.loadSession(app)!!.getJSONObject("tpl")
        srv.sendTo(anna.email, JSONObject().put("t", "kicked").put("reason", "elders aangemeld"))
        Device.waitFor("afgemeld") { text(shown(1)) == app.getString(R.string.conn_tap_signin) }
        assertNull(Prefs.loadSession(app))
        Prefs.saveSession(app, srv.wsUrl, tpl.put("token", "vals"))
        Device.restartService()
        assertEquals(app.getString(R.string.conn_connecting), text(shown(1)))
        Device.waitFor("geweigerd") { text(shown(1)) == app.getString(R.string.conn_tap_signin) }
        assertNull(Prefs.loadSession(app))
    }

    @Test fun handoverReplaysBufferedFrames() {
        signIn()
        Device.closeScreen(screen)
        Peer(srv.wsUrl, bram.email, bram.password).use { it.send(msg(anna.email, "gebufferd")) }
        Device.waitFor("gebufferd") { status().getInt("buffered") == 1 }
        val done = Device.events("MsnNative", "handoverDone").size
        val id = Device.signIn(open(), srv.wsUrl, anna.email, anna.password)
        Device.waitFor("handoverDone") { Device.events("MsnNative", "handoverDone").size > done }
        assertTrue(Device.frames(id).any { it.optString("text") == "gebufferd" })
        Device.waitFor("oude socket dicht") { srv.online(anna.email) == 1 }
        assertEquals(0, status().getInt("headless"))
        assertEquals(0, status().getInt("buffered"))
    }

    @Test fun bufferedFramesKeepTheirTextAfterARestart() {
        val f = java.io.File(app.filesDir, "headless/frames.txt")
        val text = "{\"t\":\"msg\",\n\"text\":\"regel 1\\nregel 2 \\\\n\"}"
        FrameStore(f).add(Handover.Frame(1, 2, text))
        assertEquals(text, FrameStore(f).snapshot().single().text)
    }

    @Test fun reloadedPageResumesWithTheSavedToken() {
        val (_, first) = signIn()
        val token = Device.frames(first).single { it.optString("t") == "login_ok" }.getString("token")
        screen.recreate() // draaien: de motor gaat weg, de verbinding loopt headless door
        Peer(srv.wsUrl, bram.email, bram.password).use { it.send(msg(anna.email, "tijdens het draaien")) }
        Device.waitFor("gebufferd") { status().getInt("buffered") == 1 }
        val id = Device.signIn(Device.loadPage(), srv.wsUrl, anna.email, "", token)
        Device.waitFor("overgedragen") { Device.frames(id).any { it.optString("text") == "tijdens het draaien" } }
        Device.waitFor("oude socket dicht") { srv.online(anna.email) == 1 }
        val tpl = Prefs.loadSession(app)!!.getJSONObject("tpl")
        assertEquals("resume", tpl.getString("t"))
        assertFalse(tpl.has("password"))
        assertEquals(Device.frames(id).single { it.optString("t") == "login_ok" }.getString("token"), tpl.getString("token"))
        assertNotEquals(token, tpl.getString("token"))
    }

    @Test fun headlessCallGoesToThePageOnce() {
        signIn()
        Device.closeScreen(screen)
        Peer(srv.wsUrl, bram.email, bram.password).use { p ->
            p.send(JSONObject().put("t", "call_invite").put("to", anna.email).put("video", true))
            Device.waitFor("oproep") { shown(4711) != null }
            screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(shown(4711)!!.contentIntent).savedIntent).setup()
            assertNull(shown(4711))
            val call = JSONObject(Device.api().headlessCall())
            assertEquals(bram.email, call.getString("from")); assertTrue(call.getBoolean("video"))
            assertEquals("", Device.api().headlessCall())
        }
    }

    @Test fun declineFromNotificationWhileHeadless() {
        signIn()
        Device.closeScreen(screen)
        Peer(srv.wsUrl, bram.email, bram.password).use { p ->
            p.send(JSONObject().put("t", "call_invite").put("to", anna.email))
            Device.waitFor("oproep") { shown(4711) != null }
            shown(4711)!!.actions.first { it.title == app.getString(R.string.call_decline) }.actionIntent.send()
            Device.waitFor("geweigerd") { shown(4711) == null }
            assertEquals("declined", p.await("call_end").getString("reason"))
        }
    }

    @Test fun bootAndSettingsDecideTheBackgroundConnection() {
        val (api, id) = signIn()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        api.setSetting("boot", "false")
        api.setSetting("headless", "false")
        MsnService.stop(app); Device.runServices()
        api.wsClose(id, 1000); Engine.destroy()
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        app.sendBroadcast(boot); Device.runServices()
        assertFalse(MsnService.running)
        api.setSetting("boot", "true")
        app.sendBroadcast(boot); Device.waitFor("dienst") { MsnService.running }
        assertEquals(0, status().getInt("sockets"))
        api.setSetting("headless", "true")
        Device.restartService()
        Device.waitFor("headless") { ConnHub.headlessSocket() }
        assertEquals(app.getString(R.string.conn_background), text(shown(1)))
    }

    @Test fun signOutClearsEverything() {
        val (api, _) = signIn()
        Device.closeScreen(screen)
        Peer(srv.wsUrl, bram.email, bram.password).use { it.send(msg(anna.email, "weg")) }
        Device.waitFor("gebufferd") { status().getInt("buffered") == 1 }
        assertEquals(1, status().getInt("sockets"))
        assertEquals(1, status().getInt("headless"))
        api.setSignedIn(false); Device.runServices()
        assertNull(Prefs.loadSession(app))
        assertEquals(0, status().getInt("buffered"))
        assertFalse(MsnService.running)
        assertNull(shown(1))
        Device.waitFor("socket dicht") { srv.online(anna.email) == 0 }
    }
}
