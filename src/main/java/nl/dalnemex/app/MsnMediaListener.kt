/*
 * Tracks the media sessions the system exposes to this notification listener and reports what each
 * one is playing to the JS side. Connecting registers for changes to the session list, and every
 * change rebinds from scratch: old callbacks are dropped and one callback is registered per
 * controller. Each callback event, and each rebind, schedules a debounced push. The push reads the
 * bound controllers and emits a JSON list plus the package that is currently playing. The session
 * listener, the controller callbacks and the debounce all run on the main-looper handler, and push
 * only does anything while tracking is on.
 */
package nl.dalnemex.app

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import nl.dalnemex.app.bridge.Bridge
import org.json.JSONArray
import org.json.JSONObject

// Volgt de actieve mediasessies (via notificatie-toegang) en meldt na elke wijziging
// wat er speelt aan de JS-kant via "MsnNative".nowPlaying.
class MsnMediaListener : NotificationListenerService() {
    /**
     * Kept so onListenerDisconnected can remove the session listener it registered.
     */
    private var msm: MediaSessionManager? = null
    /**
     * Passed both to the session listener and to every controller callback, so their events and
     * the delayed push arrive on the main thread.
     */
    private val h = Handler(Looper.getMainLooper())
    /**
     * Each bound controller mapped to its callback, so unbindAll can unregister it; the keys are
     * also the sessions that push reports.
     */
    private val cbs = HashMap<MediaController, MediaController.Callback>()
    private val changed = MediaSessionManager.OnActiveSessionsChangedListener { rebind(it) }
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a pending push before a new one
     * is posted.
     */
    private val pushNow = Runnable { push() }

    override fun onListenerConnected() {
        inst = this
        try {
            val m = getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            msm = m
            // This listener's component is needed for the session calls; if access is missing they
            // throw, and the catch below leaves msm or the bindings unset.
            val c = ComponentName(this, MsnMediaListener::class.java)
            m.addOnActiveSessionsChangedListener(changed, c, h)
            rebind(m.getActiveSessions(c))
        } catch (_: Exception) {}
    }

    override fun onListenerDisconnected() {
        try { msm?.removeOnActiveSessionsChangedListener(changed) } catch (_: Exception) {}
        unbindAll()
        // Only clears inst if no newer instance has replaced it.
        if (inst === this) inst = null
    }

    private fun unbindAll() {
        // A failing unregister is ignored so the remaining controllers are still released.
        for ((c, cb) in cbs) try { c.unregisterCallback(cb) } catch (_: Exception) {}
        cbs.clear()
    }

    /**
     * A null list just clears all bindings; a push is still scheduled, so the JS side then
     * receives an empty list.
     */
    private fun rebind(list: List<MediaController>?) {
        unbindAll()
        list?.forEach { c ->
            val cb = object : MediaController.Callback() {
                override fun onMetadataChanged(mm: MediaMetadata?) = schedule()
                override fun onPlaybackStateChanged(s: PlaybackState?) = schedule()
                override fun onSessionDestroyed() = schedule()
            }
            // The controller enters cbs only if registration succeeded, so push never reads an
            // unbound session.
            try { c.registerCallback(cb, h); cbs[c] = cb } catch (_: Exception) {}
        }
        schedule()
    }

    // Debounce: even wachten zodat bv. title + artist + state tegelijk ertussen zijn
    private fun schedule() { h.removeCallbacks(pushNow); h.postDelayed(pushNow, 400) }

    /**
     * A missing metadata object, a missing key or any exception all yield "".
     */
    private fun str(m: MediaMetadata?, k: String): String =
        try { m?.getText(k)?.toString() ?: "" } catch (_: Exception) { "" }

    fun push() {
        if (!tracking) return
        val list = JSONArray(); var current = ""
        // Iterates over a copy of the keys, so a rebind during the loop cannot disturb it.
        for (c in cbs.keys.toList()) {
            try {
                // Sessions without metadata are skipped entirely.
                val m = c.metadata ?: continue
                // A null playback state maps to 0 and ends up as "stopped"; buffering counts as
                // "playing".
                val st = when (c.playbackState?.state ?: 0) {
                    PlaybackState.STATE_PLAYING, PlaybackState.STATE_BUFFERING -> "playing"
                    PlaybackState.STATE_PAUSED -> "paused"
                    else -> "stopped"
                }
                var artist = str(m, MediaMetadata.METADATA_KEY_ARTIST)
                if (artist.isEmpty()) artist = str(m, MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
                list.put(JSONObject()
                    .put("app", c.packageName)
                    .put("title", str(m, MediaMetadata.METADATA_KEY_TITLE))
                    .put("artist", artist)
                    .put("album", str(m, MediaMetadata.METADATA_KEY_ALBUM))
                    .put("status", st))
                // The first playing session in HashMap iteration order wins, so with two playing
                // apps either one may end up as current.
                if (current.isEmpty() && st == "playing") current = c.packageName
            } catch (_: Exception) {}
        }
        // Alleen emitten als er aan de JS-kant iemand luistert
        if (Bridge.isListening("MsnNative", "nowPlaying"))
            // The list is built even when nobody listens; only the emit itself is skipped.
            Bridge.emit("MsnNative", "nowPlaying", JSONObject()
                .put("list", list).put("current", current))
    }

    /**
     * No-op overrides: only session changes matter here, not individual notifications.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?) {}
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {}

    companion object {
        /**
         * Set on connect and cleared on disconnect, so other code can reach the connected
         * listener.
         */
        @Volatile var inst: MsnMediaListener? = null

        // Staat dit uit, dan doet push() niets.
        @Volatile var tracking = false

    }
}
