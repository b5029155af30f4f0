/*
 * Het deel van het toestel dat Robolectric niet zelf doet, voor het startcommando en de tests:
 * gestarte diensten echt laten draaien (één MsnService-instantie, zoals Android), de hoofdlooper met
 * zijn klok laten doorlopen terwijl OkHttp-threads werken, en vastleggen wat de WebView aan
 * JavaScript krijgt (Robolectrics WebView voert geen JS uit), zodat zichtbaar is welke events de
 * pagina ontvangt.
 */
package nl.dalnemex.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import nl.dalnemex.app.Engine
import nl.dalnemex.app.MainActivity
import nl.dalnemex.app.MsnService
import nl.dalnemex.app.ULog
import nl.dalnemex.app.bridge.Bridge
import nl.dalnemex.app.conn.ConnHub
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

object Device {
    private var service: ServiceController<MsnService>? = null

    /** Voert de gestarte (en gestopte) MsnService-intents uit, zoals Android dat doet. */
    fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            val sc = service ?: Robolectric.buildService(MsnService::class.java, i).create().also { service = it }
            sc.withIntent(i).startCommand(0, 1)
        }
    }

    /** Android herstart de dienst na het doden van het proces (START_STICKY): intent null. */
    fun restartService() {
        service = Robolectric.buildService(MsnService::class.java).create().also { it.get().onStartCommand(null, 0, 1) }
    }

    /** Laat de hoofdlooper (en zijn klok) lopen tot [cond] waar is. */
    fun waitFor(what: String, ms: Long = 15_000, cond: () -> Boolean) {
        // In de sandbox loopt System.nanoTime met de nepklok mee; daarom tellen in echte slaapstappen.
        repeat((ms / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            runServices()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("wacht te lang op: $what\n" + ULog.read().takeLast(3000))
    }

    /** Events (plugin.event) die de pagina kreeg, met hun data. */
    fun events(plugin: String, event: String): List<JSONObject> = PageRecorder.scripts
        .filter { it.contains("msnEvent(\"$plugin\",\"$event\",") }
        .map { JSONObject(it.substringAfter(",\"$event\",").dropLast(1)) }

    /** Een verzoek van de WebView aan [url], zoals de pagina het doet. */
    fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** De MsnAndroid-interface van de WebView, zoals de pagina hem ziet. */
    fun api() = shadowOf(Engine.webView!!).getJavascriptInterface("MsnAndroid") as Bridge.JsApi

    /** Wat index.html bij het laden doet: luisteraars aanmelden en zich levend melden. */
    fun loadPage(): Bridge.JsApi = api().apply {
        for (e in listOf("ws", "notifReply", "callAction", "handoverDone", "result", "updateProgress", "installResult", "openUpdate"))
            addListener("MsnNative", e)
        for (e in listOf("appStateChange", "networkChange")) addListener("App", e)
        addListener("LocalNotifications", "localNotificationActionPerformed")
        settings(); headlessCall(); jsAlive()
    }

    /** Aanmelden zoals index.html: socket openen, bij "open" het login-frame (met een bewaard [token] het
     *  resume-frame), bij login_ok aangemeld en dienst starten. */
    fun signIn(api: Bridge.JsApi, url: String, email: String, password: String, token: String? = null): String {
        val id = api.wsOpen(url)
        waitFor("socket open") { events("MsnNative", "ws").any { it.optString("id") == id && it.optString("type") == "open" } }
        api.wsSend(id, JSONObject().put("id", "login").put("email", email).apply {
            if (token != null) put("t", "resume").put("token", token) else put("t", "login").put("password", password)
        }.toString())
        waitFor("login_ok") { frames(id).any { it.optString("t") == "login_ok" } }
        api.setSignedIn(true)
        api.startService("", false, false)
        runServices()
        return id
    }

    /** De frames die de pagina op socket [id] kreeg. */
    fun frames(id: String) = events("MsnNative", "ws")
        .filter { it.optString("id") == id && it.optString("type") == "message" }.map { JSONObject(it.getString("data")) }

    /** Scherm dicht; daarna ruimt het systeem de WebView-renderer op (zoals bij geheugendruk). */
    fun closeScreen(screen: ActivityController<MainActivity>) {
        val wv = Engine.webView!!
        screen.pause().stop().destroy()
        shadowOf(wv).webViewClient.onRenderProcessGone(wv, object : RenderProcessGoneDetail() {
            override fun didCrash() = false
            override fun rendererPriorityAtExit() = 0
        })
    }

    /** Opruimen tussen twee starts: de objecten van de app leven in deze JVM door. */
    fun reset() {
        service?.destroy(); service = null
        Engine.destroy(); ConnHub.signedOut(); Bridge.headlessCall = null
        PageRecorder.scripts.clear()
    }
}

/** Legt elke evaluateJavascript van de WebView vast. */
@Implements(WebView::class)
class PageRecorder : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
    companion object { val scripts = CopyOnWriteArrayList<String>() }
}


/**
 * Het toestel leest een APK voor de handtekeningcontrole via mmap in een DirectByteBuffer, een
 * constructor die alleen Android heeft; dit leest hetzelfde stuk van het bestand en geeft het door.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class FileDataSource {
    @RealObject lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int) {
        fun field(n: String) = real.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(real)
        val buf = FileInputStream(field("mFd") as FileDescriptor).channel
            .map(FileChannel.MapMode.READ_ONLY, field("mFilePosition") as Long + offset, size.toLong())
        md.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(md, buf)
    }
}

/** De WebView-implementatie van het toestel (die Robolectric niet heeft) leest het gekozen bestand uit het resultaat. */
@Implements(WebChromeClient.FileChooserParams::class)
class ChooserResult {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}
