package com.symetra.collector

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import java.net.HttpURLConnection
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.dongle.Dongle
import stubs.server.StubServer

/** What the tests and the start share: the stand-ins up, real and looper time run together. */
object Harness {
    const val EMAIL = "driver@example.com"
    const val PASSWORD = "secret1"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** What the scan asks for; up() grants them. */
    val SCAN_PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Android's HttpURLConnection sends PATCH (Api.endSession); the JDK's, which Robolectric uses,
     * refuses it, so its list of methods is widened once.
     */
    private val patchAllowed by lazy {
        val u = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val f = HttpURLConnection::class.java.getDeclaredField("methods")
        @Suppress("DEPRECATION")
        u.putObject(u.staticFieldBase(f), u.staticFieldOffset(f), arrayOf("GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE", "PATCH"))
    }

    /** Starts the stub server and the dongle stand-in and points Store at the server. */
    fun up(): StubServer {
        CollectorService.running = false; CollectorService.lastError = null; CollectorService.live = null
        CollectorService.pendingCount = 0; CollectorService.lastUploadError = null; CollectorService.ble = null
        patchAllowed
        val server = StubServer()
        Store(app).baseUrl = server.start()
        Dongle.install(app)
        shadowOf(app).grantPermissions(*SCAN_PERMISSIONS)
        return server
    }

    /** Signs in and binds the NMC car and the stand-in dongle, as the screen would. */
    fun signedInWithCar(): Store = Store(app).apply {
        Api(this).login(EMAIL, PASSWORD)
        carId = 101; carLabel = "Neta V"; batteryId = "nmc"
        deviceAddr = Dongle.ADDRESS; deviceName = Dongle.NAME
    }

    /** The screen as the launcher starts it: created, started and resumed. */
    fun mainActivity(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets real time and looper time pass together until [cond] holds or [ms] is over. */
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle(50)
            if (cond()) return true
            Thread.sleep(50)
        }
        return cond()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View> Activity.view(tag: String): T = window.decorView.findViewWithTag<View>(tag) as T

    fun Activity.click(tag: String) { view<View>(tag).performClick(); idle() }
}
