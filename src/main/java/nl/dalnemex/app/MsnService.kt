/*
 * A foreground service that keeps the process alive. onStartCommand either handles the stop action
 * or runs the start path. The start path stores the notification text and promotes the service to
 * the foreground with types chosen from the API level, the call flags and the granted permissions.
 * It then acquires one partial wakelock and, after a system restart or a boot start, sets up the
 * headless connection. The companion's start and stop methods build the intents this method reads,
 * and running mirrors whether the service is up.
 */
package nl.dalnemex.app

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.content.ContextCompat
import nl.dalnemex.app.conn.ConnHub

// Foreground-service: houdt het proces in leven. Na een herstart door Android (START_STICKY)
// of na het opstarten van het toestel wordt de headless verbinding opgezet.
class MsnService : Service() {
    /**
     * Held from the first start until stop or destroy.
     */
    private var wake: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop path returns START_NOT_STICKY, so Android does not recreate the service after
        // it stops itself.
        if (intent?.action == ACTION_STOP) {
            running = false
            releaseWake()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Because of START_STICKY, Android recreates a killed service with a null intent, which
        // marks a system restart.
        val systemRestart = intent == null
        // Fallback order: a non-empty extra, then the last stored text, then the default string; a
        // restart with a null intent therefore reuses the stored text.
        val text = intent?.getStringExtra("text")?.takeIf { it.isNotEmpty() }
            ?: Prefs.svcText(this) ?: getString(R.string.conn_connecting)
        val callAction = intent?.getBooleanExtra("call", false) ?: false
        val videoAction = intent?.getBooleanExtra("video", false) ?: false
        // Stored so a later system restart shows the same text.
        Prefs.setSvcText(this, text)
        Notifier.ensureChannels(this)

        val n = Notifier.service(this, text)
        try {
            // Foreground service types require API 29; from API 34 special use is the base type,
            // below that data sync.
            if (Build.VERSION.SDK_INT >= 29) {
                // Basistype; microfoon/camera alleen bij een gesprek met de bijbehorende toestemming
                var types = if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                    else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                if (callAction && has(Manifest.permission.RECORD_AUDIO)) {
                    types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                }
                // Camera is added only when call and video are both set and the permission is
                // granted.
                if (callAction && videoAction && has(Manifest.permission.CAMERA)) {
                    types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                }
                // The fixed id 1 means repeated starts replace the same notification.
                startForeground(1, n, types)
            } else {
                @Suppress("DEPRECATION")
                startForeground(1, n)
            }
        } catch (e: Exception) {
            ULog.w("startForeground: $e")
            // Terugval: zonder type starten zodat de melding toch getoond wordt
            try { @Suppress("DEPRECATION") startForeground(1, n) } catch (_: Exception) {}
        }
        // Set even when both startForeground attempts failed.
        running = true
        // Partiële wakelock: houdt de CPU wakker zolang de service loopt.
        // Eén keer verwerven, loslaten bij stoppen.
        if (wake == null) try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // Not reference-counted, so a single release frees it; it is acquired without a
            // timeout.
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalnemex:conn").apply {
                setReferenceCounted(false); acquire()
            }
        } catch (_: Exception) {}
        // Herstart door Android (intent == null) of start na opstarten: headless verbinding opzetten
        if (systemRestart || intent?.getBooleanExtra("boot", false) == true) {
            ULog.i(if (systemRestart) "service door Android herstart" else "service gestart na opstarten")
            ConnHub.ensureHeadless()
        }
        return START_STICKY
    }

    private fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Releases only a held lock and always nulls the field, so the next start acquires a fresh
     * one.
     */
    private fun releaseWake() { try { wake?.takeIf { it.isHeld }?.release() } catch (_: Exception) {}; wake = null }

    override fun onDestroy() { running = false; releaseWake(); super.onDestroy() }

    /**
     * Binding is not supported.
     */
    override fun onBind(i: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "nl.dalnemex.START"
        const val ACTION_STOP = "nl.dalnemex.STOP"
        /**
         * Only this class can change the flag.
         */
        @Volatile var running = false; private set

        /**
         * The extras set here are the ones onStartCommand reads; a failing start is logged.
         */
        fun start(c: Context, text: String, call: Boolean = false, video: Boolean = false, boot: Boolean = false) {
            val i = Intent(c, MsnService::class.java).setAction(ACTION_START)
                .putExtra("text", text).putExtra("call", call).putExtra("video", video).putExtra("boot", boot)
            try { ContextCompat.startForegroundService(c, i) } catch (e: Exception) { ULog.w("service starten mislukt: $e") }
        }
        /**
         * Stopping goes through onStartCommand with ACTION_STOP; a failing call is ignored.
         */
        fun stop(c: Context) {
            try { c.startService(Intent(c, MsnService::class.java).setAction(ACTION_STOP)) } catch (_: Exception) {}
        }
    }
}
