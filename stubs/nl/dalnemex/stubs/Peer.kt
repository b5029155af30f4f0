/*
 * De andere gebruiker: een kleine WebSocket-client naar de stub-chatserver, voor het startcommando
 * en de tests. Meldt zich aan en verzamelt de frames die binnenkomen.
 */
package nl.dalnemex.stubs

import java.io.Closeable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class Peer(url: String, email: String, password: String) : Closeable {
    private val frames = LinkedBlockingQueue<JSONObject>()
    private val ws = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
    })

    init {
        send(JSONObject().put("t", "login").put("email", email).put("password", password))
        await("login_ok")
    }

    fun send(o: JSONObject) = ws.send(o.toString())

    /** Wacht op het eerste frame van type [t]; frames van een ander type worden overgeslagen. */
    fun await(t: String, ms: Long = 10_000): JSONObject {
        val end = System.currentTimeMillis() + ms
        while (true) {
            val f = frames.poll(maxOf(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                ?: throw AssertionError("geen $t ontvangen")
            if (f.optString("t") == t) return f
        }
    }

    override fun close() { ws.close(1000, null) }
}
