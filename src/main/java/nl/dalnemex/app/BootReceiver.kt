/*
 * Handles boot, quick-boot power-on and package-replaced broadcasts by starting the connection
 * service, but only if the boot preference and the signed-in flag are both set; the starting
 * status text depends on whether a saved session exists.
 */
package nl.dalnemex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Herstart de verbinding na een device-boot — alleen als de gebruiker
 * 'automatisch starten bij opstarten' aanzet én ingelogd is.
 * BOOT_COMPLETED/QUICKBOOT/MY_PACKAGE_REPLACED.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // A package replacement is logged first, then passes the same two checks as a
                // boot.
                if (intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED)
                    ULog.i("app bijgewerkt naar 1.3.4")
                if (!Prefs.boot(c)) return
                if (!Prefs.signedIn(c)) return
                // A stored session means the service can reconnect on its own; without one the
                // status asks the user to tap and sign in.
                val hasSess = Prefs.loadSession(c) != null
                val status = c.getString(
                    if (hasSess) R.string.conn_connecting else R.string.conn_tap_signin)
                MsnService.start(c, status, boot = true)
            }
        }
    }
}
