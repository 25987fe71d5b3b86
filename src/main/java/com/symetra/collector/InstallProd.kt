/*
 * Checks the production release against the installed app, then downloads the APK and passes it to
 * Updater.install. Progress and failures are written into acBody. A failed check or download stops
 * early.
 */
package com.symetra.collector

import android.widget.TextView

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ติดตั้ง build production ทับเวอร์ชัน diag: ตรวจ version ของ prod กับที่ติดตั้งอยู่
 * ก่อน แล้วค่อยโหลดทับด้วย updater.
 */
suspend fun MainActivity.installProd(acBody: TextView) {
    val base = store.baseUrl
    val rel = withContext(Dispatchers.IO) { runCatching { Updater.checkProduction(store.baseUrl, store.cookie) }.getOrNull() }
    // A failed check gives null and stops here. Only a strictly lower versionCode is rejected, so
    // prod 42 over installed 42 still goes ahead.
    if (rel == null || rel.versionCode < Updater.installedCode(this)) {
        toast("prod ไม่ใหม่กว่า diag (v${Updater.installedName(this)})"); return
    }
    acBody.setTextColor(warn)
    acBody.text = "ดาวน์โหลด prod v${rel.versionName}…"
    // The download runs on the IO dispatcher, and any exception during it becomes null.
    val apk = withContext(Dispatchers.IO) { runCatching { Updater.download(this@installProd, base, rel) }.getOrNull() }
    if (apk == null) { acBody.text = "ดาวน์โหลด prod ล้มเหลว"; return }
    acBody.text = "ติดตั้ง prod v${rel.versionName}…"
    Updater.install(this, apk)
}
