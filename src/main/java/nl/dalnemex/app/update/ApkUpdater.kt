/*
 * Fetches a signed JSON update manifest, checks it against a fixed public key, downloads the
 * announced APK into the cache with resume and retries, verifies its SHA-256 and package data,
 * then hands it to a PackageInstaller session or the system install screen. check gives the UI a
 * JSONObject; download takes url, sha256, size and optionally that manifest back and returns
 * inspect's result; install needs the file that download left at apkFile. The downloading flag
 * stops two downloads running at once, lastBg throttles background checks, and every step goes
 * through log to a capped file and to the Bridge. Installer outcomes come back through onResult.
 */
package nl.dalnemex.app.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import nl.dalnemex.app.Engine
import nl.dalnemex.app.InstallResultReceiver
import nl.dalnemex.app.Notifier
import nl.dalnemex.app.Prefs
import nl.dalnemex.app.ULog
import nl.dalnemex.app.bridge.Bridge

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * App-updater: JSON-manifest ophalen -> Ed25519-controle -> download naar
 * cache -> sha256-controle -> PackageInstaller-sessie (zie [InstallResultReceiver]).
 * Lukt de sessie niet, dan wordt teruggevallen op het installatiescherm van Android.
 */
object ApkUpdater {
    // Publieke sleutel waarmee het update-manifest ondertekend moet zijn.
    private const val TRUSTED_ROOT = "89d41d39b65101083263925417b15909df8183b3a607f77d9182f4d5886305fd"
    // Het SHA-256-vingerafdruk (hex) van het releaseondertekeningscertificaat.
    private const val RELEASE_APK_CERT = "1e8b6c2ff313894d549646eb26713f2b75b3810fbec48df991a9996bae6d067a"
    /**
     * The download is tried up to four times, sleeping 1500 ms times the attempt number between
     * tries (1.5 s, 3 s, 4.5 s), with no sleep after the last failure.
     */
    private const val MAX_ATTEMPTS = 4
    /**
     * 300 MiB, which is 314,572,800 bytes; a size outside 1..MAX_SIZE is rejected before any
     * network access.
     */
    private const val MAX_SIZE = 300L * 1024 * 1024

    /**
     * One lazily built client is shared by check and fetchTo; the read timeout applies to each
     * read, not to the whole download.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true).build()
    }

    /**
     * Tested and set inside synchronized(this) in download and cleared in its finally block;
     * Volatile makes that clear visible to other threads.
     */
    @Volatile private var downloading = false
    /**
     * Start time in milliseconds of the last background check; at 0 the first non-push call always
     * runs.
     */
    private var lastBg = 0L

    // ---------- Diagnostisch updatelogboek ----------
    // Dit bestand houdt elke stap vast (controle, download, hervatten,
    // handtekening, installerresultaat). Boven 128 KB blijven alleen de
    // laatste 64 KB over.
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
    /**
     * The parent directory is created on every call, so the first write after a fresh install does
     * not fail.
     */
    private fun logFile(c: Context) = File(c.filesDir, "logs/update.log").also { it.parentFile?.mkdirs() }

    /**
     * Writes to logcat, then to the file, then to the web side; the file write and the Bridge emit
     * are each wrapped separately, so a failing file write still reaches the Bridge and log never
     * throws to its caller.
     */
    fun log(m: String) {
        ULog.i("[update] $m")
        try {
            // Engine.app is used instead of a passed Context, so log can be called from places
            // that have none.
            val f = logFile(Engine.app)
            // Trimming happens before the append: a 130 KB file is cut to its last 65,536
            // characters (takeLast counts characters, not bytes), then the new line is added.
            if (f.length() > 128 * 1024) f.writeText(f.readText().takeLast(64 * 1024))
            // SimpleDateFormat is not thread-safe, and log is called from the download thread,
            // background check threads and others, so the shared formatter is locked while
            // formatting.
            f.appendText("${synchronized(fmt) { fmt.format(Date()) }}  $m\n")
        } catch (_: Exception) { }
        try { Bridge.emit("MsnNative", "updateLog", JSONObject().put("msg", m)) } catch (_: Exception) { }
    }

    /**
     * Returns an empty string when the file is missing or unreadable.
     */
    fun readLog(c: Context): String = try { logFile(c).readText() } catch (_: Exception) { "" }

    /** Leidt het manifest-adres af uit het WS-adres (zelfde host, bekend pad). */
    fun feedFromWs(ws: String): String? {
        val m = Regex("^(wss?)://([^/?#]+)").find(ws.trim()) ?: return null
        val scheme = if (m.groupValues[1] == "wss") "https" else "http"
        return "$scheme://${m.groupValues[2]}/update/android.json"
    }

    /**
     * Reads this app's own package with signing data; the flag depends on the API level. check,
     * inspect and installInfo all use it.
     */
    @Suppress("DEPRECATION")
    private fun installed(c: Context): PackageInfo =
        c.packageManager.getPackageInfo(
            c.packageName,
            if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else PackageManager.GET_SIGNATURES)

    /**
     * From API 28 on, longVersionCode also carries the major part in its high 32 bits; below that,
     * the int versionCode is widened.
     */
    @Suppress("DEPRECATION")
    private fun codeOf(i: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) i.longVersionCode else i.versionCode.toLong()

    /** SHA-256-vingerafdrukken van het certificaat waarmee een installatie ondertekend is. */
    @Suppress("DEPRECATION")
    fun certsOf(i: PackageInfo): Set<String> {
        // On API 28+, a multi-signer package gives its current signers, and a single-signer
        // package gives its certificate history, so older rotated certificates are included in the
        // set.
        val sigs: Array<Signature>? =
            if (Build.VERSION.SDK_INT >= 28) {
                i.signingInfo?.run {
                    if (hasMultipleSigners()) apkContentsSigners else signingCertificateHistory
                }
            } else i.signatures
        // Each certificate's encoded bytes are hashed to lowercase hex; null signing data gives an
        // empty set, which inspect treats as "unknown".
        return sigs?.map { sha256Hex(it.toByteArray()) }?.toSet() ?: emptySet()
    }

    /**
     * Two lowercase hex digits per byte, 64 characters for SHA-256, so the result compares
     * directly with the lowercased manifest hash and RELEASE_APK_CERT.
     */
    fun sha256Hex(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // ------------------------------ controleren ------------------------------
    fun check(c: Context, feedOverride: String?): JSONObject {
        // An explicit feed wins; otherwise it is derived from the last WS address. If neither
        // exists, the user gets an UpdateError.
        val feed = feedOverride ?: feedFromWs(Prefs.lastUrl(c))
            ?: throw UpdateError("Geen serveradres bekend; meld je eerst aan.")
        log("Controle (native): $feed")
        // Only IOException is turned into a user-facing UpdateError; no-store asks proxies and
        // caches not to serve a stale manifest.
        val resp = try {
            http.newCall(Request.Builder().url(feed)
                .header("Cache-Control", "no-store")
                .header("User-Agent", "MSN-Revival-Android/1.3.4")
                .build()).execute()
        } catch (e: IOException) {
            throw UpdateError("Kan de server niet bereiken (${e.message ?: "netwerkfout"}).")
        }
        // use closes the response on every path, including throws; out carries status and url so
        // the UI can show what was requested.
        return resp.use { r ->
            val out = JSONObject().put("status", r.code).put("url", feed)
            // A 404 means no update is offered, not an error: out comes back with available false
            // and without body or verified.
            if (r.code == 404) {
                log("Server heeft geen android.json (404)")
                return@use out.put("available", false)
            }
            if (!r.isSuccessful) {
                throw UpdateError("De server antwoordt met HTTP ${r.code} op $feed")
            }
            // A null body becomes an empty string, which still goes to parseVerified; the size
            // limit counts 65,536 characters.
            val text = r.body?.string() ?: ""
            if (text.length > 64 * 1024) throw UpdateError("Manifest te groot")
            out.put("body", text)

            // A rejected manifest is logged and rethrown, so out with the raw body never reaches
            // the caller unverified.
            val m = try {
                UpdateManifest.parseVerified(text, TRUSTED_ROOT)
            } catch (e: UpdateError) {
                log("Manifest afgewezen: ${e.message}"); throw e
            }
            // The offer counts as newer only against the installed version code, not the version
            // name.
            val cur = codeOf(installed(c))
            val newer = m.isNewerThan(cur)
            log("Handtekening klopt; server biedt ${m.version} (code ${m.versionCode}), " +
                    "geïnstalleerd code $cur -> ${if (newer) "update beschikbaar" else "geen nieuwere versie"}")
            out.put("verified", true)
                .put("available", newer)
                .put("version", m.version)
                .put("versionCode", m.versionCode)
                .put("mandatory", m.mandatory)
                .put("minSupported", m.minSupported)
                .put("notes", m.notes)
                .put("sha256", m.sha256)
                .put("size", m.size)
                .put("downloadUrl", UpdateManifest.resolveUrl(feed, m.url))
        }
    }

    /** Achtergrondcontrole: notificatie als er een nieuwe versie is. */
    fun backgroundCheck(c: Context, push: Boolean) {
        // Push calls always run; other calls within one hour of the last start are dropped. A run
        // at 10:00 means a call at 10:30 returns at once and one at 11:01 runs. lastBg is set
        // before the thread starts, so a failed check still counts.
        if (!push && System.currentTimeMillis() - lastBg < 60L * 60 * 1000) return
        lastBg = System.currentTimeMillis()
        // check blocks on the network, so it runs on a new thread; every exception is only logged.
        Thread {
            try {
                val r = check(c, null)
                if (r.optBoolean("available"))
                    Notifier.updateAvailable(c, r.optString("version"), r.optString("notes"))
            } catch (e: Exception) {
                log("Achtergrondcontrole mislukt: ${e.message}")
            }
        }.start()
    }

    // ------------------------------ downloaden -------------------------------
    private fun dir(c: Context) = File(c.cacheDir, "updates").apply { mkdirs() }
    /**
     * Exists only after the hash check and rename in download succeed; install and installInfo
     * look for this file.
     */
    fun apkFile(c: Context) = File(dir(c), "update.apk")

    fun download(c: Context, a: JSONObject): JSONObject {
        val url = a.optString("url")
        // Lowercased so that uppercase hex from the UI still matches the computed digest.
        val sha = a.optString("sha256").lowercase()
        // A missing size becomes 0, which then fails the 1..MAX_SIZE check.
        val size = a.optLong("size", 0)

        // Als de UI een ondertekend manifest meestuurt, controleer het dan nu:
        // het hoort bij het gedownloade bestand, de download-url moet erbij
        // passen, en de hashes moeten kloppen. Afwijkend = de aanroep weigeren.
        val manObj = a.opt("manifest")
        // The manifest may arrive as a nested JSON object or as a string; either way it becomes
        // text for parseVerified.
        val manStr = (manObj as? JSONObject)?.toString() ?: manObj?.toString()
        if (!manStr.isNullOrEmpty()) {
            val man = UpdateManifest.parseVerified(manStr, TRUSTED_ROOT)
            // These checks run before the busy flag is set, so throwing here needs no cleanup.
            if (man.sha256 != sha || man.size != size) {
                throw UpdateError("Download-gegevens komen niet overeen met het ondertekende manifest.")
            }
            // Only the last path segment of the signed URL is compared with the end of the
            // requested URL: a manifest URL ".../files/app-42.apk" accepts any url ending in
            // "app-42.apk".
            if (!url.endsWith(man.url.substringAfterLast('/'))) {
                throw UpdateError("Download-adres komt niet overeen met het ondertekende manifest.")
            }
            log("Manifest native gecontroleerd (Ed25519): ${man.version} code ${man.versionCode}")
        }

        // The URL scheme, a 64-character lowercase hash and the size range are checked first. The
        // flag is then tested and set in one synchronized block, so a second caller gets "already
        // downloading".
        if ((url.startsWith("https://") || url.startsWith("http://"))
            && sha.matches(Regex("^[0-9a-f]{64}$")) && size in 1..MAX_SIZE
        ) {
            synchronized(this) {
                if (downloading) throw UpdateError("Er loopt al een download")
                downloading = true
            }
        } else throw UpdateError("Ongeldige update-gegevens")

        // Both files stay in the cache across calls; meta holds the "url|size" key that decides
        // whether part may be resumed.
        val part = File(dir(c), "update.apk.part")
        val meta = File(dir(c), "update.apk.part.meta")
        try {
            // Any earlier finished APK is removed first, so only a file that passes this run's
            // hash check can be installed.
            apkFile(c).delete()
            log("Download gestart: $url ($size bytes)")
            // Each IOException from fetchTo leads to another attempt, which resumes from part
            // because the meta key is unchanged.
            for (attempt in 1..MAX_ATTEMPTS) {
                try {
                    fetchTo(c, url, size, part, meta)
                    break
                } catch (e: IOException) {
                    log("Poging $attempt van $MAX_ATTEMPTS mislukt: ${e.message}")
                    if (attempt == MAX_ATTEMPTS)
                        throw UpdateError("Download mislukt na $MAX_ATTEMPTS pogingen: ${e.message}")
                    Thread.sleep(1500L * attempt)
                }
            }
            // The hash covers the whole part file; on a mismatch both files are deleted, so the
            // next run starts from zero instead of resuming bad bytes.
            if (sha256Hex(part) != sha) {
                part.delete(); meta.delete()
                throw UpdateError("Controlesom (sha256) klopt niet; update geweigerd")
            }
            log("sha256 klopt ($sha)")
            if (!part.renameTo(apkFile(c))) throw UpdateError("Opslaan mislukt")
            meta.delete()
            // inspect may throw after the rename; the catch below then deletes the APK, and
            // otherwise its result is the download result.
            val info = inspect(c, apkFile(c))
            Notifier.cancel(c, 4800)
            // Notifications are shown only while the app is not in the foreground; the foreground
            // UI gets the result through the return value or the exception.
            if (!Engine.foreground)
                Notifier.updateDone(c, true, info.optString("name"))
            return info
        } catch (e: Exception) {
            // De .part-cache blijft staan zodat een volgende poging kan hervatten;
            // alleen de APK zelf wordt verwijderd.
            apkFile(c).delete()
            if (!Engine.foreground) Notifier.updateDone(c, false, e.message ?: "")
            throw e
        } finally {
            // Runs after success and failure alike, and is reached only after the flag was set
            // above.
            downloading = false
        }
    }

    /**
     * Streams the file in 64 KB chunks, so a file of up to 300 MiB is never held in memory.
     */
    private fun sha256Hex(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf); if (n <= 0) break
                d.update(buf, 0, n)
            }
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Download naar `.part`, hervattend via Range. Hervatten wordt samen met de
     * URL+totaal bewaard; als dat verandert, wordt opnieuw begonnen. Staat de app
     * niet op de voorgrond, dan wordt de voortgang ook als systeemmelding getoond.
     */
    private fun fetchTo(c: Context, url: String, size: Long, part: File, meta: File) {
        // The key ties partial data to the URL and the expected size. A 1000-byte download with
        // 400 bytes in part and a matching meta resumes at 400; any change in URL or size starts
        // again at 0.
        val key = "$url|$size"
        var have = 0L
        try { if (part.exists() && meta.exists() && meta.readText() == key) have = part.length() }
        catch (_: Exception) { }
        // A part that already holds size bytes or more cannot be resumed, so it restarts from 0.
        if (have >= size) have = 0
        if (have == 0L) part.delete()
        // The key is written before the request, so a later attempt recognises the bytes this one
        // writes.
        meta.writeText(key)

        // identity encoding keeps Range offsets and Content-Length in raw file bytes, which a
        // compressed transfer would not.
        val req = Request.Builder().url(url).header("Accept-Encoding", "identity")
            .header("User-Agent", "MSN-Revival-Android/1.3.4")
        if (have > 0) req.header("Range", "bytes=$have-")
        http.newCall(req.build()).execute().use { resp ->
            log("HTTP ${resp.code}${if (have > 0) " (hervatten vanaf $have bytes)" else ""} " +
                    "van ${Uri.parse(url).host ?: ""}")
            // 416 deletes part and throws IOException, so the retry loop runs again from zero.
            if (resp.code == 416) { part.delete(); throw IOException("Server kon niet hervatten (416); opnieuw beginnen") }
            if (resp.code != 200 && resp.code != 206)
                throw UpdateError("HTTP ${resp.code} bij het downloaden van de update")
            // A server that ignores Range answers 200 with the whole file; part is then
            // overwritten and counting restarts at 0.
            val append = resp.code == 206 && have > 0
            if (!append) { part.delete(); have = 0 }
            // A length of -1 means unknown and skips the check. With have 400 and size 1000, a
            // length of 600 passes, while 1000 gives 1400 and throws.
            val clen = resp.body?.contentLength() ?: -1L
            if (clen > 0 && clen + have != size)
                throw UpdateError("Grootte komt niet overeen met het manifest " +
                        "(server: ${clen + have}, manifest: $size)")
            var done = have
            var lastUi = 0L
            resp.body!!.byteStream().use { ins ->
                FileOutputStream(part, append).use { out ->
                    val buf = ByteArray(32 * 1024)
                    while (true) {
                        val n = ins.read(buf); if (n <= 0) break
                        done += n
                        // Checked before writing, so part never grows past the expected size.
                        if (done > size) throw UpdateError("Download is groter dan verwacht")
                        out.write(buf, 0, n)
                        val now = System.currentTimeMillis()
                        // Progress goes out at most once every 200 ms.
                        if (now - lastUi > 200) {
                            lastUi = now
                            Bridge.emit("MsnNative", "updateProgress",
                                JSONObject().put("done", done).put("total", size))
                            if (!Engine.foreground)
                                Notifier.updateProgress(c, done, size)
                        }
                    }
                }
            }
            // Laatste voortgangsmelding, ook als de verbinding netjes afsloot.
            Bridge.emit("MsnNative", "updateProgress",
                JSONObject().put("done", done).put("total", size))
            // A stream that ends early throws IOException, so the retry resumes from the bytes
            // already written.
            if (done != size) throw IOException("Download onvolledig ($done van $size bytes)")
        }
    }

    // ------------------------------ APK-inspectie ----------------------------
    fun inspect(c: Context, f: File): JSONObject {
        // Reads the downloaded APK's package info and signers and checks them against the
        // installed app: same package, strictly higher version code, and an overlapping
        // certificate if one can be read. It returns the details as JSON or throws UpdateError.
        val pm = c.packageManager
        val out = JSONObject()
        val cur = installed(c)
        out.put("installedName", cur.versionName).put("installedCode", codeOf(cur))

        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
            else PackageManager.GET_SIGNATURES
        // Either an exception or a null result from getPackageArchiveInfo ends in the same
        // UpdateError.
        val apk = try { @Suppress("DEPRECATION") pm.getPackageArchiveInfo(f.absolutePath, flags) }
            catch (e: Exception) { log("APK lezen mislukt: $e"); null }
            ?: throw UpdateError("Android kan de gedownloade APK niet lezen (beschadigd of niet voor dit toestel).")

        out.put("readable", true).put("name", apk.versionName).put("code", codeOf(apk))
            .put("pkg", apk.packageName)

        if (apk.packageName != c.packageName)
            throw UpdateError("De gedownloade APK is van een andere app (${apk.packageName}).")
        // The version code must be strictly higher: with 42 installed, an APK with code 42 is
        // rejected.
        if (codeOf(apk) <= codeOf(cur))
            throw UpdateError("De gedownloade APK (versiecode ${codeOf(apk)}) is niet nieuwer dan de " +
                    "geïnstalleerde app (versiecode ${codeOf(cur)}).")

        // Geeft Android voor de losse APK geen signingInfo terug, wijs dan het
        // pad van het gedownloade bestand aan in applicationInfo.
        if (Build.VERSION.SDK_INT >= 28 && apk.signingInfo == null) {
            apk.applicationInfo?.sourceDir = f.absolutePath
            apk.applicationInfo?.publicSourceDir = f.absolutePath
        }
        // Beste poging; de echte vertrouwensbeslissing ligt bij het systeem.
        val apkCerts = try { certsOf(apk) } catch (_: Exception) { emptySet() }
        val ourCerts = certsOf(cur)
        out.put("apkCerts", apkCerts.joinToString(","))
            .put("installedCerts", ourCerts.joinToString(","))
        if (apkCerts.isEmpty()) {
            // Kon de handtekening niet gelezen worden, weiger dan niet: Android
            // controleert het certificaat zelf bij het installeren. Alleen een
            // sleutel die duidelijk anders is dan die van de geïnstalleerde app
            // wordt geblokkeerd.
            log("Handtekening van de APK kon niet vooraf worden gelezen; Android controleert die bij het installeren.")
            // JSON null marks the match as unknown, unlike true or false.
            out.put("signatureMatch", JSONObject.NULL)
        } else {
            // One shared fingerprint is enough; the installed set may include rotated history
            // certificates.
            val match = apkCerts.any { ourCerts.contains(it) }
            out.put("signatureMatch", match)
            if (!match) {
                throw UpdateError("De APK is met een andere sleutel ondertekend dan de geïnstalleerde app; Android zou de update weigeren. Update geweigerd.")
            }
            if (!apkCerts.contains(RELEASE_APK_CERT)) {
                // Dezelfde sleutel als de *geïnstalleerde* versie is al voldoende (dat is de
                // authenticiteits-eis van Android); wijkt hij echter af van het bekende
                // releasecertificaat, dan is het waarschijnlijk een eigen testbuild.
                log("Let op: APK-certificaat wijkt af van het bekende release-certificaat (testbuild?).")
            }
        }
        log("APK: ${apk.versionName} (code ${codeOf(apk)}), geïnstalleerd " +
                "${cur.versionName} (code ${codeOf(cur)}), zelfde sleutel: ${out.opt("signatureMatch")}")
        return out
    }

    // ------------------------------ installeren ------------------------------
    fun installInfo(c: Context): JSONObject {
        // A snapshot for diagnostics and the UI: API level, install permission, version, whether
        // an APK is waiting, device and certificates.
        val cur = installed(c)
        return JSONObject()
            .put("sdk", Build.VERSION.SDK_INT)
            .put("canInstall", canInstall(c))
            .put("versionName", cur.versionName)
            .put("versionCode", codeOf(cur))
            .put("hasApk", apkFile(c).exists())
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("certs", certsOf(cur).joinToString(","))
    }

    /**
     * Below API 26 the per-app permission check is skipped and treated as granted.
     */
    fun canInstall(c: Context): Boolean =
        Build.VERSION.SDK_INT < 26 || c.packageManager.canRequestPackageInstalls()

    /**
     * Opens the per-app "unknown sources" screen; if starting it fails, the app details screen
     * opens instead, and a failure there propagates.
     */
    fun openInstallSettings(c: Context) {
        val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${c.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { c.startActivity(i) } catch (_: Exception) {
            c.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${c.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /**
     * Installeert de gedownloade APK via een PackageInstaller-sessie. Mislukt
     * dat, dan wordt het installatiescherm van Android met de APK geopend.
     */
    fun install(c: Context): JSONObject {
        val f = apkFile(c)
        if (!f.exists()) throw UpdateError("Geen gedownloade update")
        // Without permission, settings are opened and needPermission is returned, so the caller
        // has to call install again afterwards.
        if (!canInstall(c)) {
            log("Toestemming 'Onbekende apps installeren' ontbreekt; instellingen geopend")
            openInstallSettings(c)
            return JSONObject().put("needPermission", true)
        }
        return try {
            val installer = c.packageManager.packageInstaller
            // A full install of this app's own package; from API 31 on, the installer is asked not
            // to require user action.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(c.packageName)
                if (Build.VERSION.SDK_INT >= 31)
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                if (Build.VERSION.SDK_INT >= 34)
                    setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
            }
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            try {
                // The whole file is written as one stream of known length, and fsync flushes it
                // before commit.
                session.openWrite("msn-revival.apk", 0, f.length()).use { out ->
                    f.inputStream().use { ins -> ins.copyTo(out, 64 * 1024) }
                    session.fsync(out)
                }
                // Mutable from API 31 on so the installer can add its result extras; the sessionId
                // request code gives each session its own PendingIntent.
                val mutableFlag = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                val pending = PendingIntent.getBroadcast(
                    c, sessionId,
                    Intent(c, InstallResultReceiver::class.java).setAction("nl.dalnemex.app.INSTALL_RESULT"),
                    PendingIntent.FLAG_UPDATE_CURRENT or mutableFlag)
                // commit returns at once; the outcome is delivered later as a broadcast to
                // InstallResultReceiver.
                session.commit(pending.intentSender)
            } catch (e: Exception) {
                // On failure the session is abandoned; close runs either way.
                try { session.abandon() } catch (_: Exception) {}
                throw e
            } finally {
                session.close()
            }
            log("PackageInstaller-sessie $sessionId verstuurd")
            JSONObject().put("method", "session")
        } catch (e: Exception) {
            log("PackageInstaller mislukt (${e.message}); terugval op het installatiescherm")
            val uri = FileProvider.getUriForFile(c, "${c.packageName}.fileprovider", f)
            c.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            JSONObject().put("method", "view")
        }
    }

    /**
     * Logs the result and forwards it to the web side. A notification is shown only for a final
     * failure while the app is in the background; success and pending user action give none.
     */
    fun onResult(c: Context, status: Int, msg: String?) {
        log("Resultaat van Android: status $status" + if (msg.isNullOrEmpty()) "" else " ($msg)")
        Bridge.emit("MsnNative", "installResult", JSONObject().put("status", status).put("message", msg ?: ""))
        if (status != PackageInstaller.STATUS_SUCCESS && status != PackageInstaller.STATUS_PENDING_USER_ACTION
            && !Engine.foreground)
            Notifier.updateDone(c, false, msg ?: "status $status")
    }
}
