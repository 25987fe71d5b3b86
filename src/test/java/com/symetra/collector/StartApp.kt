package com.symetra.collector

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import com.symetra.collector.Harness.app
import com.symetra.collector.Harness.mainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * README's start: runs the app under Robolectric with the stub server and the dongle stand-in.
 * -Dstart=main (default), art, queue or boot; -Dwait=seconds to let the work run; main signs in
 * first with -Demail and -Dpassword. Log lines go to stdout, the screen (all its cards) to target/start-<start>.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val server = Harness.up()
        val mode = System.getProperty("start") ?: "main"
        val wait = (System.getProperty("wait")?.toLongOrNull() ?: 3) * 1000
        val email = System.getProperty("email")
        if (email != null) Api(Store(app)).login(email, System.getProperty("password") ?: "")
        when (mode) {
            "art" -> Robolectric.buildActivity(ArtProbeActivity::class.java).setup()
            "queue" -> Robolectric.buildActivity(QueueProbeActivity::class.java).setup()
            "boot" -> {
                Harness.signedInWithCar().autoStart = true
                app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                Harness.idle()
                val svc = shadowOf(app).nextStartedService ?: error("BootReceiver started nothing")
                val c = Robolectric.buildService(CollectorService::class.java, svc).create().startCommand(0, 1)
                Harness.waitFor(wait) { false }
                println("collector: running=${CollectorService.running} status=${CollectorService.status} " +
                    "error=${CollectorService.lastError} live=${CollectorService.live} uploaded=${server.readings.size}")
                c.destroy()
            }
            else -> {
                val a = mainActivity()
                Harness.waitFor(wait) { false }
                // the whole of the scrolled content, all cards
                val v = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                val out = File("target/start-$mode.png")
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen: ${out.absolutePath} (${v.width}x${v.height})")
            }
        }
        server.stop()
    }
}
