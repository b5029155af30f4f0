/*
 * Hosts the shared engine WebView full-screen and forwards lifecycle changes, back presses and
 * launch-intent extras to the web side as Bridge events. It also answers bridge requests for
 * runtime permissions, WebView camera and microphone grants, file picking, bar styling and the
 * proximity wakelock. Permission and file results come back through launchers registered in
 * onCreate. Each result is delivered to a single pending callback held in a field, which is
 * cleared before it is invoked. On destroy the engine is released, and it asks for a restart only
 * when signed in and the service is still alive.
 */
package nl.dalnemex.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import nl.dalnemex.app.bridge.Bridge
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var root: FrameLayout
    /**
     * Pending WebView file callback; at most one exists, and openChooser answers any older one
     * with null before replacing it.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null

    // Android-runtime-permissies; permCb wacht op het antwoord van de lopende aanvraag.
    private lateinit var permLauncher: ActivityResultLauncher<Array<String>>
    private var permCb: ((Map<String, Boolean>) -> Unit)? = null

    // OS-bestandskiezer voor bestandsinvoer uit de WebView.
    private lateinit var fileLauncher: ActivityResultLauncher<Intent>

    // Nabijheidssensor-wakelock: scherm uit zolang de telefoon aan het oor zit.
    private var proximity: PowerManager.WakeLock? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate, as the splash screen library requires.
        val screen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Splash blijft staan tot de WebView geladen is, hooguit 2,5 s.
        val loadStarted = System.currentTimeMillis()
        // If Engine.webView is still null the condition is false, so the splash disappears at once
        // instead of waiting for the timeout.
        screen.setKeepOnScreenCondition {
            val wv = Engine.webView
            wv != null && wv.progress < 100 && System.currentTimeMillis() - loadStarted < 2500
        }
        // Tekenen achter alle systeembalken; de insets worden als padding op root gezet.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        root = FrameLayout(this)
        setContentView(root)
        // The IME is included, so when the keyboard opens the bottom padding grows and the WebView
        // shrinks above it. Returning CONSUMED stops child views from applying the same insets
        // again.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, ins -> val b = ins.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.ime()); v.setPadding(b.left, b.top, b.right, b.bottom); WindowInsetsCompat.CONSUMED }

        // permCb is read and cleared before it is invoked, so a callback that calls requestPerms
        // again can register a new pending request.
        permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
            val cb = permCb; permCb = null; cb?.invoke(res)
        }
        // If parseResult yields null, the URIs in clipData are passed instead. With neither, the
        // callback gets null, which WebView treats as a cancelled pick.
        fileLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val cb = fileCb; fileCb = null; if (cb != null) cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data) ?: run { val clip = res.data?.clipData; if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri } else null })
        }
        // Always enabled, so the system back gesture never finishes this activity. The web side
        // handles it if it listens; otherwise the task moves to the background and the activity
        // stays alive. canGoBack is always reported as false.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (Bridge.isListening("App", "backButton")) Bridge.emit("App", "backButton", JSONObject().put("canGoBack", false))
                else moveTaskToBack(true)
            }
        })

        attachEngine(restarted = false)
        handleIntent(intent)
    }

    /** (Her)hecht de motor-WebView: bij de eerste start en na een herstart van de motor. */
    fun attachEngine(restarted: Boolean) {
        // removeAllViews drops any earlier WebView first, so root always holds exactly one child.
        val wv = Engine.obtain(this)
        root.removeAllViews()
        root.addView(wv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        if (restarted) ULog.i("motor opnieuw gestart")
    }

    /**
     * setIntent makes getIntent return the newest intent; handleIntent strips the extras it has
     * acted on.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handleIntent(intent) }

    private fun handleIntent(i: Intent?) {
        i ?: return
        // Inkomend gesprek: boven het vergrendelscherm tonen en het scherm aanzetten.
        if (i.getBooleanExtra("call", false)) {
            // API 27 and later use the activity methods, which onStop switches off again; older
            // versions fall back to window flags.
            if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
            else window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            Notifier.cancel(this, 4711)
        }
        i.getStringExtra("callAction")?.let { action ->
            val id = i.getStringExtra("callId") ?: ""
            Bridge.emitCallAction(action, id)
            // Extra verwijderen zodat dezelfde actie niet nogmaals wordt doorgegeven.
            i.removeExtra("callAction")
        }
        if (i.hasExtra("ln_id")) {
            // A missing or malformed ln_extra becomes an empty object. For id 7 the result is
            // {"actionId":"tap","notification":{"id":7,"extra":{}}}.
            val extraObj = try { JSONObject(i.getStringExtra("ln_extra") ?: "{}") } catch (_: Exception) { JSONObject() }
            val payload = JSONObject().put("actionId", "tap")
                .put("notification", JSONObject().put("id", i.getIntExtra("ln_id", 0)).put("extra", extraObj))
            Bridge.emit("LocalNotifications", "localNotificationActionPerformed", payload)
            // Removed so a later pass over the same Intent does not report the tap again.
            i.removeExtra("ln_id")
        }
        if (i.getBooleanExtra("openUpdate", false)) {
            Bridge.emit("MsnNative", "openUpdate", JSONObject())
            // Same one-shot removal as the other extras.
            i.removeExtra("openUpdate")
        }
    }

    override fun onResume() {
        super.onResume()
        // Foreground state is set before the event is sent, so listeners see a matching engine
        // state.
        Engine.foreground = true
        Notifier.clearHeadless(this)
        Bridge.emit("App", "appStateChange", JSONObject().put("isActive", true))
    }
    override fun onPause() {
        super.onPause()
        Engine.foreground = false
        Bridge.emit("App", "appStateChange", JSONObject().put("isActive", false))
        // Timers van de WebView blijven ook op de achtergrond lopen.
        Engine.webView?.resumeTimers()
    }

    override fun onStop() {
        super.onStop()
        // Undoes the lock-screen and screen-on settings that handleIntent applies for calls on API
        // 27 and later.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(false); setTurnScreenOn(false) }
    }

    override fun onDestroy() {
        // The proximity wakelock is dropped first, so it is not held past the activity.
        setProximity(false)
        // Herstart alleen als er is ingelogd, de dienst draait en dit geen configuratiewissel is.
        val signedIn = Prefs.signedIn(this)
        // Rotation sets isChangingConfigurations, so keepAlive becomes false even when the user
        // is signed in.
        val alive = MsnService.running && !isChangingConfigurations
        Engine.release(this, keepAlive = signedIn && alive)
        super.onDestroy()
    }

    // --------- brug-diensten --------------------------------------------------------

    fun requestPerms(perms: Array<String>, cb: (Map<String, Boolean>) -> Unit) {
        // Runs on the UI thread, where permCb and the launcher are used; cb may therefore be
        // called on the UI thread.
        runOnUiThread {
            val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            // When nothing is missing, or a request is already pending, the current grant state is
            // returned at once without a dialog. For example, mic granted and camera denied gives
            // {RECORD_AUDIO=true, CAMERA=false}.
            if (missing.isEmpty() || permCb != null) {
                cb(perms.associateWith { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED })
            } else {
                // Only the missing permissions are requested, so the map passed to cb covers just
                // those.
                permCb = cb; permLauncher.launch(missing.toTypedArray())
            }
        }
    }

    fun onWebPermission(req: PermissionRequest) {
        // Only pages served from the host localhost can get capture access; every other origin is
        // denied.
        if (req.origin.host != "localhost") { req.deny(); return }
        val want = mutableMapOf<String, String>() // WebView-hulpbron -> Android-naam
        // Resources other than audio and video capture are ignored; if none are left, the request
        // is denied.
        for (r in req.resources) when (r) {
            PermissionRequest.RESOURCE_AUDIO_CAPTURE -> want[r] = Manifest.permission.RECORD_AUDIO
            PermissionRequest.RESOURCE_VIDEO_CAPTURE -> want[r] = Manifest.permission.CAMERA
        }
        if (want.isEmpty()) { req.deny(); return }
        // The result map is ignored and each permission is checked again, so permissions granted
        // earlier also count. If audio and video are asked for and only the mic is allowed, only
        // AUDIO_CAPTURE is granted.
        requestPerms(want.values.toTypedArray()) { _ ->
            val granted = want.filter { ContextCompat.checkSelfPermission(this, it.value) == PackageManager.PERMISSION_GRANTED }.keys
            runOnUiThread { if (granted.isEmpty()) req.deny() else req.grant(granted.toTypedArray()) }
        }
    }

    fun openChooser(cb: ValueCallback<Array<Uri>>, p: WebChromeClient.FileChooserParams): Boolean {
        // An unanswered earlier chooser gets null first, so no callback is left hanging.
        fileCb?.onReceiveValue(null); fileCb = cb
        return try {
            val intent = p.createIntent().addCategory(Intent.CATEGORY_OPENABLE)
            if (p.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            // Returning true tells WebView the app handles the pick. On failure the callback gets
            // null, the field is cleared and false is returned.
            fileLauncher.launch(intent); true
        } catch (_: Exception) { fileCb = null; cb.onReceiveValue(null); false }
    }

    fun setBars(color: String, dark: Boolean) {
        // An empty colour leaves the background unchanged, and an unparsable one is ignored by the
        // catch. Dark bars switch the system icons to light.
        try { if (color.isNotEmpty()) window.decorView.setBackgroundColor(Color.parseColor(color)) } catch (_: Exception) {}
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !dark; isAppearanceLightNavigationBars = !dark
        }
    }

    fun setProximity(on: Boolean) {
        try {
            // A wakelock is acquired only if none is held and the device supports the level;
            // otherwise nothing happens.
            if (on && proximity == null) (getSystemService(POWER_SERVICE) as PowerManager).let { pm ->
                if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "dalnemex:prox").apply { acquire(3 * 3_600_000L); proximity = this } // hooguit 3 uur vastgehouden
            } else if (!on) { if (proximity?.isHeld == true) proximity?.release(); proximity = null }
        } catch (_: Exception) {}
    }
}
