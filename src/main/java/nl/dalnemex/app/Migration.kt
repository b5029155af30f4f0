/*
 * Checks the stored last-run release code once per launch and works out which install came before.
 * A stored 0 with old preferences or Capacitor files counts as 133. Codes 1 to 133 are recorded as
 * migrated-from, and a clean 0 is logged as a first start. 134 is always written last, so the body
 * runs only once for this release.
 */
package nl.dalnemex.app

import android.content.Context
import android.os.Build
import java.io.File

object Migration {
    /** Eenmaal per releasecode lopen; herkent een eerdere installatie van de Capacitor-app. */
    fun run(c: Context) {
        val last = Prefs.lastRunCode(c)
        if (last == 134L) return
        var from = 0
        try {
            // Zonder opgeslagen code maar met oude voorkeuren of Capacitor-bestanden: Capacitor-app.
            val fromCapacitor = last == 0L &&
                (c.getSharedPreferences("msn", Context.MODE_PRIVATE).contains("signedIn") ||
                 c.getSharedPreferences("msn", Context.MODE_PRIVATE).contains("boot") ||
                 hadCapacitor(c))
            // For example, last 0 with "signedIn" stored gives 133; last 120 gives 120; last 0
            // with no traces gives 0.
            from = if (fromCapacitor) 133 else last.toInt()
        } catch (_: Exception) { }
        if (from in 1 until 134) {
            Prefs.setMigratedFrom(c, from)
            ULog.i("migratie van de Capacitor-app (code $from) naar 1.3.4")
        } else if (last == 0L) {
            ULog.i("eerste start 1.3.4 (${Build.MANUFACTURER} ${Build.MODEL}, SDK ${Build.VERSION.SDK_INT})")
        }
        Prefs.setLastRunCode(c, 134L)
    }

    private fun hadCapacitor(c: Context): Boolean {
        // With no data directory there is nothing to find, so the answer is false.
        val dir = c.applicationInfo.dataDir ?: return false
        val data = File(dir)
        return File(data, "shared_prefs/CapacitorStorage.xml").exists() || File(data, "app_webview").exists()
    }
}
