/*
 * Downloads the release's APK on the IO dispatcher, feeding the download's percentage callback to
 * the progress bar. Afterwards it hides the bar and re-enables the button. If an installer exists
 * but this app lacks permission to install packages, it opens the permission screen. Otherwise it
 * starts the install and ignores any failure.
 */
package com.symetra.collector

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ดาวน์โหลด APK (โชว์ความคืบหน้า) แล้วติดตั้ง */
suspend fun downloadUpdate(
    activity: MainActivity,
    updBar: ProgressBar,
    updBtn: Button,
    release: Updater.Release,
    updBody: TextView
) {
        val r = withContext(Dispatchers.IO) {
            runCatching {
                // The progress callback may run off the main thread, so each percentage is posted
                // back with runOnUiThread.
                Updater.download(activity, activity.store.baseUrl, release) { pct ->
                    activity.runOnUiThread { updBar.progress = pct }
                }
            }
        }
        // The bar is hidden and the button restored whether the download succeeded or failed.
        updBar.visibility = View.GONE
        updBtn.isEnabled = true
        r.onSuccess { file ->
            if (Updater.hasInstaller(activity) && !Updater.canInstall(activity)) {
                updBody.text = "ดาวน์โหลดลงโฟลเดอร์ Downloads แล้ว — อนุญาต «ติดตั้งแอปที่ไม่รู้จัก» เพื่อเริ่มติดตั้ง"
                activity.toast("เปิดหน้าอนุญาตติดตั้งแอป")
                Updater.askInstallPermission(activity)
            } else {
                updBody.text = "ดาวน์โหลด APK v${release.versionName} ไว้ในโฟลเดอร์ Downloads แล้ว (เปิดติดตั้งจาก File Manager หรือกดติดตั้งได้ทันที)"
                try { Updater.install(activity, file) } catch (_: Throwable) { /* ติดตั้งไม่ได้ก็ยังมีไฟล์ใน Downloads */ }
            }
        }.onFailure {
            updBody.setTextColor(activity.warn)
            updBody.text = "ดาวน์โหลดไม่สำเร็จ: ${activity.describe(it)}"
        }
    }
