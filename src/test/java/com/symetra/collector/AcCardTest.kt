/*
 * Robolectric test of the AC card. Its read and sniff buttons work only on the BleClient stored in
 * CollectorService.ble and report a not-connected message without one. With a connected link, the
 * card sends CLM frames, switches back to BMS and lists the bus ids that Dongle sends.
 */
package com.symetra.collector

import android.widget.TextView
import com.symetra.collector.Harness.app
import com.symetra.collector.Harness.mainActivity
import com.symetra.collector.Harness.click
import com.symetra.collector.Harness.view
import com.symetra.collector.Harness.waitFor
import com.symetra.collector.profiles.NmcProfile
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dongle.Dongle
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class AcCardTest {
    private lateinit var server: StubServer

    @Before fun setUp() { server = Harness.up(); Api(Store(app)).login(Harness.EMAIL, Harness.PASSWORD) }
    @After fun tearDown() = server.stop()

    @Test
    fun probeAndSniffRunOnTheCollectorsLink() {
        val a = mainActivity()
        val report = a.view<TextView>("ac-report")
        a.click("ac-read")
        assertEquals("ยังไม่ได้เชื่อมต่ออุปกรณ์ — เริ่มตัวเก็บข้อมูลก่อน", report.text)

        val ble = BleClient(app, NmcProfile, {}, {}, {})
        assertTrue(runBlocking { ble.connect(Dongle.ADDRESS) })
        // The card finds the link through this static field; before it was set, the first click
        // gave the not-connected message.
        CollectorService.ble = ble
        a.click("ac-read")
        assertTrue(waitFor { report.text.startsWith("== AC read ==") })
        // each CLM frame is answered by the stand-in with a reply naming CAN id 0x074B
        assertEquals(3, Regex("< 03074B7F").findAll(report.text).count())
        assertArrayEquals(Protocol.FRAME_SWITCH_BMS, Dongle.received.last())
        // onRawFrame must be null again once the read has finished.
        assertNull(ble.onRawFrame)

        a.click("ac-sniff")
        assertTrue(waitFor { report.text.contains("--- top frames ---") })
        // the bus frames the stand-in sends after a switch, each id seen
        val seen = AcTest.sniffResult.keys
        // Characters 2 to 5 of each sniffed key are compared with the id as four upper-case hex
        // digits; for example, id 0x74B gives 074B.
        assertTrue(Dongle.BUS_IDS.all { id -> seen.any { it.substring(2, 6) == "%04X".format(id) } })
        ble.disconnect()
    }
}
