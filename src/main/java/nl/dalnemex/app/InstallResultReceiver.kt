/*
 * Receives the PackageInstaller status broadcast for a self-update and passes status and message
 * to ApkUpdater.onResult. When user action is pending, it first launches the system confirmation
 * intent carried in the extras; if that launch throws, a failure is reported instead of the
 * pending status.
 */
package nl.dalnemex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import nl.dalnemex.app.update.ApkUpdater

/**
 * Resultaat van een zelf-update (PackageInstaller). Bij
 * STATUS_PENDING_USER_ACTION zit het bevestigingsscherm van het systeem in
 * de intent — eerst dat starten, dan het resultaat doorgeven.
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent) {
        // A broadcast without a status extra counts as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE)
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = if (Build.VERSION.SDK_INT >= 33)
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            else intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // If no confirmation intent is present, the pending status is still forwarded
            // unchanged below.
            if (confirm != null) {
                try {
                    // NEW_TASK is required to start an activity from a receiver's non-activity
                    // context.
                    c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    ApkUpdater.onResult(c, PackageInstaller.STATUS_FAILURE,
                        "Kon het installatiescherm niet openen: ${e.message}")
                    // Returns here so the pending status is not also reported after the failure.
                    return
                }
            }
        }
        ApkUpdater.onResult(c, status, msg)
    }
}
