package nl.dalnemex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

// Alle meldingen van de app: dienst (id 1), berichten (headless of via de pagina), gesprekken (4711) en updates (4800-4802).
object Notifier {
    private const val CH_SERVICE = "service"
    private const val CH_MSG = "messages"
    private const val CH_CALL = "calls"
    private const val CH_UPDATE = "updates"
    private const val TAG_HEADLESS = "headless"

    /** id → (sleutel, naam, soort) van getoonde berichtmeldingen, voor [replied]. */
    private val shown = ConcurrentHashMap<Int, Triple<String, String, String>>()

    private fun nm(c: Context) = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun ensureChannels(c: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        nm(c).createNotificationChannels(listOf(
            NotificationChannel(CH_SERVICE, c.getString(R.string.ch_service), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CH_MSG, c.getString(R.string.ch_messages), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CH_CALL, c.getString(R.string.ch_calls), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CH_UPDATE, c.getString(R.string.ch_updates), NotificationManager.IMPORTANCE_DEFAULT)))
    }

    /** Elke PendingIntent een eigen request-code, zodat extras elkaar niet overschrijven. */
    private fun open(c: Context, code: Int, extras: Intent.() -> Unit = {}): PendingIntent =
        PendingIntent.getActivity(c, code,
            Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(extras),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private fun base(c: Context, ch: String, title: String, text: String?) =
        NotificationCompat.Builder(c, ch).setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(title).setContentText(text)

    fun service(c: Context, text: String): Notification =
        base(c, CH_SERVICE, c.getString(R.string.app_name), text).setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW).setContentIntent(open(c, 1)).build()

    /** Tekst bewaren (voor een herstart van de dienst) en de dienstmelding bijwerken. */
    fun updateService(c: Context, text: String) {
        Prefs.setSvcText(c, text)
        if (MsnService.running) nm(c).notify(1, service(c, text))
    }

    /** Eén melding per sleutel (gesprek of afzender); tekst null bij "msg" = versleuteld bericht. */
    fun headlessMessage(c: Context, key: String, name: String, text: String?, kind: String) {
        val id = 10_000 + (key.hashCode() and 0xffff)
        shown[id] = Triple(key, name, kind)
        val body = when (kind) {
            "nudge" -> c.getString(R.string.msg_nudge)
            "wink" -> c.getString(R.string.msg_wink)
            "file" -> c.getString(R.string.msg_file, text ?: "")
            else -> text ?: c.getString(R.string.msg_encrypted)
        }
        postMessage(c, id, body)
    }

    private fun postMessage(c: Context, id: Int, body: String) {
        val (key, name, kind) = shown[id] ?: Triple("", c.getString(R.string.app_name), "msg")
        val reply = PendingIntent.getBroadcast(c, id * 4 + 1,
            Intent(c, NotifActionReceiver::class.java).setAction(NotifActionReceiver.ACTION_REPLY)
                .putExtra("email", key).putExtra("notifId", id),
            PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0))
        val n = base(c, CH_MSG, name, body).setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(open(c, id * 4) {
                putExtra("ln_id", id).putExtra("ln_extra", JSONObject().put("key", key).put("kind", kind).toString())
            })
            .addAction(NotificationCompat.Action.Builder(0, c.getString(R.string.reply), reply)
                .addRemoteInput(RemoteInput.Builder("msn_reply").setLabel(c.getString(R.string.reply)).build()).build())
            .build()
        nm(c).notify(TAG_HEADLESS, id, n)
    }

    fun clearHeadless(c: Context) {
        for (s in nm(c).activeNotifications) if (s.tag == TAG_HEADLESS) nm(c).cancel(TAG_HEADLESS, s.id)
        shown.clear()
    }

    /** Toont [text] in de berichtmelding, zodat het antwoordveld sluit. */
    fun replied(c: Context, notifId: Int, text: String) = postMessage(c, notifId, text)

    /** Inkomend gesprek (id 4711); [silent] zonder geluid, [fullScreen] over het vergrendelscherm. */
    fun call(c: Context, name: String, video: Boolean, callId: String, silent: Boolean, fullScreen: Boolean) {
        val show = open(c, 4711 * 4) { putExtra("call", true).putExtra("callId", callId) }
        val accept = open(c, 4711 * 4 + 1) {
            putExtra("call", true).putExtra("callAction", "accept").putExtra("callId", callId)
        }
        val decline = PendingIntent.getBroadcast(c, 4711 * 4 + 2,
            Intent(c, CallActionReceiver::class.java).putExtra("callId", callId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = base(c, CH_CALL, name, c.getString(if (video) R.string.call_video else R.string.call_voice))
            .setCategory(NotificationCompat.CATEGORY_CALL).setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true).setSilent(silent).setContentIntent(show)
            .addAction(0, c.getString(R.string.call_decline), decline)
            .addAction(0, c.getString(R.string.call_accept), accept)
        if (fullScreen) b.setFullScreenIntent(show, true)
        nm(c).notify(4711, b.build())
    }

    fun missedCall(c: Context, name: String) = nm(c).notify(4712,
        base(c, CH_MSG, name, c.getString(R.string.call_missed)).setAutoCancel(true)
            .setContentIntent(open(c, 4712 * 4)).build())

    fun cancel(c: Context, id: Int) = nm(c).cancel(id)

    fun updateAvailable(c: Context, version: String, notes: String) = nm(c).notify(4801,
        base(c, CH_UPDATE, c.getString(R.string.update_available, version), notes).setAutoCancel(true)
            .setContentIntent(open(c, 4801 * 4) { putExtra("openUpdate", true) }).build())

    fun updateProgress(c: Context, done: Long, total: Long) = nm(c).notify(4800,
        base(c, CH_UPDATE, c.getString(R.string.update_progress), null).setOngoing(true).setOnlyAlertOnce(true)
            .setProgress(1000, if (total > 0) (done * 1000 / total).toInt() else 0, total <= 0).build())

    /** Download klaar ([text] = versie) of mislukt ([text] = reden); de voortgangsmelding verdwijnt. */
    fun updateDone(c: Context, ok: Boolean, text: String) {
        nm(c).cancel(4800)
        nm(c).notify(4802, base(c, CH_UPDATE,
            if (ok) c.getString(R.string.update_ready, text) else c.getString(R.string.update_failed),
            if (ok) null else text).setAutoCancel(true)
            .setContentIntent(open(c, 4802 * 4) { putExtra("openUpdate", true) }).build())
    }
}
