package nl.dalnemex.app

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : Harness() {
    private fun sp() = app.getSharedPreferences("msn", Context.MODE_PRIVATE)

    @Test fun appStartsFromManifest() {
        assertTrue(app is MsnApp)
        assertTrue(ULog.read().contains("eerste start 1.3.4"))
        assertEquals(134L, Prefs.lastRunCode(app))
        open()
        assertEquals("https://localhost/index.html", org.robolectric.Shadows.shadowOf(Engine.webView).lastLoadedUrl)
    }

    @Test fun migrationRecognisesEarlierInstalls() {
        Prefs.setLastRunCode(app, 0); Prefs.setSignedIn(app, true)
        Migration.run(app)
        assertEquals(133, Prefs.migratedFrom(app))
        Prefs.setLastRunCode(app, 120)
        Migration.run(app)
        assertEquals(120, Prefs.migratedFrom(app))
        assertEquals(134L, Prefs.lastRunCode(app))
        Prefs.setMigratedFrom(app, 0)
        Migration.run(app)
        assertEquals(0, Prefs.migratedFrom(app))
    }

    @Test fun sessionIsWrappedAtRest() {
        Prefs.saveSession(app, "ws://127.0.0.1:1/ws", JSONObject().put("t", "resume").put("token", "abc"))
        assertTrue(!sp().getString("session", "")!!.contains("abc"))
        val s = Prefs.loadSession(app)!!
        assertEquals("ws://127.0.0.1:1/ws", s.getString("url"))
        assertEquals("abc", s.getJSONObject("tpl").getString("token"))
        sp().edit().putString("session", "niet ingepakt").commit()
        assertNull(Prefs.loadSession(app))
        assertEquals("niet ingepakt", sp().getString("session", null))
    }
}
