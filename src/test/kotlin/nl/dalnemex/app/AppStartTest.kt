package nl.dalnemex.app

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val c: Context get() = RuntimeEnvironment.getApplication()

    @Test fun appStartsFromManifest() {
        assertTrue(c is MsnApp)
        assertTrue(ULog.read(), ULog.read().contains("eerste start 1.3.4"))
        assertEquals(134L, Prefs.lastRunCode(c))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(Engine.webView != null)
    }
}
