package nl.dalnemex.app.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import nl.dalnemex.app.Engine
import nl.dalnemex.app.MsnMediaListener
import nl.dalnemex.app.MsnService
import nl.dalnemex.app.Notifier
import nl.dalnemex.app.Prefs
import nl.dalnemex.app.ULog
import nl.dalnemex.app.call.CallAudio
import nl.dalnemex.app.conn.ConnHub
import nl.dalnemex.app.conn.Handover
import nl.dalnemex.app.push.Push
import nl.dalnemex.app.update.ApkUpdater
import org.json.JSONArray
import org.json.JSONObject

/**
 * Brug tussen native code en de pagina: events gaan via msnEvent(plugin, event, data) in
 * index.html naar de pagina; de pagina roept native aan via [JsApi] ("MsnAndroid").
 */
object Bridge {
    /** Grotere berichten gaan niet door evaluateJavascript maar via /__msn/frame/<sleutel>. */
    private const val BIG_FRAME = 64 * 1024
    private val main = Handler(Looper.getMainLooper())
    private val listening: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Laatste event per plugin.event waar (nog) niemand naar luistert. */
    private val kept = ConcurrentHashMap<String, JSONObject>()
    private val bigFrames = ConcurrentHashMap<String, String>()
    private val bigSeq = AtomicLong()

    /** De oproep die binnenkwam terwijl de app headless draaide. */
    @Volatile var headlessCall: Handover.Effect.CallInvite? = null

    fun isListening(plugin: String, event: String) = "$plugin.$event" in listening

    fun emit(plugin: String, event: String, data: JSONObject) {
        if (!isListening(plugin, event)) { kept["$plugin.$event"] = data; return }
        val js = "window.msnEvent&&msnEvent(${JSONObject.quote(plugin)},${JSONObject.quote(event)},$data)"
        main.post { Engine.webView?.evaluateJavascript(js, null) }
    }

    fun wsEvent(id: String, type: String, data: String?, code: Int) {
        val o = JSONObject().put("id", id).put("type", type).put("code", code)
        if (data != null && data.length > BIG_FRAME) {
            val key = "f" + bigSeq.incrementAndGet()
            bigFrames[key] = data
            o.put("frame", key)
        } else o.put("data", data ?: JSONObject.NULL)
        emit("MsnNative", "ws", o)
    }

    fun takeBigFrame(key: String): String? = bigFrames.remove(key)

    fun handoverDone() = emit("MsnNative", "handoverDone", JSONObject())

    fun emitCallAction(action: String, id: String) =
        emit("MsnNative", "callAction", JSONObject().put("action", action).put("id", id))

    fun reset() { listening.clear(); kept.clear(); bigFrames.clear() }

    /** Alles wat de pagina native aanroept; JSON gaat als tekst heen en weer. */
    class JsApi {
        private val c get() = Engine.app

        /** Blokkerende aanroepen lopen buiten de JS-thread en antwoorden met een "result"-event. */
        private fun async(callId: String, f: () -> Any?) = Thread {
            val o = JSONObject().put("id", callId)
            try { o.put("value", f() ?: JSONObject.NULL) } catch (e: Exception) {
                ULog.w("brug $callId: $e"); o.put("error", e.message ?: e.toString())
            }
            emit("MsnNative", "result", o)
        }.start()

        @JavascriptInterface fun addListener(plugin: String, event: String) {
            listening += "$plugin.$event"
            kept.remove("$plugin.$event")?.let { emit(plugin, event, it) }
        }
        @JavascriptInterface fun removeListener(plugin: String, event: String) { listening -= "$plugin.$event" }

        // Verbindingen
        @JavascriptInterface fun wsOpen(url: String) = ConnHub.open(url)
        @JavascriptInterface fun wsSend(id: String, text: String) = ConnHub.send(id, text)
        @JavascriptInterface fun wsClose(id: String, code: Int) = ConnHub.close(id, code)
        @JavascriptInterface fun jsAlive() = ConnHub.jsAlive()
        @JavascriptInterface fun connStatus() = ConnHub.status().toString()
        @JavascriptInterface fun headlessSocket() = ConnHub.headlessSocket()
        /** Eenmalig: daarna is de oproep aan de pagina overgedragen. */
        @JavascriptInterface fun headlessCall() = headlessCall?.let {
            headlessCall = null
            JSONObject().put("call", it.call).put("from", it.from).put("video", it.video).toString()
        } ?: ""

        // Meldingen die de pagina zet terwijl ze niet actief is (zelfde meldingen als headless)
        @JavascriptInterface fun notifyMessage(key: String, name: String, text: String?, kind: String) =
            Notifier.headlessMessage(c, key, name, text, kind)
        @JavascriptInterface fun notifyCall(name: String, video: Boolean, callId: String) =
            Notifier.call(c, name, video, callId, false, true)
        @JavascriptInterface fun cancelCall() = Notifier.cancel(c, 4711)

        // Account en dienst
        @JavascriptInterface fun setSignedIn(on: Boolean) {
            Prefs.setSignedIn(c, on)
            if (!on) { ConnHub.signedOut(); MsnService.stop(c) }
        }
        @JavascriptInterface fun startService(text: String, call: Boolean, video: Boolean) =
            MsnService.start(c, text, call, video)

        // Instellingen
        @JavascriptInterface fun settings() = JSONObject().put("boot", Prefs.boot(c)).put("headless", Prefs.headless(c))
            .put("signedIn", Prefs.signedIn(c)).put("batteryAsked", Prefs.batteryAsked(c))
            .put("migratedFrom", Prefs.migratedFrom(c)).toString()
        @JavascriptInterface fun setSetting(name: String, value: String) = when (name) {
            "boot" -> Prefs.setBoot(c, value.toBoolean())
            "headless" -> Prefs.setHeadless(c, value.toBoolean())
            "batteryAsked" -> Prefs.setBatteryAsked(c, value.toLong())
            "migratedFrom" -> Prefs.setMigratedFrom(c, value.toInt())
            else -> ULog.w("onbekende instelling $name")
        }

        // Updates
        @JavascriptInterface fun updateCheck(callId: String, feed: String?) =
            async(callId) { ApkUpdater.check(c, feed?.takeIf { it.isNotEmpty() }) }
        @JavascriptInterface fun updateDownload(callId: String, args: String) =
            async(callId) { ApkUpdater.download(c, JSONObject(args)) }
        @JavascriptInterface fun updateInstall(callId: String) = async(callId) { ApkUpdater.install(c) }
        @JavascriptInterface fun installInfo() = ApkUpdater.installInfo(c).toString()
        @JavascriptInterface fun updateLog() = ApkUpdater.readLog(c)
        @JavascriptInterface fun openInstallSettings() = ApkUpdater.openInstallSettings(c)
        @JavascriptInterface fun backgroundCheck() = ApkUpdater.backgroundCheck(c, false)

        // Audio, nu speelt, logboek, push
        @JavascriptInterface fun audioRoutes() = CallAudio.routes(c).toString()
        @JavascriptInterface fun setAudioRoute(type: String) = CallAudio.setRoute(c, type)
        @JavascriptInterface fun nowPlaying(on: Boolean) {
            MsnMediaListener.tracking = on
            if (on) MsnMediaListener.inst?.let { l -> main.post { l.push() } }
        }
        @JavascriptInterface fun readLog() = ULog.read()
        @JavascriptInterface fun clearLog() = ULog.clear()
        @JavascriptInterface fun pushStatus() = Push.status(c).toString()

        // Scherm
        @JavascriptInterface fun requestPerms(callId: String, perms: String) {
            val a = Engine.activity ?: return emit("MsnNative", "result",
                JSONObject().put("id", callId).put("error", "geen scherm"))
            val list = JSONArray(perms).let { arr -> Array(arr.length()) { arr.getString(it) } }
            a.requestPerms(list) { res -> emit("MsnNative", "result", JSONObject().put("id", callId).put("value", JSONObject(res))) }
        }
        @JavascriptInterface fun setBars(color: String, dark: Boolean) {
            Engine.activity?.let { a -> a.runOnUiThread { a.setBars(color, dark) } }
        }
        @JavascriptInterface fun setProximity(on: Boolean) {
            Engine.activity?.let { a -> a.runOnUiThread { a.setProximity(on) } }
        }
    }
}
