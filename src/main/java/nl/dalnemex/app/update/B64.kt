/*
 * Standard-alphabet Base64 codec: decoding streams 6-bit values through a bit buffer, and encoding
 * works on 3-byte groups.
 */
package nl.dalnemex.app.update

import java.io.ByteArrayOutputStream

object B64 {
    private const val ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /**
     * Padding and line breaks are stripped first. Each 8 collected bits emit one byte, and fewer
     * than 8 leftover bits are dropped. Any other character, such as an inner space, throws
     * IllegalArgumentException.
     */
    fun decode(s: String): ByteArray {
        val clean = s.trim().trimEnd('=').replace("\n", "").replace("\r", "")
        val out = ByteArrayOutputStream(clean.length * 3 / 4)
        var buf = 0
        var bits = 0
        for (c in clean) {
            val v = ALPHABET.indexOf(c)
            require(v >= 0) { "geen base64" }
            buf = (buf shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((buf shr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }

    /**
     * A short final group is zero-filled and padded, e.g. one byte gives two characters plus "==".
     */
    fun encode(b: ByteArray): String {
        val sb = StringBuilder()
        var i = 0
        while (i < b.size) {
            val b0 = b[i].toInt() and 0xff
            val b1 = if (i + 1 < b.size) b[i + 1].toInt() and 0xff else 0
            val b2 = if (i + 2 < b.size) b[i + 2].toInt() and 0xff else 0
            sb.append(ALPHABET[b0 shr 2])
            sb.append(ALPHABET[((b0 and 3) shl 4) or (b1 shr 4)])
            sb.append(if (i + 1 < b.size) ALPHABET[((b1 and 0xf) shl 2) or (b2 shr 6)] else '=')
            sb.append(if (i + 2 < b.size) ALPHABET[b2 and 0x3f] else '=')
            i += 3
        }
        return sb.toString()
    }
}
