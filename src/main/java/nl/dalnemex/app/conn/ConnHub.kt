/*
 * Keeps the app's WebSocket connections in one registry and runs them in two modes: while the JS
 * layer is attached, sockets opened through `open`/`send`/`close` pass their frames to the Bridge
 * as events. After `detachAll`, at most one socket stays as a headless connection, and its frames
 * are classified, buffered in a `FrameStore` and turned into notifications. When a new app socket
 * gets `login_ok`, `handover` replays the buffered frames to it and closes the headless sockets. A
 * headless drop that the code did not cause schedules a reconnect with backoff on the main looper,
 * and a returning network reconnects at once. `init` must run first, because `ctx` and `store` are
 * lateinit.
 */
package nl.dalnemex.app.conn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import nl.dalnemex.app.MsnService
import nl.dalnemex.app.Notifier
import nl.dalnemex.app.Prefs
import nl.dalnemex.app.R
import nl.dalnemex.app.ULog
import nl.dalnemex.app.bridge.Bridge
import nl.dalnemex.app.update.ApkUpdater
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Connection-hub: het enige object dat WebSockets bezit. Twee standen:
 *
 *  - JS verbonden    → de JS-laag opent sockets via de Bridge; dit object routeert frames
 *                      naar de JS-wereld als events.
 *  - JS weg, service → headless verbinding met de opgeslagen sessie; frames worden geclassificeerd,
 *                      door [Notifier] als notificatie getoond en gebufferd voor overdracht.
 */
object ConnHub {
    /**
     * Set only by `init`; reading it earlier throws `UninitializedPropertyAccessException`, as
     * does `store` below.
     */
    private lateinit var ctx: Context
    private lateinit var store: FrameStore
    /**
     * The backoff timer, the handover delays and the update check are all posted to this
     * main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /** true zolang een JS-Activity de verbindingen bedient (WebView + Bridge). */
    @Volatile
    var jsAttached = false
        /**
         * Set to true by `open` and `jsAlive` and to false only by `detachAll`.
         */
        private set

    /**
     * Built on first use. A read timeout of 0 disables it, so a silent push connection is not
     * dropped. The 40-second ping makes OkHttp fail the socket through `onFailure` when no pong
     * comes back.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // push-verbinding: geen leestimeout
            .pingInterval(40, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
    /**
     * Shared by the "s" and "h" ids, so the numeric suffix grows across both kinds; `detachAll`
     * relies on this to find the newest socket.
     */
    private val counter = AtomicLong(0)
    /**
     * Gives each buffered frame a unique, rising number for ordering in the store.
     */
    private val seq = AtomicLong(0) // oplopend volgnummer voor gebufferde frames

    /**
     * One connection. `attached` true sends frames to JS; false makes it headless, so frames go to
     * `headlessFrame`.
     */
    class Sock(
        val id: String,            // "s1" = app-verbinding, "h1" = headless
        val url: String,
        @Volatile var attached: Boolean,
    ) {
        @Volatile var ws: WebSocket? = null
        @Volatile var open = false
        // Last login/resume frame the JS layer sent on this socket, without password or otp;
        // `onLoginOk` turns it into the stored session template.
        @Volatile var loginFrame: JSONObject? = null
        // Set on `login_ok` and never reset; `detachAll`, `headlessDecline` and `headlessSocket`
        // only consider authed sockets.
        @Volatile var authed = false     // stond er al eens een login_ok op deze verbinding
        // Marks a close started by this code, so `gone` does not schedule a reconnect for it.
        @Volatile var closedByUs = false
        @Volatile var email = ""
        /** Sleutels van frames die de app al ontving — dedup bij overdracht. */
        val seenKeys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    }

    /**
     * Registry of live sockets. Removing an entry before closing it is how `gone` tells a
     * deliberate close from an unexpected drop.
     */
    private val socks = ConcurrentHashMap<String, Sock>()

    /** e-mail → display-naam, geleerd uit presence/contacts voor notificatie-labels. */
    private val names = ConcurrentHashMap<String, String>()

    /**
     * Must be called before any other member, with any context; only its application context is
     * kept.
     */
    fun init(c: Context) {
        ctx = c.applicationContext
        store = FrameStore(File(ctx.filesDir, "headless/frames.txt"))
        loadNames()
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // `registerDefaultNetworkCallback` exists from API 24; on older devices no
            // network-return hook is registered.
            if (Build.VERSION.SDK_INT >= 24) {
                cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                    // The callback runs off the main thread; posting keeps `onNetworkBack` on the
                    // main looper with the retry timer it resets.
                    override fun onAvailable(network: Network) { main.post { onNetworkBack() } }
                })
            }
        } catch (e: Exception) {
            ULog.w("netwerk-callback: $e")
        }
    }

    // ---------- JS-laag → Android (Bridge) ----------

    /** Opent een socket voor de JS-laag. Geeft het socket-id terug. */
    fun open(url: String): String {
        // The id uses the shared counter, e.g. the third socket overall becomes "s3".
        val s = Sock("s" + counter.incrementAndGet(), url, attached = true)
        socks[s.id] = s
        // Opening any socket for JS marks JS as attached, which stops `ensureHeadless` and
        // `scheduleHeadless` from acting.
        jsAttached = true
        Prefs.setLastUrl(ctx, url)
        connect(s)
        return s.id
    }

    /**
     * Returns false for an unknown id or a socket whose `ws` is not set. OkHttp's `send` also
     * returns false once the socket is closing or closed.
     */
    fun send(id: String, text: String): Boolean {
        val s = socks[id] ?: return false
        // Sessietemplate: login/hervat-frames onthouden (zonder wachtwoord/otp) voor headless.
        if (text.length < 4096 && (text.contains("\"login\"") || text.contains("\"resume\""))) {
            try {
                val o = JSONObject(text)
                val t = o.optString("t")
                if (t == "login" || t == "resume") {
                    // Secrets are removed before the frame is kept, because it is later saved as
                    // the headless resume template.
                    o.remove("password"); o.remove("otp")
                    s.loginFrame = o
                }
            } catch (_: Exception) {}
        }
        return s.ws?.send(text) ?: false
    }

    fun close(id: String, code: Int) {
        // Removing first makes repeated or unknown ids a no-op. The JS socket still gets its close
        // event from `gone`, because that path checks `attached`, not the registry.
        val s = socks.remove(id) ?: return
        s.closedByUs = true
        try {
            // Codes outside 1000..4999 become 1000, e.g. 0 → 1000; the catch covers codes OkHttp
            // still rejects inside that range.
            val c = if (code in 1000..4999) code else 1000
            s.ws?.close(c, null)
        } catch (_: Exception) {}
    }

    /**
     * Clears the saved session and the frame buffer and closes only headless sockets; JS-attached
     * sockets stay open for the JS layer to handle.
     */
    fun signedOut() {
        Prefs.clearSession(ctx)
        store.clear()
        val it = socks.values.iterator()
        while (it.hasNext()) {
            val s = it.next()
            if (!s.attached) {
                it.remove()
                s.closedByUs = true
                try { s.ws?.close(1000, null) } catch (_: Exception) {}
            }
        }
        cancelHeadlessTimer() // uitgelogd → geen retry
    }

    // ---------- App (terug op voorgrond) → Android ----------

    /** JS is weg. Houd de nieuwste aangemelde, open verbinding aan als headless-verbinding en
     *  sluit alle andere. Is er geen, dan probeert ensureHeadless een nieuwe op te bouwen. */
    fun detachAll() {
        // From here on, new frames on every socket take the headless path in `onFrame`.
        jsAttached = false
        // Bewaar de nieuwste aangemelde, open socket; sluit alle andere.
        val candidates = socks.values.filter { it.authed && it.open }
        // Picks the highest numeric suffix, e.g. "s4" and "h7" → "h7". An id that is not numeric
        // counts as 0.
        val kept = candidates.maxByOrNull { it.id.removePrefix("h").removePrefix("s").toLongOrNull() ?: 0L }
        val it = socks.values.iterator()
        while (it.hasNext()) {
            val s = it.next()
            // The kept socket is also switched to headless, so its frames from now on are buffered
            // and notified.
            s.attached = false
            if (s !== kept) {
                it.remove()
                s.closedByUs = true
                try { s.ws?.close(1000, null) } catch (_: Exception) {}
            }
        }
        ULog.i("app-scherm weg; headless verder met ${kept?.id ?: "geen verbinding"}")
        // A new headless socket is only tried when no authed, open socket could be kept.
        if (kept == null) ensureHeadless()
        // Bij kept != null: géén aparte headless-socket — de bewaarde socket wordt headless
        // (attached=false zodat frames naar de store gaan in plaats van naar JS).
    }

    // ---------- socket-interne ----------

    private fun connect(s: Sock) {
        val req = Request.Builder().url(s.url)
            .header("User-Agent", "MSN-Revival-Android/1.3.4")
            .build()
        // Listener callbacks run on OkHttp's threads, not the main looper.
        s.ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                s.open = true
                // An attached socket only reports the open to JS. A headless one sends the stored
                // template itself, because no JS is there to log in.
                if (s.attached) {
                    Bridge.wsEvent(s.id, "open", null, 0)
                } else {
                    // Headless: hervat de sessie met het opgeslagen template.
                    val tpl = Prefs.loadSession(ctx)?.optJSONObject("tpl")
                    if (tpl != null) {
                        // This fixed id lets `headlessFrame` recognise an error that answers this
                        // resume.
                        tpl.put("id", "hres1")
                        webSocket.send(tpl.toString())
                    }
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = onFrame(s, text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close so OkHttp finishes the close and calls `onClosed`,
                // which leads to `gone`.
                try { webSocket.close(code, null) } catch (_: Exception) {}
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                gone(s, code, reason, null)

            // A failure is reported as code 1006, abnormal closure, with an empty reason.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                gone(s, 1006, "", t)
        })
    }

    private fun gone(s: Sock, code: Int, reason: String, err: Throwable?) {
        // This is false when `close`, `signedOut`, `detachAll`, `handover` or a dead session
        // already removed the socket, so only drops nobody asked for reconnect.
        val wasRegistered = socks.remove(s.id) != null
        s.open = false
        // JS sockets get an error event before the close event when there was a failure; JS
        // handles its own reconnects.
        if (s.attached) {
            if (err != null) Bridge.wsEvent(s.id, "error", err.message ?: "WebSocket-fout", 0)
            Bridge.wsEvent(s.id, "close", reason, code)
        } else if (wasRegistered && !s.closedByUs) {
            ULog.i("headless verbinding weg (${err?.message ?: code}); opnieuw proberen")
            scheduleHeadless()
        }
    }

    // ---------- frames ----------

    private fun typeOf(text: String): String {
        // Only the first 200 characters are searched, e.g. `{"t":"call_end",...}` gives
        // "call_end". A type further in, or with characters other than lowercase letters and
        // underscores, gives "".
        val m = Regex("\"t\"\\s*:\\s*\"([a-z_]+)\"").find(text.substring(0, minOf(text.length, 200)))
        return m?.groupValues?.get(1) ?: ""
    }

    /**
     * Every incoming frame passes here, on OkHttp's thread.
     */
    private fun onFrame(s: Sock, text: String) {
        val t = typeOf(text)
        // Login en namen altijd verwerken, ongeacht wie de socket bedient.
        when (t) {
            "login_ok" -> onLoginOk(s, text)
            "presence", "me" -> notePresence(text)
        }
        // Both flags must hold; after `detachAll` every socket has `attached` false, so its frames
        // reach `headlessFrame` even if JS opens a new socket.
        if (s.attached && jsAttached) {
            Bridge.wsEvent(s.id, "message", text, 0)
            // Overdraagbare frame gezien op de app-socket → sleutel onthouden voor dedup bij overdracht.
            if (Handover.keep(t) && text.length < 65536) {
                try {
                    s.seenKeys.add(Handover.key(JSONObject(text)))
                    // Caps the set at 3000. Insertion order makes `first()` the oldest key, which
                    // is evicted.
                    if (s.seenKeys.size > 3000) s.seenKeys.remove(s.seenKeys.first())
                } catch (_: Exception) {}
            }
            return
        }
        headlessFrame(s, t, text)
    }

    /**
     * Runs for app and headless sockets alike.
     */
    private fun onLoginOk(s: Sock, text: String) {
        s.authed = true
        try {
            val o = JSONObject(text)
            // Namenregister uit de volledige contact-lijst.
            o.optJSONArray("contacts")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // A contact without a name is labelled with its email.
                    arr.optJSONObject(i)?.let { c ->
                        names[c.optString("email")] = strip(c.optString("name", c.optString("email")))
                    }
                }
                // Names reach disk only here, when the frame carries a contacts array.
                saveNames()
            }
            s.email = o.optJSONObject("me")?.optString("email") ?: ""
            // Sessietemplate met hervattingstoken opslaan.
            val tok = o.optString("token", "")
            val tpl = s.loginFrame
            if (s.attached) {
                // App login_ok → template opslaan voor eventuele headless.
                if (tpl != null) {
                    // The session, which is the socket URL plus template, is saved only when
                    // `Handover.resumeTemplate` returns one.
                    Handover.resumeTemplate(tpl, tok)?.let { Prefs.saveSession(ctx, s.url, it) }
                }
            }
            if (s.attached) {
                Notifier.updateService(ctx, ctx.getString(R.string.conn_connected, s.email))
                // App-socket aangemeld → overdracht als er een oude verbinding of gebufferde frames zijn.
                val oldAlive = socks.values.any { !it.attached && it !== s }
                // Nothing to hand over, so JS is told at once and no delayed handover runs.
                if (!oldAlive && store.size() <= 0) { Bridge.handoverDone(); return }
                // kleine vertraging vóór de overdracht
                main.postDelayed({ handover(s) }, 1500)
            } else {
                // A successful headless login resets backoff, so the next drop waits about 2 s
                // again.
                headlessRetry = 0
                ULog.i("headless aangemeld als ${s.email}")
                Notifier.updateService(ctx, ctx.getString(R.string.conn_background))
            }
        } catch (e: Exception) {
            ULog.w("login_ok verwerken: $e")
        }
    }

    // ---------- overdracht ----------

    private fun handover(fresh: Sock) {
        // The socket may have closed or been detached during the 1500 ms delay; JS is still told
        // the handover ended.
        if (!fresh.attached || socks[fresh.id] == null) { Bridge.handoverDone(); return }
        // Selection works on a snapshot and a copy of `seenKeys`, so frames still arriving do not
        // change the sets while they are read.
        val frames = Handover.select(store.snapshot(), HashSet(fresh.seenKeys), System.currentTimeMillis())
        ULog.i("overdracht: ${frames.size} gebufferde frame(s) naar de app, oude verbinding sluiten")
        // Buffered frames reach JS as ordinary message events on the new socket's id.
        for (f in frames) Bridge.wsEvent(fresh.id, "message", f.text, 0)
        // The whole buffer is cleared, including frames that `select` did not return.
        store.clear()
        // Oude verbindingen sluiten.
        for (s in socks.values.toList()) {
            if (!s.attached) {
                socks.remove(s.id)
                s.closedByUs = true
                try { s.ws?.close(1000, null) } catch (_: Exception) {}
            }
        }
        // Stops a pending reconnect, which would otherwise open a new headless socket after the
        // handover.
        cancelHeadlessTimer()
        Notifier.clearHeadless(ctx)
        // JS is told 300 ms after the replayed events were queued.
        main.postDelayed({ Bridge.handoverDone() }, 300)
    }

    // ---------- headless: classificatie + notificaties ----------

    private fun headlessFrame(s: Sock, t: String, text: String) {
        // Handles frames on a headless socket; the JS layer is not involved here.
        when (t) {
            "error" -> {
                try {
                    val o = JSONObject(text)
                    // Only errors that answer the `hres1` resume are handled; any other error
                    // frame is ignored.
                    if (o.optString("id") == "hres1") {
                        val code = o.optString("code")
                        ULog.w("headless hervatten geweigerd: $code")
                        // These four codes end the session. Any other refusal is only logged, and
                        // the socket stays open.
                        if (code == "update_required" || code == "unverified"
                            || code == "disabled" || code == "bad_token") {
                            // sessie dood → automatisch afmelden + melding
                            Prefs.clearSession(ctx)
                            // The socket is marked and removed before closing, so `gone` sees no
                            // registered socket and does not retry.
                            s.closedByUs = true; socks.remove(s.id)
                            s.ws?.close(1000, null)
                            Notifier.updateService(ctx, ctx.getString(R.string.conn_tap_signin))
                        }
                    }
                } catch (_: Exception) {}
            }
            "ping" -> { s.ws?.send("{\"t\":\"pong\"}") }
            "presence", "typing", "me", "ok", "ack", "pong", "gtyping", "login_ok" -> {} // bufferen niet
            else -> {
                // The frame is buffered before it is parsed, so a frame with no parsed object is
                // still stored but raises no notification.
                val f = Handover.Frame(seq.incrementAndGet(), System.currentTimeMillis(), text)
                store.add(f)
                val o = f.obj ?: return
                when (val e = Handover.effectOf(o)) {
                    is Handover.Effect.Message ->
                        Notifier.headlessMessage(ctx, e.conv ?: e.from, nameOf(e.from),
                            e.text, "msg")
                    // Nudge/wink/bestandsaanbod: als notificatie tonen
                    is Handover.Effect.Nudge ->
                        Notifier.headlessMessage(ctx, e.from, nameOf(e.from), null, "nudge")
                    is Handover.Effect.Wink ->
                        Notifier.headlessMessage(ctx, e.from, nameOf(e.from), null, "wink")
                    is Handover.Effect.FileOffer ->
                        Notifier.headlessMessage(ctx, e.from, nameOf(e.from), e.name, "file")
                    is Handover.Effect.CallInvite -> {
                        // Kept so a later end of the same call can be matched, and so the call can
                        // be found outside this object.
                        Bridge.headlessCall = e
                        Notifier.call(ctx, nameOf(e.from), e.video, e.call, false, true)
                    }
                    is Handover.Effect.CallGone -> {
                        val hc = Bridge.headlessCall
                        // Only an end for the same call id clears the invite; unrelated call
                        // frames are ignored.
                        if (hc != null && hc.call == e.call) {
                            Bridge.headlessCall = null
                            Notifier.cancel(ctx, 4711) // oproepmelding
                            // gemiste oproep: beëindigd zonder dat de gebruiker weigerde
                            if (o.optString("t") == "call_end"
                                && o.optString("reason") != "declined") {
                                // Shown only when the frame type is `call_end` and its reason is
                                // not "declined".
                                Notifier.missedCall(ctx, nameOf(hc.from))
                            }
                        }
                    }
                    is Handover.Effect.UpdateAvailable ->
                        main.postDelayed({ ApkUpdater.backgroundCheck(ctx, true) },
                            e.delayMs.coerceIn(0, 120_000))
                    is Handover.Effect.Kicked -> {
                        ULog.w("headless: door server afgemeld (${e.reason})")
                        // The session is cleared, the socket is marked and removed, and no
                        // reconnect follows.
                        Prefs.clearSession(ctx); s.closedByUs = true; socks.remove(s.id)
                        Notifier.updateService(ctx, ctx.getString(R.string.conn_tap_signin))
                    }
                    else -> {}
                }
            }
        }
    }

    /** Weigert een oproep via de headless-socket. Geeft false als er geen aangemelde, open
     *  headless-socket is. */
    fun headlessDecline(callId: String): Boolean {
        // Uses the first authed, open headless socket it finds.
        val s = socks.values.firstOrNull { !it.attached && it.authed && it.open } ?: return false
        return s.ws?.send(JSONObject().put("t", "call_decline").put("call", callId).toString()) ?: false
    }

    /** true als er een aangemelde, open headless-socket leeft. */
    fun headlessSocket(): Boolean = socks.values.any { !it.attached && it.authed && it.open }

    /**
     * Each guard below returns quietly. A retry timer that fires while a guard fails leaves no
     * further retry scheduled.
     */
    fun ensureHeadless() {
        if (jsAttached) return            // de app-activiteit bedient de verbinding al
        if (!MsnService.running) return   // service draait niet → geen verbinding
        if (!Prefs.headless(ctx)) return  // gebruiker wil geen achtergrond-verbinding
        // Any headless socket, even one not yet open or authed, blocks a second one.
        if (socks.values.any { !it.attached }) return // headless-verbinding leeft al (of is aan het opbouwen)
        val sess = Prefs.loadSession(ctx) ?: return
        val url = sess.optString("url"); if (url.isEmpty()) return
        val s = Sock("h" + counter.incrementAndGet(), url, attached = false)
        socks[s.id] = s
        ULog.i("headless verbinden met ${url.replace(Regex("//[^/]*@"), "//")}")
        Notifier.updateService(ctx, ctx.getString(R.string.conn_connecting))
        connect(s)
    }

    /**
     * Count of reconnects scheduled since the last headless `login_ok` or network return.
     */
    private var headlessRetry = 0
    private var headlessTimer: Runnable? = null

    /**
     * Called from `gone` after an unexpected headless drop.
     */
    private fun scheduleHeadless() {
        cancelHeadlessTimer()
        if (jsAttached || !MsnService.running) return
        // exponentiële backoff met jitter: 2→4→8→16→32→60 sec
        val base = minOf(60_000L, 2_000L shl minOf(headlessRetry, 5))
        val jitter = (Math.random() * 700).toLong()
        headlessRetry++
        headlessTimer = Runnable { headlessTimer = null; ensureHeadless() }
        // The runnable clears `headlessTimer` before reconnecting, so it no longer holds a timer
        // that already ran.
        main.postDelayed(headlessTimer!!, base + jitter)
    }

    private fun cancelHeadlessTimer() {
        headlessTimer?.let { main.removeCallbacks(it) }
        headlessTimer = null
    }

    /** Netwerk terug: JS-laag informeren, of headless direct opnieuw verbinden. */
    private fun onNetworkBack() {
        // With JS attached, only a `networkChange` event is sent; the JS layer reconnects itself.
        if (jsAttached) {
            Bridge.emit("App", "networkChange", JSONObject().put("connected", true))
        } else if (!socks.values.any { !it.attached }) {
            headlessRetry = 0; cancelHeadlessTimer(); ensureHeadless()
        }
    }

    // ---------- namen-register ----------

    private fun strip(s: String) = s.replace(Regex("\\[(/?)(b|i|u|s|c|a)(=[^\\]]*)?]", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\s+"), " ").trim()

    /**
     * An unknown email or an empty stored name falls back to the email itself.
     */
    fun nameOf(email: String): String = names[email]?.takeIf { it.isNotEmpty() } ?: email

    /**
     * Names learned here stay in memory and reach disk only with the next `login_ok` that carries
     * contacts.
     */
    private fun notePresence(text: String) {
        try {
            val c = JSONObject(text).optJSONObject("contact") ?: return
            val em = c.optString("email")
            val nm = c.optString("name")
            if (em.isNotEmpty() && nm.isNotEmpty()) names[em] = strip(nm)
        } catch (_: Exception) {}
    }

    private fun namesFile() = File(ctx.filesDir, "headless/names.json")
    /**
     * Write errors are ignored; labels then fall back to the email after a restart.
     */
    private fun saveNames() {
        try {
            namesFile().parentFile?.mkdirs()
            namesFile().writeText(JSONObject(names).toString())
        } catch (_: Exception) {}
    }
    /**
     * A missing or unreadable file is ignored, and the map starts empty.
     */
    private fun loadNames() {
        try {
            val o = JSONObject(namesFile().readText())
            val keys = o.keys()
            while (keys.hasNext()) { val k = keys.next(); names[k] = o.optString(k) }
        } catch (_: Exception) {}
    }

    // ---------- diagnostiek ----------

    fun status(): JSONObject =
        JSONObject().put("jsAttached", jsAttached).put("sockets", socks.size)
            .put("headless", socks.values.count { !it.attached })
            .put("buffered", store.size())
            .put("session", Prefs.loadSession(ctx) != null)

    /**
     * Marks JS as attached without opening a socket, which stops headless reconnects.
     */
    fun jsAlive() { jsAttached = true }
}
