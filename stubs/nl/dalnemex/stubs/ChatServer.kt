/*
 * Stand-in voor de chatserver, die hier niet te krijgen is. Luistert alleen op 127.0.0.1 (vrije of
 * gegeven poort) met de accounts die bij de start gegeven worden. okhttp's mockwebserver doet het
 * protocolwerk (WebSocket-upgrade en HTTP); deze klasse spreekt de JSON-frames ("t") die de app
 * leest en schrijft, en serveert het update-manifest en de bestanden uit een gegeven map.
 */
package nl.dalnemex.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ChatServer(
    accounts: List<Account>,
    private val files: File? = null,
    pingMs: Long = 0,
    port: Int = 0,
) : Closeable {
    class Account(val email: String, val password: String, val name: String)

    private val accounts = accounts.associateBy { it.email }
    private val tokens = ConcurrentHashMap<String, String>()          // token → e-mail
    private val signedIn = ConcurrentHashMap<WebSocket, String>()     // socket → e-mail
    private val calls = ConcurrentHashMap<String, Pair<String, String>>() // oproep → (beller, gebelde)
    private val seq = AtomicLong()
    private val random = SecureRandom()
    private val pinger = Executors.newSingleThreadScheduledExecutor()
    private val server = MockWebServer()

    /** Aantal ontvangen pongs, per e-mail. */
    val pongs = ConcurrentHashMap<String, Int>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.getHeader("Upgrade").equals("websocket", true)) MockResponse().withWebSocketUpgrade(socket)
                else serveFile(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        if (pingMs > 0) pinger.scheduleAtFixedRate({
            for (ws in signedIn.keys) ws.send(JSONObject().put("t", "ping").toString())
        }, pingMs, pingMs, TimeUnit.MILLISECONDS)
    }

    val port get() = server.port
    val wsUrl get() = "ws://127.0.0.1:${server.port}/ws"

    /** Stuurt één frame naar alle sockets van [email] (wat alleen de server beslist: update_available, kicked). */
    fun sendTo(email: String, frame: JSONObject) {
        for ((ws, e) in signedIn) if (e == email) ws.send(frame.toString())
    }

    /** Verbreekt de sockets van [email], zoals een weggevallen netwerk. */
    fun drop(email: String) {
        for ((ws, e) in signedIn) if (e == email) { signedIn.remove(ws); ws.close(1001, "weg") }
    }

    fun online(email: String) = signedIn.values.count { it == email }

    private val socket = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            try { handle(webSocket, JSONObject(text)) } catch (_: Exception) { }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            signedIn.remove(webSocket); webSocket.close(code, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { signedIn.remove(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { signedIn.remove(webSocket) }
    }

    private fun handle(ws: WebSocket, o: JSONObject) {
        val t = o.optString("t")
        when (t) {
            "login" -> if (accounts[o.optString("email")]?.password == o.optString("password")) signIn(ws, o.optString("email"))
                else error(ws, o, "bad_login")
            "resume" -> if (tokens[o.optString("token")] == o.optString("email")) signIn(ws, o.optString("email"))
                else error(ws, o, "bad_token")
        }
        if (t == "login" || t == "resume") return
        val from = signedIn[ws] ?: return error(ws, o, "not_signed_in")
        when (t) {
            "msg" -> {
                val mid = "m" + seq.incrementAndGet()
                sendTo(o.optString("to"), JSONObject().put("t", "msg").put("from", from).put("text", o.optString("text"))
                    .put("mid", mid).put("ts", System.currentTimeMillis()))
                ws.send(JSONObject().put("t", "ack").put("id", o.opt("id") ?: JSONObject.NULL).put("mid", mid).toString())
            }
            // Groepsgesprek: naar de andere leden, hier de andere aangemelde accounts.
            "gmsg" -> {
                val g = JSONObject().put("t", t).put("conv", o.optString("conv")).put("from", from)
                    .put("text", o.optString("text")).put("mid", "m" + seq.incrementAndGet()).put("ts", System.currentTimeMillis())
                for ((s, e) in signedIn) if (e != from) s.send(g.toString())
            }
            "nudge", "wink" -> sendTo(o.optString("to"), JSONObject().put("t", t).put("from", from))
            "file" -> sendTo(o.optString("to"), JSONObject().put("t", t).put("from", from).put("name", o.optString("name")))
            "call_invite" -> {
                val call = "c" + seq.incrementAndGet()
                calls[call] = from to o.optString("to")
                sendTo(o.optString("to"), JSONObject().put("t", t).put("call", call).put("from", from)
                    .put("video", o.optBoolean("video")))
                ws.send(JSONObject().put("t", "ack").put("call", call).toString())
            }
            "call_decline" -> calls.remove(o.optString("call"))?.let { (caller, _) ->
                sendTo(caller, JSONObject().put("t", "call_end").put("call", o.optString("call")).put("reason", "declined"))
            }
            "call_end" -> calls.remove(o.optString("call"))?.let { (caller, callee) ->
                sendTo(if (from == caller) callee else caller,
                    JSONObject().put("t", "call_end").put("call", o.optString("call")).put("reason", "ended"))
            }
            "pong" -> pongs.merge(from, 1, Int::plus)
        }
    }

    private fun signIn(ws: WebSocket, email: String) {
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        tokens[token] = email
        signedIn[ws] = email
        val me = accounts.getValue(email)
        val contacts = JSONArray()
        for (a in accounts.values) if (a.email != email) contacts.put(JSONObject().put("email", a.email).put("name", a.name))
        ws.send(JSONObject().put("t", "login_ok").put("token", token)
            .put("me", JSONObject().put("email", email).put("name", me.name)).put("contacts", contacts).toString())
        val presence = JSONObject().put("t", "presence").put("contact", JSONObject().put("email", email).put("name", me.name))
        for (a in accounts.values) if (a.email != email) sendTo(a.email, presence)
    }

    private fun error(ws: WebSocket, o: JSONObject, code: String) {
        ws.send(JSONObject().put("t", "error").put("id", o.opt("id") ?: JSONObject.NULL).put("code", code).toString())
    }

    /** GET /update/android.json → android.json uit de map; andere bestanden met Range-ondersteuning (206). */
    private fun serveFile(r: RecordedRequest): MockResponse {
        val path = r.requestUrl?.encodedPath ?: "/"
        val name = if (path == "/update/android.json") "android.json" else path.substringAfterLast('/')
        val f = files?.let { File(it, name) }
        if (r.method != "GET" || f == null || name.isEmpty() || !f.isFile) return MockResponse().setResponseCode(404)
        val bytes = f.readBytes()
        val from = Regex("bytes=(\\d+)-").find(r.getHeader("Range") ?: "")?.groupValues?.get(1)?.toInt()
        if (from == null) return MockResponse().setBody(Buffer().write(bytes))
        if (from >= bytes.size) return MockResponse().setResponseCode(416)
        return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            .setBody(Buffer().write(bytes, from, bytes.size - from))
    }

    override fun close() {
        pinger.shutdownNow()
        for (ws in signedIn.keys) ws.close(1001, null)
        server.shutdown()
    }
}
