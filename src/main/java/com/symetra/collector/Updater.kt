/*
 * Checks the server for a published release, downloads its APK into the public Downloads folder
 * and hands it to the system PackageInstaller. check or checkProduction return a Release, and
 * isNewer compares its versionCode with the installed one. download then writes the file, and
 * install streams that file into a new installer session. Both HTTP calls go through open and
 * checkCode, so a 401 surfaces as Api.Unauthorized and any other non-2xx status as
 * RuntimeException. The only shared state is listening, which keeps the install-result receiver
 * registered once per application context.
 */
package com.symetra.collector

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** อัปเดตแอป: ตรวจเวอร์ชันบน server, ดาวน์โหลด APK ลง Downloads แล้วส่งให้ PackageInstaller */
object Updater {
    data class Release(val versionName: String, val versionCode: Int, val apk: String)

    private const val INSTALL_ACTION = "com.symetra.collector.INSTALL_RESULT"

    /**
     * Only configures the connection; the request is sent when checkCode reads responseCode, so
     * headers set after open, such as Accept in fetch, still go out.
     */
    private fun open(url: String, cookie: String?): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            cookie?.let { setRequestProperty("Cookie", it) }
        }

    /** 401 → Api.Unauthorized, other non-2xx → RuntimeException. */
    private fun checkCode(c: HttpURLConnection) {
        val code = c.responseCode
        if (code == 401) throw Api.Unauthorized()
        if (code !in 200..299) throw RuntimeException("HTTP $code")
    }

    private fun fetch(url: String, cookie: String?): Release? {
        val c = open(url, cookie)
        try {
            c.setRequestProperty("Accept", "application/json")
            checkCode(c)
            // A blank body becomes an empty object, so a server with nothing published yields null
            // rather than a JSON parse error.
            val o = JSONObject(c.inputStream.bufferedReader().use { it.readText() }.ifBlank { "{}" })
            // {} means no release.
            val apk = o.optString("apk", "")
            // versionCode must be present and apk non-blank; a missing versionName becomes an
            // empty string, and a non-numeric versionCode reads as 0 through optInt.
            if (!o.has("versionCode") || apk.isBlank()) return null
            return Release(o.optString("versionName", ""), o.optInt("versionCode"), apk)
        } finally { c.disconnect() }
    }

    fun check(baseUrl: String, cookie: String?): Release? = fetch("$baseUrl/api/app/release", cookie)
    fun checkProduction(baseUrl: String, cookie: String?): Release? = fetch("$baseUrl/api/app/release?channel=production", cookie)

    @Suppress("DEPRECATION")
    private fun pkgInfo(ctx: Context) = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    fun installedName(ctx: Context): String = pkgInfo(ctx).versionName ?: ""
    fun installedCode(ctx: Context): Int = pkgInfo(ctx).longVersionCode.toInt()
    /**
     * Strictly greater: a release with the same code as the installed app is not offered.
     */
    fun isNewer(ctx: Context, rel: Release): Boolean = rel.versionCode > installedCode(ctx)

    /** โหลด APK ลงโฟลเดอร์ Downloads สาธารณะ; onProgress ได้ 0..100 เมื่อรู้ Content-Length */
    @Suppress("DEPRECATION")
    fun download(ctx: Context, baseUrl: String, rel: Release, onProgress: ((Int) -> Unit)? = null): File {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // The name depends only on versionName, so downloading the same version again overwrites
        // the earlier file.
        val out = File(dir, "symetra-collector-${rel.versionName}.apk")
        // rel.apk is appended to baseUrl as is, and the cookie comes from Store rather than from a
        // parameter as in check.
        val c = open(baseUrl + rel.apk, Store(ctx).cookie)
        try {
            checkCode(c)
            val total = c.contentLengthLong
            var done = 0L
            var last = -1
            c.inputStream.use { inp ->
                out.outputStream().use { o ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        o.write(buf, 0, n)
                        done += n
                        // Reported only when the percentage changes.
                        if (total > 0) {
                            // Example: total 200000 and done 65536 give 6553600 / 200000 = 32;
                            // coerceIn holds the value at 100 if more bytes arrive than were
                            // declared.
                            val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                            if (pct != last) { last = pct; onProgress?.invoke(pct) }
                        }
                    }
                }
            }
            // With no Content-Length, total is -1 and no intermediate progress is sent, so this
            // makes sure a final 100 is always reported.
            if (last != 100) onProgress?.invoke(100)
            return out
        } catch (e: Throwable) {
            // Any failure, including a non-2xx status before anything is written, removes the
            // partial file before rethrowing.
            out.delete(); throw e
        } finally { c.disconnect() }
    }

    private fun sourcesIntent(ctx: Context) =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName))

    fun hasInstaller(ctx: Context): Boolean = ctx.packageManager.resolveActivity(sourcesIntent(ctx), 0) != null
    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()
    fun askInstallPermission(activity: Activity) { activity.startActivity(sourcesIntent(activity)) }

    /** The application context that the install-result receiver is registered on. */
    private var listening: Context? = null

    /** Once per application: starts the system's confirm screen when the installer asks for the user. */
    private fun listen(ctx: Context) {
        val app = ctx.applicationContext
        // Identity check against the application context, so repeated installs don't register a
        // second receiver; the shown code never unregisters it.
        if (listening === app) return
        listening = app
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Only the pending-user-action status is handled; success and failure broadcasts
                // are ignored here.
                if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
                @Suppress("DEPRECATION") val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // Not exported, so only broadcasts sent for this app, such as the PendingIntent built in
        // install, reach it.
        app.registerReceiver(r, IntentFilter(INSTALL_ACTION), Context.RECEIVER_NOT_EXPORTED)
    }

    /** ส่ง APK ให้ PackageInstaller ของระบบ; ระบบตอบทาง INSTALL_ACTION แล้ว listen เปิดหน้ายืนยันให้ผู้ใช้ */
    fun install(ctx: Context, file: File) {
        listen(ctx)
        val pi = ctx.packageManager.packageInstaller
        val id = pi.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        pi.openSession(id).use { s ->
            s.openWrite("base.apk", 0, file.length()).use { o ->
                file.inputStream().use { it.copyTo(o) }
                s.fsync(o)
            }
            // Mutable so the installer can add its status extras; setPackage keeps it explicit.
            val intent = Intent(INSTALL_ACTION).setPackage(ctx.packageName)
            // Each call opens a fresh session, and using its id as the request code gives each
            // session its own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras if an id
            // repeats.
            val p = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            // commit returns at once; the outcome arrives later as an INSTALL_ACTION broadcast
            // handled by the receiver from listen.
            s.commit(p.intentSender)
        }
    }
}
