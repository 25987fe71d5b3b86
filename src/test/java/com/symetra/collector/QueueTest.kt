/*
 * Robolectric tests of the offline queue of PendingSample. Samples waiting at start upload when
 * MainActivity comes up, in timestamp order and in one session. An unreachable server leaves the
 * queue intact and shows an upload error. The queue card sends or clears on demand, and
 * QueueProbeActivity logs four passing checks.
 */
package com.symetra.collector

import android.widget.TextView
import com.symetra.collector.Harness.app
import com.symetra.collector.Harness.mainActivity
import com.symetra.collector.Harness.click
import com.symetra.collector.Harness.view
import com.symetra.collector.Harness.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class QueueTest {
    private lateinit var server: StubServer

    @Before fun setUp() { server = Harness.up() }
    @After fun tearDown() = server.stop()

    /**
     * A sample for car 101 with one reading: id 0x0469 and a 12-hex-digit value.
     */
    private fun sample(ts: Long) = PendingSample(ts, 101, "probe", listOf(IdValue(0x0469, "00000000" + "1DE2")))

    @Test
    fun queuedSamplesSyncOnResumeInOneSession() {
        val store = Harness.signedInWithCar()
        // Enqueued out of order as 3, 1, 2; the server must receive them sorted by ts.
        listOf(3L, 1L, 2L).forEach { store.enqueue(sample(it)) }
        val a = mainActivity()
        assertTrue(waitFor { server.readings.size == 3 && Store(app).pendingCount() == 0 })
        assertEquals(listOf(1L, 2L, 3L), server.readings.map { it.ts })
        // All three carry the same sessionId.
        assertEquals(1, server.readings.map { it.sessionId }.toSet().size)
        assertEquals(listOf(0x0469 to "000000001DE2"), server.readings[0].readings)
        Harness.idle(1000)
        assertTrue(a.view<TextView>("queue-body").text.startsWith("รอส่ง 0 รายการ"))
    }

    @Test
    fun serverOutOfReachKeepsTheQueue() {
        val store = Harness.signedInWithCar()
        store.enqueue(sample(1)); store.enqueue(sample(2))
        // Stopped before the screen starts, so its sync fails and sets lastUploadError.
        server.stop()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(waitFor { CollectorService.lastUploadError != null })
        assertEquals(2, Store(app).pendingCount())
        Harness.idle(1000)
        assertTrue(c.get().view<TextView>("upload-error").text.startsWith("อัปโหลดไม่ได้"))
        c.pause() // cancels the sync that waits to retry
    }

    @Test
    fun queueCardSyncsNowAndClears() {
        val store = Harness.signedInWithCar()
        val a = mainActivity()
        // Enqueued after the screen is up; the second of looper time lets the card show the new
        // count.
        store.enqueue(sample(7))
        Harness.idle(1000)
        val body = a.view<TextView>("queue-body")
        assertTrue(body.text.startsWith("รอส่ง 1 รายการ"))
        assertTrue(body.text.contains("พื้นที่ว่าง"))
        a.click("sync")
        assertTrue(waitFor { server.readings.size == 1 && Store(app).pendingCount() == 0 })

        store.enqueue(sample(8))
        // Clear drops the queued sample without sending it, leaving no count and no bytes.
        a.click("clear")
        assertEquals(0, Store(app).pendingCount())
        assertEquals(0L, Store(app).queueBytes())
        assertTrue(body.text.startsWith("รอส่ง 0 รายการ"))
    }

    @Test
    fun queueProbePasses() {
        Robolectric.buildActivity(QueueProbeActivity::class.java).setup()
        val checks = ShadowLog.getLogsForTag("SymeTra/queue").map { it.msg }.filter { "pass=" in it }
        // Exactly four pass= lines; the failure message lists them if any is false.
        assertEquals(4, checks.size)
        assertTrue(checks.joinToString("\n"), checks.all { it.endsWith("pass=true") })
    }
}
