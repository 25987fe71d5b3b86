/*
 * Robolectric tests of the collector screen, the service and their helpers against StubServer and
 * Dongle. They cover the scan's permission request and device choice, and a full collection run
 * whose posted readings decode back to Dongle.pack and fill the dashboard. They also cover the
 * error state when connect fails, clamped interval settings, and start on boot only when autoStart
 * is set. Finally they check the car art's logged fill and colours, FrameParser recovery after a
 * bad header, and ModuleTempsView staying inside its measured height. Each test starts from
 * Harness.up, which resets CollectorService's static state.
 */
package com.symetra.collector

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.symetra.collector.Harness.app
import com.symetra.collector.Harness.mainActivity
import com.symetra.collector.Harness.click
import com.symetra.collector.Harness.view
import com.symetra.collector.Harness.waitFor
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
import org.robolectric.shadows.ShadowLog
import stubs.dongle.Dongle
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class CollectorTest {
    private lateinit var server: StubServer

    @Before fun setUp() { server = Harness.up() }
    @After fun tearDown() = server.stop()


    @Test
    fun scanAsksPermissionSaysWhyAndStoresThePickedDevice() {
        // Clears the saved device so the scan result decides it.
        Harness.signedInWithCar().apply { deviceAddr = null; deviceName = null }
        val a = mainActivity()
        val perms = Harness.SCAN_PERMISSIONS
        // Denied first, so the click has to request the permissions instead of scanning.
        shadowOf(app).denyPermissions(*perms)
        a.click("scan")
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.BLUETOOTH_SCAN))
        shadowOf(app).grantPermissions(*perms)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(false)
        // Three zeros equal PERMISSION_GRANTED for all three permissions; with the adapter off,
        // the result ends at the Bluetooth-off message.
        a.onRequestPermissionsResult(1, perms, IntArray(3))
        assertEquals("Bluetooth ปิดอยู่", a.view<TextView>("scan-msg").text)

        shadowOf(adapter).setEnabled(true)
        a.click("scan")
        val devices = a.view<LinearLayout>("devices")
        assertTrue(waitFor { devices.childCount == 1 })
        assertTrue((devices.getChildAt(0) as Button).text.startsWith(Dongle.NAME))
        devices.getChildAt(0).performClick()
        assertEquals(Dongle.ADDRESS, Store(app).deviceAddr)
        assertEquals(Dongle.NAME, Store(app).deviceName)
        assertEquals("อุปกรณ์: ${Dongle.NAME} (${Dongle.ADDRESS})", a.view<TextView>("device-chosen").text)
    }

    @Test
    fun collectorUploadsThePackAndTheDashboardShowsIt() {
        Harness.signedInWithCar()
        val a = mainActivity()
        a.click("start")
        // MainActivity only queued the start intent; Robolectric runs the service only when it is
        // built here from that intent.
        val svc = Robolectric.buildService(CollectorService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Allows up to 60 s of real time for connect, read and upload.
        assertTrue(waitFor(60_000) { server.readings.isNotEmpty() })
        val pack = Dongle.pack
        val posted = server.readings[0]
        assertEquals(101, posted.carId)
        assertEquals(Dongle.NAME, posted.deviceName)
        // The posted id/value pairs are decoded again and must match Dongle.pack within 1e-9.
        val live = Decode.fromCycle(posted.readings.toMap())
        assertEquals(pack.soc, live.soc!!, 1e-9)
        assertEquals(pack.cells.size, live.cells.size)
        pack.cells.zip(live.cells).forEach { (want, got) -> assertEquals(want, got, 1e-9) }
        // No sample is left waiting in the queue after the upload.
        assertEquals(0, Store(app).pendingCount())

        // Lets a second of looper time pass so posted screen updates run before the views are
        // read.
        Harness.idle(1000)
        assertEquals("76.5 %", a.view<TextView>("soc").text)
        assertEquals("378.0 V", a.view<TextView>("volt").text)
        assertEquals(pack.temps, a.view<ModuleTempsView>("temps").temps)
        assertEquals(76.5f, a.view<CarArtView>("art").soc)
        assertTrue(a.view<CarArtView>("art").online)
        assertEquals(a.ok, a.view<TextView>("state-dot").currentTextColor)
        assertTrue(a.view<TextView>("live-rest").text.contains("SoH 94 %"))
        assertEquals("รอส่ง 0 รายการ", a.view<TextView>("pending").text)

        // Destroying the service ends collection; the session end reaches the server
        // asynchronously, hence waitFor.
        svc.destroy()
        assertFalse(CollectorService.running)
        assertTrue(waitFor { server.endedSessions.contains(posted.sessionId) })
    }

    @Test
    fun failedConnectSetsLastErrorAndTheDotTurnsRed() {
        // An address that Dongle does not answer, so the connect fails.
        Harness.signedInWithCar().deviceAddr = "11:22:33:44:55:66"
        val svc = Robolectric.buildService(CollectorService::class.java, Intent().setAction("start")).create().startCommand(0, 1)
        // Allows up to 30 s of real time for the failure to be recorded.
        assertTrue(waitFor(30_000) { CollectorService.lastError != null })
        svc.destroy()
        val a = mainActivity()
        assertEquals(0xFFFF6B6B.toInt(), a.view<TextView>("state-dot").currentTextColor)
        assertTrue(a.view<TextView>("error").text.contains("ไม่สำเร็จ"))
    }

    @Test
    fun collectorSettingsAreStoredClamped() {
        Harness.signedInWithCar()
        val a = mainActivity()
        // 2 is below Store.MIN_INTERVAL_SEC; the stored value and the field both end up at the
        // clamped minimum.
        a.view<EditText>("interval").setText("2")
        a.click("interval-save")
        assertEquals(Store.MIN_INTERVAL_SEC, Store(app).intervalSec)
        assertEquals("5", a.view<EditText>("interval").text.toString())
        a.click("autostart")
        assertFalse(Store(app).autoStart)
        assertFalse(a.view<CheckBox>("autostart").isChecked)
    }

    @Test
    fun bootStartsTheCollectorOnlyWhenSetUp() {
        val store = Harness.signedInWithCar()
        store.autoStart = false
        // idle delivers the boot broadcast; with autoStart off, no service may start.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); Harness.idle()
        assertNull(shadowOf(app).nextStartedService)
        store.autoStart = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); Harness.idle()
        val started = shadowOf(app).nextStartedService
        assertEquals("start", started.action)
        assertEquals(CollectorService::class.java.name, started.component!!.className)
    }

    @Test
    fun carArtFollowsTheSoc() {
        Robolectric.buildActivity(ArtProbeActivity::class.java).setup()
        val lines = ShadowLog.getLogsForTag("SymeTra/art").map { it.msg }
        // Each log line carries filled=, bottom= and rim= fields; the first line must show 0
        // filled, and every later line must show more than the one before.
        val filled = lines.map { Regex("filled=(\\d+)").find(it)!!.groupValues[1].toInt() }
        assertEquals(0, filled[0])
        assertTrue(filled.zipWithNext().all { (x, y) -> y > x })
        assertEquals(listOf("#F59E0B", "#F59E0B", "#22C55E", "#22C55E"), lines.drop(1).map { Regex("bottom=(#\\w+)").find(it)!!.groupValues[1] })
        assertTrue(lines.all { Regex("rim=(\\d+)").find(it)!!.groupValues[1].toInt() > 1000 })
    }

    @Test
    fun parserSkipsAHeaderTooShortToBeAFrame() {
        // The last payload byte is the frame index truncated to a byte, so frame 6999 carries 6999
        // and 0xFF = 87 (6999 − 27·256).
        val frames = List(7000) { Protocol.buildFrame(Protocol.CMD_DATA, byteArrayOf(2, 0x05, 0x41, 0, it.toByte())) }
        // The byte before the first frame reads its length as 0xE000, so it is skipped once that much has arrived.
        val out = Protocol.FrameParser().push(byteArrayOf(0, 0, 0) + frames.reduce { a, b -> a + b })
        // All 7000 frames come out, so none were lost to the skip.
        assertEquals(7000, out.size)
        assertEquals(6999 and 0xFF, Protocol.decodeResponse(out.last().payload).single().raw[1].toInt() and 0xFF)
    }

    @Test
    fun moduleTempsDrawWithinTheirMeasuredHeight() {
        val v = ModuleTempsView(app).apply { temps = List(16) { 30.0 + it } }
        // 292 dp converted to pixels.
        val w = (292 * app.resources.displayMetrics.density).toInt()
        // A raw 0 height spec is UNSPECIFIED, so the view picks its own height.
        v.measure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY), 0)
        v.layout(0, 0, w, v.measuredHeight)
        // The bitmap is twice the measured height; every pixel below that height must stay fully
        // transparent (0) after drawing.
        val bmp = android.graphics.Bitmap.createBitmap(w, v.measuredHeight * 2, android.graphics.Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bmp))
        val below = IntArray(w * v.measuredHeight).also { bmp.getPixels(it, 0, w, 0, v.measuredHeight, w, v.measuredHeight) }
        assertTrue(below.all { it == 0 })
    }
}
