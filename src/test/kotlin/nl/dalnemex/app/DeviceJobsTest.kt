package nl.dalnemex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.core.view.WindowCompat
import java.time.Duration
import nl.dalnemex.app.push.Push
import nl.dalnemex.stubs.Device
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

class DeviceJobsTest : Harness() {
    @Test fun callAudioRoutes() {
        val api = open()
        shadowOf(app.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET)
                .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        val r = JSONObject(api.audioRoutes())
        val labels = (0 until r.getJSONArray("routes").length()).map { r.getJSONArray("routes").getJSONObject(it).getString("label") }
        assertEquals(listOf("Oortje", "Luidspreker", "Bedrade headset"), labels)
        assertEquals("auto", r.getString("current"))
        assertTrue(api.setAudioRoute("speaker"))
        assertEquals("speaker", JSONObject(api.audioRoutes()).getString("current"))
        assertFalse(api.setAudioRoute("bluetooth"))
        assertTrue(api.setAudioRoute("auto"))
        assertEquals("auto", JSONObject(api.audioRoutes()).getString("current"))
        // Vóór API 31: een andere route na Bluetooth zet SCO weer uit.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            assertTrue(api.setAudioRoute("bluetooth"))
            assertTrue(api.setAudioRoute("earpiece"))
            assertFalse(app.getSystemService(AudioManager::class.java).isBluetoothScoOn)
        } finally { ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35) }
    }

    @Test fun nowPlayingOnlyWhileTracking() {
        val api = open()
        val ctl = MediaController(app, MediaSession(app, "speler").sessionToken)
        shadowOf(ctl).setPackageName("nl.speler")
        shadowOf(ctl).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Lied")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Zanger").build())
        shadowOf(ctl).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(ctl)
        api.addListener("MsnNative", "nowPlaying")
        Robolectric.buildService(MsnMediaListener::class.java).create().get().onListenerConnected()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(Device.events("MsnNative", "nowPlaying").isEmpty())
        api.nowPlaying(true)
        Device.waitFor("nowPlaying") { Device.events("MsnNative", "nowPlaying").isNotEmpty() }
        val e = Device.events("MsnNative", "nowPlaying").single()
        assertEquals("nl.speler", e.getString("current"))
        val p = e.getJSONArray("list").getJSONObject(0)
        assertEquals(listOf("Lied", "Zanger", "playing"), listOf(p.getString("title"), p.getString("artist"), p.getString("status")))
        api.nowPlaying(false)
    }

    @Test fun pushStaysOffAndLogsCanBeRead() {
        val api = open()
        assertFalse(JSONObject(api.pushStatus()).getBoolean("enabled"))
        assertEquals("", JSONObject(api.pushStatus()).getString("token"))
        Push.onToken(app, "tok")
        assertEquals("ja", JSONObject(api.pushStatus()).getString("token"))
        assertTrue(api.readLog().contains("FCM-token ontvangen"))
        api.clearLog()
        assertEquals("", api.readLog())
    }

    private class Ask(private val from: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test fun pagePermissionsPickerAndScreen() {
        val api = open()
        val chrome = shadowOf(Engine.webView).webChromeClient
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val ours = Ask("https://localhost/"); val other = Ask("https://example.org/")
        chrome.onPermissionRequest(ours); chrome.onPermissionRequest(other)
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), ours.granted)
        assertTrue(other.denied)

        var picked: Array<Uri>? = null
        assertTrue(chrome.onShowFileChooser(Engine.webView!!, { picked = it }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }))
        val a = shadowOf(screen.get())
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://x/1")))
        assertEquals("content://x/1", picked!!.single().toString())

        api.setBars("#112233", true)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(32, true)
        api.setProximity(true)
        shadowOf(Looper.getMainLooper()).idle()
        val w = screen.get().window
        assertEquals(0xff112233.toInt(), (w.decorView.background as ColorDrawable).color)
        assertFalse(WindowCompat.getInsetsController(w, w.decorView).isAppearanceLightStatusBars)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        api.setProximity(false); shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
