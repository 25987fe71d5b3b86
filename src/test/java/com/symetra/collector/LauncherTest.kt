/*
 * Robolectric tests of the launcher-target card and of MainActivity started as a home screen.
 * setUp registers two home activities, com.head.unit and com.other.home, so the card has buttons
 * to pick. Picking one stores its package and label and moves the selection, and auto clears it.
 * Started as home, the activity opens nothing while the switch is off, opens the chosen package
 * once the delay passes, and opens com.head.unit when no package is set.
 */
package com.symetra.collector

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.Button
import android.widget.TextView
import com.symetra.collector.Harness.app
import com.symetra.collector.Harness.mainActivity
import com.symetra.collector.Harness.click
import com.symetra.collector.Harness.view
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class LauncherTest {
    private lateinit var server: StubServer

    @Before fun setUp() {
        server = Harness.up()
        Api(Store(app)).login(Harness.EMAIL, Harness.PASSWORD)
        // Each package gets a labelled activity with MAIN, HOME and DEFAULT, so the package
        // manager lists it as a home app.
        for (pkg in listOf("com.head.unit", "com.other.home")) {
            val c = ComponentName(pkg, "$pkg.Home")
            val pm = shadowOf(app.packageManager)
            pm.addActivityIfNotPresent(c).nonLocalizedLabel = "Home of $pkg"
            pm.addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
    }
    @After fun tearDown() = server.stop()

    @Test
    fun pickingATargetThenAuto() {
        val a = mainActivity()
        val label = a.view<TextView>("target-label")
        assertEquals("เป้าปัจจุบัน: — (auto)", label.text)
        // Target buttons are tagged "home:" plus the package name.
        a.click("home:com.other.home")
        assertEquals("com.other.home", Store(app).launcherPkg)
        assertEquals("Home of com.other.home", Store(app).launcherLabel)
        assertEquals("เป้าปัจจุบัน: Home of com.other.home", label.text)
        assertTrue(a.view<Button>("home:com.other.home").isSelected)
        assertFalse(a.view<Button>("target-auto").isSelected)
        a.click("target-auto")
        assertNull(Store(app).launcherPkg)
        assertEquals("เป้าปัจจุบัน: — (auto)", label.text)
        assertTrue(a.view<Button>("target-auto").isSelected)
        assertFalse(a.view<Button>("home:com.other.home").isSelected)
    }

    private fun startedAsHomeOpens(): String? {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        Robolectric.buildActivity(MainActivity::class.java, home).setup()
        // One second short of the delay, nothing may have started yet; the next 1.5 s crosses the
        // delay.
        Harness.idle(Store.MIN_LAUNCHER_DELAY_SEC * 1000L - 1000)
        assertNull(shadowOf(app).nextStartedActivity)
        Harness.idle(1500)
        // Null when no activity was started.
        return shadowOf(app).nextStartedActivity?.component?.packageName
    }

    @Test
    fun theSwitchOpensTheTargetAfterTheDelay() {
        val store = Store(app)
        store.launcherDelaySec = Store.MIN_LAUNCHER_DELAY_SEC
        assertNull(startedAsHomeOpens()) // switch off
        store.launcherEnabled = true
        store.launcherPkg = "com.other.home"
        assertEquals("com.other.home", startedAsHomeOpens())
        store.launcherPkg = null
        // With launcherPkg cleared, the auto choice opens com.head.unit, not the other home app.
        assertEquals("com.head.unit", startedAsHomeOpens())
    }
}
