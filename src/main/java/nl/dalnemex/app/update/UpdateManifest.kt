package nl.dalnemex.app.update

import java.net.URI
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Ondertekend update-manifest: {"payload": base64(JSON), "sig": base64(Ed25519-handtekening over de
 * payload-bytes)}. Pas na een geldige handtekening wordt de payload gelezen.
 */
class UpdateManifest(
    val version: String, val versionCode: Long, val mandatory: Boolean, val minSupported: Long,
    val notes: String, val sha256: String, val size: Long, val url: String,
) {
    fun isNewerThan(code: Long) = versionCode > code

    companion object {
        fun parseVerified(text: String, rootHex: String): UpdateManifest {
            val env = try { JSONObject(text) } catch (_: Exception) { throw UpdateError("Manifest is geen geldige JSON") }
            val payload = b64(str(env, "payload"))
            val sig = b64(str(env, "sig"))
            val key = try { Ed25519PublicKeyParameters(hex(rootHex), 0) } catch (_: Exception) { throw UpdateError("Ongeldige vertrouwde sleutel") }
            val ok = sig.size == 64 && Ed25519Signer().run { init(false, key); update(payload, 0, payload.size); verifySignature(sig) }
            if (!ok) throw UpdateError("Handtekening van het manifest klopt niet")
            val o = try { JSONObject(String(payload, Charsets.UTF_8)) } catch (_: Exception) { throw UpdateError("Manifest-inhoud is geen geldige JSON") }
            return UpdateManifest(str(o, "version"), num(o, "versionCode"), bool(o, "mandatory"),
                num(o, "minSupported", 0L), str(o, "notes", ""), str(o, "sha256"), num(o, "size"), str(o, "url"))
        }

        /** [url] zoals hij is als hij absoluut is, anders opgelost tegen het adres van de feed. */
        fun resolveUrl(feed: String, url: String): String =
            if (URI(url).isAbsolute) url else URI(feed).resolve(url).toString()

        private fun get(o: JSONObject, k: String, def: Any? = null): Any =
            if (o.has(k)) o.get(k) else def ?: throw UpdateError("Manifest: veld '$k' ontbreekt")
        private fun wrong(k: String) = UpdateError("Manifest: veld '$k' heeft een verkeerd type")
        private fun str(o: JSONObject, k: String, def: String? = null) = get(o, k, def) as? String ?: throw wrong(k)
        private fun num(o: JSONObject, k: String, def: Long? = null) =
            (get(o, k, def) as? Number)?.takeIf { it is Int || it is Long }?.toLong() ?: throw wrong(k)
        private fun bool(o: JSONObject, k: String) = get(o, k, false) as? Boolean ?: throw wrong(k)

        private fun b64(s: String) = try { B64.decode(s) } catch (_: Exception) { throw UpdateError("Manifest: ongeldige base64") }
        private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
