/*
 * Robolectric tests of the in-app update flow, each run against a fresh StubServer with a
 * signed-in session made before any screen opens. A test drives the main screen through
 * Harness.view and Harness.click with string keys, then polls with waitFor until the status text,
 * in Thai, reaches the expected wording. Release versions are changed by editing the server's
 * in-memory release list before a click. Results are checked through the downloaded file, the
 * number of PackageInstaller sessions and the activity the app starts.
 */
package com.symetra.collector

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.symetra.collector.Harness.app
import com.symetra.collector.Harness.mainActivity
import com.symetra.collector.Harness.click
import com.symetra.collector.Harness.view
import com.symetra.collector.Harness.waitFor
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var server: StubServer

    /**
     * Sign-in uses the app's own Api against the stub, so the activity built afterwards already
     * has a session cookie to send.
     */
    @Before fun setUp() { server = Harness.up(); Api(Store(app)).login(Harness.EMAIL, Harness.PASSWORD) }
    @After fun tearDown() = server.stop()

    /**
     * A download that gets as far as installing opens one installer session, so this count shows
     * whether an install was started.
     */
    private fun sessions() = app.packageManager.packageInstaller.allSessions.size

    @Test
    fun newerReleaseIsFoundDownloadedAndInstalled() {
        val a = mainActivity()
        val body = a.view<TextView>("updBody")
        a.click("updBtn")
        assertTrue(waitFor { body.text == "มีเวอร์ชันใหม่ v1.57 (ติดตั้งอยู่ v1.56)" })
        assertEquals("ดาวน์โหลดและติดตั้ง v1.57", a.view<Button>("updBtn").text)
        // The same button, now relabelled, starts the download of the release the first click
        // found.
        a.click("updBtn")
        assertEquals(View.VISIBLE, a.view<ProgressBar>("updBar").visibility)
        assertTrue(waitFor { body.text.startsWith("ดาวน์โหลด APK v1.57") })
        assertEquals(View.GONE, a.view<ProgressBar>("updBar").visibility)
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "symetra-collector-1.57.apk")
        // The file saved in public Downloads must match, byte for byte, the APK the stub serves.
        assertArrayEquals(File("stubs/server/release.apk").readBytes(), apk.readBytes())
        assertEquals(1, sessions())
        // The system's answer to the commit: the user must confirm, on the screen in EXTRA_INTENT.
        val confirm = Intent("test.CONFIRM_INSTALL")
        // Stands in for the installer's reply to the commit: a status of pending user action, with
        // the confirm screen in EXTRA_INTENT, sent only to this app's package.
        app.sendBroadcast(Intent("com.symetra.collector.INSTALL_RESULT").setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        // The broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        // Drains the queue of started activities and keeps the last one, so an earlier start such
        // as the main activity cannot hide the confirm screen.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()
        assertSame(confirm, started)
        // The confirm screen is started from a receiver rather than an activity, which Android
        // allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun currentReleaseSaysUpToDateAndAFailedCheckSaysSo() {
        // Sets the diag release to the installed v1.56 (code 156), so the check finds nothing
        // newer.
        server.releases.replaceAll { if (it.channel == "diag") it.copy(versionName = "1.56", versionCode = 156) else it }
        val a = mainActivity()
        val body = a.view<TextView>("updBody")
        a.click("updBtn")
        assertTrue(waitFor { body.text == "เป็นเวอร์ชันล่าสุดแล้ว (v1.56)" })
        assertEquals("ตรวจหาอัปเดต", a.view<Button>("updBtn").text)
        // With the server down the second check cannot connect, and the button must stay enabled
        // so the user can retry.
        server.stop()
        a.click("updBtn")
        assertTrue(waitFor { body.text.startsWith("ตรวจหาเวอร์ชันไม่ได้: ") })
        assertTrue(a.view<Button>("updBtn").isEnabled)
    }

    @Test
    fun installProdTurnsDownAnOlderBuildAndInstallsANewerOne() {
        val a = mainActivity()
        a.click("prod-btn")
        // Here the production release is not newer than the installed v1.56, so no installer
        // session may be opened.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "prod ไม่ใหม่กว่า diag (v1.56)" })
        assertEquals(0, sessions())
        // Raising production to v1.60 (code 160) makes it newer, so the same click now starts an
        // install.
        server.releases.replaceAll { if (it.channel == "production") it.copy(versionName = "1.60", versionCode = 160) else it }
        a.click("prod-btn")
        assertTrue(waitFor { a.view<TextView>("acBody").text == "ติดตั้ง prod v1.60…" })
        assertEquals(1, sessions())
    }
}
