/*
 * Logs every message to Logcat under one tag. After init it also appends timestamped lines to
 * logs/native.log, which is rotated when it grows too large. Writes are synchronized.
 */
package nl.dalnemex.app

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Schrijft naar Logcat én naar een logbestand in de app-opslag.
object ULog {
    private var file: File? = null
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

    fun init(c: Context) {
        file = File(c.filesDir, "logs/native.log").apply { parentFile?.mkdirs() }
    }

    /**
     * Level "W" maps to WARN, and any other level to INFO.
     */
    @Synchronized private fun write(level: String, m: String) {
        Log.println(if (level == "W") Log.WARN else Log.INFO, "DalneMex", m)
        val f = file ?: return
        // Above 256 KiB the file is rewritten to its last 128K characters before the append; file
        // errors are swallowed.
        try {
            // Roteren wanneer te groot (laatste helft houden)
            if (f.length() > 256 * 1024) f.writeText(f.readText().takeLast(128 * 1024))
            f.appendText("${fmt.format(Date())} $level $m\n")
        } catch (_: Exception) {}
    }

    fun i(m: String) = write("I", m)
    fun w(m: String) = write("W", m)

    /**
     * Returns "" before init or on a read error.
     */
    fun read(): String = try { file?.readText() ?: "" } catch (_: Exception) { "" }
    fun clear() { try { file?.writeText("") } catch (_: Exception) {} }
}
