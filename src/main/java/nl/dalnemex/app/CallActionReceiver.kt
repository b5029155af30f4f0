package nl.dalnemex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import nl.dalnemex.app.bridge.Bridge
import nl.dalnemex.app.conn.ConnHub

/**
 * Weiger een inkomend gesprek vanuit de melding, zonder de app te openen.
 * We proberen via de WebView en vallen anders terug op een headless
 * verbinding.
 */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        Notifier.cancel(c, 4711)
        val id = intent.getStringExtra("callId").orEmpty()
        if (ConnHub.jsAttached && Engine.webView != null) {
            Bridge.emitCallAction("decline", id)
        } else {
            Bridge.headlessCall = null
            if (!ConnHub.headlessDecline(id)) ULog.w("weigeren: geen verbinding")
        }
    }
}
