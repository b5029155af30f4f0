/*
 * Tests how the WebView client and the activity handle the page: assets served at localhost, links
 * to other hosts, one-time fetching of large socket frames, the back button, and a fresh engine
 * after the renderer crashes. client() reads the client from the shadow of Engine.webView, so
 * every test opens the screen first.
 */
package nl.dalnemex.app

import android.content.Intent
import android.webkit.RenderProcessGoneDetail
import nl.dalnemex.app.bridge.Bridge
import nl.dalnemex.stubs.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PageTest : Harness() {
    private fun client() = shadowOf(Engine.webView).webViewClient

    @Test fun pageIsServedFromTheAssets() {
        open()
        val r = client().shouldInterceptRequest(Engine.webView!!, Device.request("https://localhost/index.html"))!!
        assertEquals("text/html", r.mimeType)
        assertTrue(r.data.readBytes().decodeToString().contains("MsnAndroid.addListener"))
        // URLs on localhost are left to the WebView (false); links to other hosts are taken over
        // (true) and are expected to start an ACTION_VIEW activity.
        assertFalse(client().shouldOverrideUrlLoading(Engine.webView!!, Device.request("https://localhost/x")))
        assertTrue(client().shouldOverrideUrlLoading(Engine.webView!!, Device.request("https://example.org/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun linksOpenThroughTheCurrentScreen() {
        signIn()
        screen.pause().stop().destroy() // de motor blijft leven zonder scherm
        // Without a screen the link is still taken over but no activity is expected to start;
        // after open() the same link starts ACTION_VIEW again.
        assertTrue(client().shouldOverrideUrlLoading(Engine.webView!!, Device.request("https://example.org/")))
        assertNull(shadowOf(app).nextStartedActivity)
        open()
        assertTrue(client().shouldOverrideUrlLoading(Engine.webView!!, Device.request("https://example.org/")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun bigFramesAreFetchedOnce() {
        open()
        // A 70,000-character message counts as a big frame. The ws event is expected to carry a
        // key under frame instead of the data, the page fetches the body once from
        // /__msn/frame/<key>, and a second fetch of the same key gives 404.
        Bridge.wsEvent("s1", "message", "x".repeat(70_000), 0)
        Device.waitFor("ws") { Device.events("MsnNative", "ws").isNotEmpty() }
        val key = Device.events("MsnNative", "ws").single().getString("frame")
        val url = "https://localhost/__msn/frame/$key"
        assertEquals(70_000, client().shouldInterceptRequest(Engine.webView!!, Device.request(url))!!.data.readBytes().size)
        assertEquals(404, client().shouldInterceptRequest(Engine.webView!!, Device.request(url))!!.statusCode)
    }

    @Test fun backGoesToThePageOrMovesTheTaskBack() {
        open()
        // With no backButton listener, back is expected to move the task to the back; once a
        // listener is added, back goes to the page as an event instead.
        Bridge.JsApi().removeListener("App", "backButton")
        screen.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(screen.get()).isTaskMovedToBack)
        Bridge.JsApi().addListener("App", "backButton")
        screen.get().onBackPressedDispatcher.onBackPressed()
        Device.waitFor("backButton") { Device.events("App", "backButton").isNotEmpty() }
    }

    @Test fun rendererCrashGivesAFreshEngine() {
        open()
        val old = Engine.webView!!
        client().onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        Device.waitFor("nieuwe motor") { ULog.read().contains("motor opnieuw gestart") }
        assertNotSame(old, Engine.webView)
        assertEquals(Engine.webView, (screen.get().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(0))
    }
}
