/*
 * Tests the update path: verifying a signed manifest, checking a feed that ChatServer serves, and
 * downloading, resuming and installing a real APK. Each test instance signs with a fresh Ed25519
 * key from Bouncy Castle. signed() puts a base64 payload and signature into a JSON object, and
 * hex() gives the public key as hex for parseVerified. call() runs a page API method under a new
 * id and waits for the result event with that id, which holds either value or error.
 */
package nl.dalnemex.app

import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.provider.Settings
import java.io.File
import java.security.SecureRandom
import nl.dalnemex.app.bridge.Bridge
import nl.dalnemex.app.update.ApkUpdater
import nl.dalnemex.app.update.B64
import nl.dalnemex.app.update.UpdateError
import nl.dalnemex.app.update.UpdateManifest
import nl.dalnemex.stubs.Device
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : Harness() {
    private val keys = Ed25519KeyPairGenerator().apply { init(Ed25519KeyGenerationParameters(SecureRandom())) }
    private val key = keys.generateKeyPair()
    private fun hex(k: Any) = (k as Ed25519PublicKeyParameters).encoded.joinToString("") { "%02x".format(it) }
    private val payload = JSONObject().put("version", "1.3.5").put("versionCode", 135).put("notes", "nieuw")
        .put("sha256", "ab".repeat(32)).put("size", 1234).put("url", "update.apk")

    /**
     * signWith lets the signature cover a different object than the payload that is sent, which
     * produces a manifest whose content no longer matches its signature.
     */
    private fun signed(p: JSONObject, signWith: JSONObject = p): String {
        val b = signWith.toString().toByteArray()
        val sig = Ed25519Signer().run { init(true, key.private); update(b, 0, b.size); generateSignature() }
        return JSONObject().put("payload", B64.encode(p.toString().toByteArray())).put("sig", B64.encode(sig)).toString()
    }

    /** Roept de pagina-API aan zoals index.html en wacht op het "result"-event. */
    private fun call(f: Bridge.JsApi.(String) -> Unit): JSONObject {
        val id = "r" + System.nanoTime()
        Bridge.JsApi().f(id)
        Device.waitFor("resultaat $id") { Device.events("MsnNative", "result").any { it.getString("id") == id } }
        return Device.events("MsnNative", "result").first { it.getString("id") == id }
    }

    /**
     * Runs an external tool with its output on the test console and fails unless it exits with 0.
     * aapt, keytool and apksigner are looked up on the PATH.
     */
    private fun run(vararg cmd: String) = assertEquals(0, ProcessBuilder(*cmd).inheritIO().start().waitFor())

    @Test fun manifestSignatureDecides() {
        val m = UpdateManifest.parseVerified(signed(payload), hex(key.public))
        assertEquals("1.3.5", m.version); assertEquals(135L, m.versionCode); assertEquals(1234L, m.size)
        assertTrue(m.isNewerThan(134)); assertFalse(m.isNewerThan(135))
        // A relative url replaces the last path segment of the feed address: android.json under
        // /update/ with update.apk gives /update/update.apk.
        assertEquals("http://h/update/update.apk", UpdateManifest.resolveUrl("http://h/update/android.json", m.url))
        val changed = JSONObject(payload.toString()).put("url", "https://kwaad/x.apk")
        val other = keys.generateKeyPair().public
        // Each of these must be rejected with UpdateError: a url changed after signing, a correct
        // signature checked against another key, and a properly signed payload that lacks sha256.
        for ((text, root) in listOf(signed(changed, payload) to hex(key.public), signed(payload) to hex(other),
                signed(JSONObject(payload.toString()).apply { remove("sha256") }) to hex(key.public)))
            assertThrows(UpdateError::class.java) { UpdateManifest.parseVerified(text, root) }
    }

    @Test fun checkAgainstTheFeed() {
        open()
        val feed = "http://127.0.0.1:${srv.port}/update/android.json"
        assertFalse(call { updateCheck(it, feed) }.getJSONObject("value").getBoolean("available"))
        File(files, "android.json").writeText(signed(payload))
        // The manifest is signed with this test's own fresh key, which the app cannot know, so the
        // check must fail with a signature error. The log must keep both the earlier 404 and the
        // rejection.
        assertTrue(call { updateCheck(it, feed) }.getString("error").contains("Handtekening"))
        val log = Bridge.JsApi().updateLog()
        assertTrue(log.contains("Server heeft geen android.json (404)"))
        assertTrue(log.contains("Manifest afgewezen"))
    }

    @Test fun downloadResumesAndInstalls() {
        open()
        val mf = File(files, "AndroidManifest.xml").apply { writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="nl.dalnemex.app" android:versionCode="135" android:versionName="1.3.5"><application/></manifest>""") }
        val apk = File(files, "update.apk")
        val ks = File(files, "release.p12").path
        // aapt builds an unsigned APK from the manifest against the framework in target/fw;
        // keytool makes a throwaway RSA key, and apksigner signs with it, with v1 and v4 signing
        // turned off.
        run("aapt", "package", "-f", "-M", mf.path, "-I", "target/fw", "-F", apk.path)
        run("keytool", "-genkeypair", "-keystore", ks, "-storetype", "pkcs12", "-storepass", "geheim", "-alias", "app",
            "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=DalneMex", "-validity", "2")
        run("apksigner", "sign", "--ks", ks, "--ks-pass", "pass:geheim", "--min-sdk-version", "24",
            "--v1-signing-enabled", "false", "--v4-signing-enabled", "false", apk.path)
        // Het toestel: de geïnstalleerde app is met dezelfde sleutel ondertekend.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            app.packageManager.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
        val args = JSONObject().put("url", "http://127.0.0.1:${srv.port}/update/update.apk").put("size", apk.length())
        screen.pause() // op de achtergrond: voortgang en resultaat als melding
        // A sha256 of 32 zero bytes cannot match, so the download must fail. Because the screen is
        // paused, the failure is expected as notification 4802 titled update_failed, with no 4800
        // notification left.
        val wrong = call { updateDownload(it, JSONObject(args.toString()).put("sha256", "00".repeat(32)).toString()) }
        assertTrue(wrong.getString("error").contains("sha256"))
        assertNull(shown(4800))
        assertEquals(app.getString(R.string.update_failed), shown(4802)!!.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString())
        screen.resume()
        // Afgebroken download: de eerste 100 bytes staan er al.
        val dir = File(app.cacheDir, "updates")
        File(dir, "update.apk.part").writeBytes(apk.readBytes().copyOf(100))
        // The meta line is written as url|size with the same url and size as args. The log is then
        // expected to show a resume from byte 100, which ChatServer answers with 206 and the rest
        // of the file.
        File(dir, "update.apk.part.meta").writeText("${args.getString("url")}|${apk.length()}")
        val ok = call { updateDownload(it, args.put("sha256", ApkUpdater.sha256Hex(apk.readBytes())).toString()) }
        assertEquals(135, ok.getJSONObject("value").getInt("code"))
        assertTrue(ApkUpdater.readLog(app).contains("HTTP 206 (hervatten vanaf 100 bytes)"))

        // The first install call is expected to ask for the unknown-sources permission and open
        // that settings screen; once the shadow grants it, install is expected to use a
        // PackageInstaller session.
        assertTrue(call { updateInstall(it) }.getJSONObject("value").getBoolean("needPermission"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals("session", call { updateInstall(it) }.getJSONObject("value").getString("method"))

        // STATUS_FAILURE is 1, so the receiver is expected to log the status number together with
        // the message as status 1 (kapot).
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "kapot"))
        Device.waitFor("resultaat") { ApkUpdater.readLog(app).contains("status 1 (kapot)") }
        val info = JSONObject(Bridge.JsApi().installInfo())
        assertEquals("1.3.4", info.getString("versionName")); assertEquals(134, info.getInt("versionCode"))
    }
}
