/*
 * Keeps one WebView alive across MainActivity instances, so the page and its connections outlive
 * the screen. obtain either re-parents the existing WebView to the new activity or builds and
 * configures a fresh one that loads the bundled page from assets through a local https origin.
 * release detaches the view and either keeps it running on the Application context or tears it
 * down, and destroy clears the view, detaches every ConnHub connection and resets Bridge. app must
 * be assigned before assets are served or the engine is kept alive in the background.
 */
package nl.dalnemex.app

import android.app.Application
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

import java.io.ByteArrayInputStream

import nl.dalnemex.app.bridge.Bridge
import nl.dalnemex.app.conn.ConnHub

/**
 * Houdt één WebView-motor in leven over activity-herstarts heen, zodat de
 * verbinding ook zonder scherm door kan lopen.
 */
object Engine {
    /**
     * Set by obtain; release clears it only when the same instance asks, so an older activity
     * closing late cannot drop a newer one.
     */
    @Suppress("StaticFieldLeak")
    var activity: MainActivity? = null

    /**
     * Volatile so a write from one thread is seen by reads on others; nothing in this object
     * writes it.
     */
    @Volatile
    var foreground = false
    const val ORIGIN = "https://localhost"

    /**
     * Non-null exactly while an engine exists; only obtain and destroy change it.
     */
    var webView: WebView? = null
        private set
    /**
     * The WebView's own context: swapping its base lets the same view follow a new activity or
     * fall back to the Application.
     */
    private var wrapper: MutableContextWrapper? = null

    lateinit var app: Application

    /** Geef (of creëer) de live WebView. */
    fun obtain(act: MainActivity): WebView {
        activity = act
        // A view can have only one parent, so it is removed from the old layout before the caller
        // adds it again. Zoom example: fontScale 1.3 gives 130, 2.0 gives 200 clamped to 160, 0.8
        // gives 80 raised to 85.
        webView?.let { wv ->
            wrapper?.setBaseContext(act)
            (wv.parent as? ViewGroup)?.removeView(wv)
            // Tekstgrootte opnieuw afstemmen; de gebruiker kan die intussen
            // hebben gewijzigd.
            wv.settings.textZoom = (act.resources.configuration.fontScale * 100)
                .toInt().coerceIn(85, 160)
            return wv
        }
        val mcw = MutableContextWrapper(act)
        wrapper = mcw
        val wv = WebView(mcw).also { webView = it }
        // Clears bridge state left by a previous engine before the new page loads.
        Bridge.reset()
        wv.setBackgroundColor(Color.TRANSPARENT)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true          // voor localStorage
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            textZoom = (act.resources.configuration.fontScale * 100).toInt().coerceIn(85, 160)
            userAgentString = userAgentString + " DalneMex/1.3.4"
        }
        WebView.setWebContentsDebuggingEnabled(false)

        val loader = WebViewAssetLoader.Builder()
            .setDomain("localhost")
            .setHttpAllowed(false)
            .addPathHandler("/", WwwHandler())
            .build()

        wv.webViewClient = object : WebViewClient() {
            // Every request passes the loader; when it returns null the WebView loads the URL
            // normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest) =
                loader.shouldInterceptRequest(request.url)

            // Alleen de eigen oorsprong in de WebView laden; andere links
            // gaan naar een externe app.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val u = request.url
                if (u.host == "localhost" && u.scheme == "https") return false
                try {
                    activity?.startActivity(Intent(Intent.ACTION_VIEW, u))
                } catch (_: Exception) { /* geen gepaste app · laat gaan */ }
                // True cancels the in-WebView navigation even when no app could handle the link.
                return true
            }

            // Als de WebView-renderer omvalt, niet de hele app laten omvallen:
            // de dode opruimen en de Activity een verse laten aansluiten; de
            // verbinding loopt intussen headless door.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                ULog.w("WebView-renderer weg (crash=" +
                    (if (Build.VERSION.SDK_INT >= 26) detail.didCrash() else "?") +
                    "); headless verder")
                // destroy nulls webView, so attachEngine(true) makes obtain build a fresh WebView
                // instead of reusing the dead one.
                destroy()
                activity?.let { a -> a.runOnUiThread { a.attachEngine(true) } }
                return true   // afgehandeld; de app niet laten crashen
            }
        }
        wv.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Without an attached activity the page's request is refused.
                activity?.onWebPermission(request)
                    ?: request.deny()
            }
            /** <input type=file>: laat de Activity een systeemkiezer openen. */
            override fun onShowFileChooser(
                webView: WebView, cb: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                val a = activity
                // With no activity the pending file input gets null right away instead of waiting.
                if (a == null) { cb.onReceiveValue(null); return false }
                return a.openChooser(cb, params)
            }
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    // Alleen fouten loggen. Neem de bronnaam + regel, niet de
                    // hele URL.
                    ULog.w("js: ${m.message().take(300)} @${m.sourceId().substringAfterLast('/')}:${m.lineNumber()}")
                }
                // True for every level, so non-error messages are dropped entirely.
                return true
            }
        }
        // Registered before loadUrl because an interface becomes visible to scripts only on the
        // next page load.
        wv.addJavascriptInterface(Bridge.JsApi(), "MsnAndroid")
        wv.loadUrl("$ORIGIN/index.html")
        return wv
    }

    fun release(act: MainActivity, keepAlive: Boolean) {
        if (activity === act) activity = null
        val wv = webView ?: return
        (wv.parent as? ViewGroup)?.removeView(wv)
        if (keepAlive) {
            // Otherwise the running WebView would keep a reference to the closed activity.
            wrapper?.setBaseContext(app)          // de werkende motor geen verouderde scherm-ref laten vasthouden
            ULog.i("scherm gesloten; motor draait door op de achtergrond")
        } else {
            destroy()
        }
    }

    /**
     * webView is cleared first, so a repeated call returns early; teardown errors from the WebView
     * are ignored.
     */
    fun destroy() {
        val wv = webView ?: return
        webView = null
        ConnHub.detachAll()
        Bridge.reset()
        try {
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.removeJavascriptInterface("MsnAndroid")
            wv.destroy()
        } catch (_: Exception) {}
    }

    private class WwwHandler : WebViewAssetLoader.PathHandler {
        override fun handle(path: String): WebResourceResponse? {
            // Frame paths are answered from Bridge rather than assets; an unknown id gets an empty
            // 404.
            if (path.startsWith("__msn/frame/")) {
                val body = Bridge.takeBigFrame(path.removePrefix("__msn/frame/"))
                return if (body == null)
                    WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
                        ByteArrayInputStream(ByteArray(0)))
                else
                    WebResourceResponse("application/json", "utf-8",
                        ByteArrayInputStream(body.toByteArray(Charsets.UTF_8)))
            }
            var rel = path
            // Example: "" becomes "index.html" and "img/" becomes "img/index.html".
            if (rel.isEmpty() || rel.endsWith("/")) rel += "index.html"
            // Any path containing ".." gets null and is never opened from assets.
            if (rel.contains("..")) return null
            return try {
                val s = app.assets.open(rel)
                // A charset is given only for text types; binaries such as png or wasm get null.
                WebResourceResponse(mime(rel), if (textual(rel)) "utf-8" else null, s)
                    .apply { responseHeaders = mapOf("Cache-Control" to "no-cache") }
            } catch (_: Exception) {
                // A missing asset yields an empty 404 rather than an exception.
                WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
                    ByteArrayInputStream(ByteArray(0)))
            }
        }
        /**
         * Lowercased text after the last dot, "" when there is none: "Logo.PNG" gives "png",
         * "LICENSE" gives "" and so octet-stream.
         */
        private fun ext(p: String) = p.substringAfterLast('.', "").lowercase()
        private fun textual(p: String) =
            ext(p) in setOf("html", "js", "mjs", "css", "json", "svg", "txt", "xml")
        private fun mime(p: String) = when (ext(p)) {
            "html" -> "text/html"; "js", "mjs" -> "application/javascript"
            "css" -> "text/css"; "json" -> "application/json"
            "wasm" -> "application/wasm"
            "svg" -> "image/svg+xml"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"
            "gif" -> "image/gif"; "webp" -> "image/webp"; "ico" -> "image/x-icon"
            "m4a" -> "audio/mp4"; "mp3" -> "audio/mpeg"; "ogg" -> "audio/ogg"; "wav" -> "audio/wav"
            "ttf" -> "font/ttf"; "woff" -> "font/woff"; "woff2" -> "font/woff2"
            else -> "application/octet-stream"
        }
    }
}
