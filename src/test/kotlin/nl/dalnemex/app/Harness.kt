/*
 * Base class for the Robolectric tests. Before each test it clears the device state left in this
 * JVM, registers the KeystoreStandIn and starts a fresh ChatServer with the accounts anna and
 * bram, pinging every 500 ms. After each test it resets again and closes the server. open() builds
 * MainActivity and runs the page's load steps, so any test that touches Engine.webView or
 * Device.api() must call open() or signIn() first.
 */
package nl.dalnemex.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import nl.dalnemex.app.bridge.Bridge
import nl.dalnemex.stubs.ChatServer
import nl.dalnemex.stubs.Device
import nl.dalnemex.stubs.KeystoreStandIn
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** De app zoals het toestel hem start, met de stub-server en twee accounts. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val anna = ChatServer.Account("anna@dalnemex.nl", "geheim", "Anna")
    val bram = ChatServer.Account("bram@dalnemex.nl", "ook-geheim", "Bram")
    /**
     * JUnit makes a new instance for each test method, so each test gets its own temporary folder,
     * which ChatServer serves files from.
     */
    val files = kotlin.io.path.createTempDirectory("feed").toFile()
    lateinit var srv: ChatServer
    lateinit var screen: ActivityController<MainActivity>

    @Before fun start() {
        Device.reset()
        KeystoreStandIn.register()
        srv = ChatServer(listOf(anna, bram), files, pingMs = 500)
    }

    @After fun stop() { Device.reset(); srv.close() }

    fun open(): Bridge.JsApi {
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        return Device.loadPage()
    }

    /** Opent het scherm en meldt anna aan zoals index.html; geeft de pagina-API en het socket-id. */
    fun signIn(): Pair<Bridge.JsApi, String> = open().let { it to Device.signIn(it, srv.wsUrl, anna.email, anna.password) }

    fun nm() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    fun shown(id: Int) = nm().activeNotifications.firstOrNull { it.id == id }?.notification
    fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
}
