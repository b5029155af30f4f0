/*
 * Reads and writes each setting as a plain key in one private SharedPreferences file, and every
 * setter writes asynchronously with apply. The session is stored as JSON wrapped by Vault. Loading
 * it gives null when it is missing or cannot be unwrapped or parsed.
 */
package nl.dalnemex.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

// Opslag van app-instellingen en sessiegegevens in SharedPreferences.
object Prefs {
    /**
     * Every accessor opens the same "msn" file.
     */
    private fun sp(c: Context) = c.getSharedPreferences("msn", Context.MODE_PRIVATE)

    /**
     * Defaults to true when unset, as headless also does.
     */
    fun boot(c: Context) = sp(c).getBoolean("boot", true)
    fun setBoot(c: Context, v: Boolean) = sp(c).edit().putBoolean("boot", v).apply()
    fun signedIn(c: Context) = sp(c).getBoolean("signedIn", false)
    fun setSignedIn(c: Context, v: Boolean) = sp(c).edit().putBoolean("signedIn", v).apply()
    /**
     * Returns null when unset, so MsnService can fall back to its default string.
     */
    fun svcText(c: Context) = sp(c).getString("svcText", null)
    fun setSvcText(c: Context, v: String) = sp(c).edit().putString("svcText", v).apply()
    /**
     * The string getters here and for pushToken return "" instead of null.
     */
    fun lastUrl(c: Context) = sp(c).getString("lastWsUrl", "") ?: ""
    fun setLastUrl(c: Context, v: String) = sp(c).edit().putString("lastWsUrl", v).apply()
    /**
     * The number getters default to 0 when unset.
     */
    fun migratedFrom(c: Context) = sp(c).getInt("migratedFrom", 0)
    fun setMigratedFrom(c: Context, v: Int) = sp(c).edit().putInt("migratedFrom", v).apply()
    fun lastRunCode(c: Context) = sp(c).getLong("lastRunCode", 0L)
    fun setLastRunCode(c: Context, v: Long) = sp(c).edit().putLong("lastRunCode", v).apply()
    fun batteryAsked(c: Context) = sp(c).getLong("batteryAsked", 0L)
    fun setBatteryAsked(c: Context, v: Long) = sp(c).edit().putLong("batteryAsked", v).apply()
    fun headless(c: Context) = sp(c).getBoolean("headless", true)
    fun setHeadless(c: Context, v: Boolean) = sp(c).edit().putBoolean("headless", v).apply()
    fun pushToken(c: Context) = sp(c).getString("pushToken", "") ?: ""
    fun setPushToken(c: Context, v: String) = sp(c).edit().putString("pushToken", v).apply()

    // Sessie (url + template) wordt via Vault ingepakt opgeslagen.
    fun saveSession(c: Context, url: String, tpl: JSONObject) {
        // On any error the failure is logged and nothing is stored.
        try {
            val s = JSONObject().put("url", url).put("tpl", tpl)
            sp(c).edit().putString("session", Vault.wrapString(s.toString())).apply()
        } catch (e: Exception) { ULog.w("sessie opslaan mislukt: $e") }
    }
    fun loadSession(c: Context): JSONObject? = try {
        sp(c).getString("session", null)?.let { JSONObject(Vault.unwrapString(it)) }
    } catch (e: Exception) { null }
    /**
     * Removes only the session and leaves the other settings in place.
     */
    fun clearSession(c: Context) = sp(c).edit().remove("session").apply()
}
