/*
 * Fetches the latest release from the update server off the main thread, using the stored base URL
 * and cookie. It then re-enables the update button and reports whether that release is newer than
 * the installed version. A newer release is left in pending for the caller, and null means there
 * is nothing to install.
 */
package com.symetra.collector

import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ตรวจหาเวอร์ชันล่าสุด แล้วแสดงว่ามีเวอร์ชันใหม่กว่าที่ติดตั้งไหม */
suspend fun checkForUpdate(
    activity: MainActivity,
    updBtn: Button,
    pending: Ref.ObjectRef<Updater.Release?>,
    updBody: TextView,
    setBtn: (Button, String) -> Unit
) {
        // runCatching turns any thrown error into a failed Result, so the UI steps below still
        // run.
        val r = withContext(Dispatchers.IO) {
            runCatching { Updater.check(activity.store.baseUrl, activity.store.cookie) }
        }
        // The button is re-enabled on both success and failure.
        updBtn.isEnabled = true
        r.onSuccess { rel ->
            val newer = rel != null && Updater.isNewer(activity, rel)
            if (newer) {
                pending.element = rel
                // rel!! cannot throw here, because newer is true only when rel is non-null.
                updBody.text = "มีเวอร์ชันใหม่ v${rel!!.versionName} (ติดตั้งอยู่ v${Updater.installedName(activity)})"
                setBtn(updBtn, "ดาวน์โหลดและติดตั้ง v${rel.versionName}")
            } else {
                pending.element = null
                updBody.text = "เป็นเวอร์ชันล่าสุดแล้ว (v${Updater.installedName(activity)})"
                setBtn(updBtn, "ตรวจหาอัปเดต")
            }
        }.onFailure {
            updBody.setTextColor(activity.warn)
            updBody.text = "ตรวจหาเวอร์ชันไม่ได้: ${activity.describe(it)}"
        }
    }
