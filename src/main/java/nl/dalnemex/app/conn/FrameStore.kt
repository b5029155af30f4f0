package nl.dalnemex.app.conn

import java.io.File

/**
 * Compacte, ringvormige opslag van recente frames voor de overdracht
 * (Handover.Frame), bewaard in [file].
 *
 * Thread-veilig via synchronized; persisteren is best-effort.
 */
class FrameStore(
    private val file: File,
    private val maxFrames: Int = 600,
    private val maxBytes: Long = 8 * 1024 * 1024,
) {
    private val frames = ArrayList<Handover.Frame>()
    private var bytes = 0L

    init { load() }

    @Synchronized fun add(f: Handover.Frame) {
        if (!Handover.keep(f.type)) return
        // Frames longer than half of maxBytes are dropped, so one frame cannot evict nearly all
        // others. text.length counts chars, not bytes.
        if (f.text.length > maxBytes / 2) return // geen enkel frame domineert
        frames.add(f)
        bytes += f.text.length
        // Only memory is trimmed. The file keeps growing until clear(), and load() re-applies both
        // limits.
        while (frames.size > maxFrames || bytes > maxBytes) bytes -= frames.removeAt(0).text.length
        try {
            file.parentFile?.mkdirs()
            // Backslashes and line breaks are escaped so each frame stays on one line; load() undoes it.
            file.appendText("${f.seq}\t${f.recvAt}\t${f.text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")}\n")
        } catch (_: Exception) {} // opslag is best-effort
    }

    @Synchronized fun snapshot(): List<Handover.Frame> = ArrayList(frames)
    @Synchronized fun size(): Int = frames.size

    @Synchronized fun clear() {
        frames.clear(); bytes = 0
        try { file.delete() } catch (_: Exception) {}
    }

    private fun load() {
        try {
            if (!file.exists()) return
            file.readLines().forEach { l ->
                val parts = l.split('\t', limit = 3)
                if (parts.size < 3) return@forEach
                // limit = 3 keeps tabs inside the text. Unparsable numbers become 0.
                val text = Regex("\\\\(.)").replace(parts[2]) { when (it.groupValues[1]) { "n" -> "\n"; "r" -> "\r"; else -> it.groupValues[1] } }
                val f = Handover.Frame(parts[0].toLongOrNull() ?: 0, parts[1].toLongOrNull() ?: 0, text)
                frames.add(f); bytes += text.length
            }
            while (frames.size > maxFrames || bytes > maxBytes) bytes -= frames.removeAt(0).text.length
        } catch (_: Exception) { frames.clear(); bytes = 0 }
    }
}
