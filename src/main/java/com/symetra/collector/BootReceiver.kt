/*
 * Reacts only to boot-completed broadcasts, reading settings from a fresh Store, and only hands
 * the work off to CollectorService.
 */
package com.symetra.collector

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * BootReceiver — เปิดบริการเก็บข้อมูลหลังเครื่องบูต
 * เช็ค autoStart + มีรถที่ paired ไว้ก่อน ไม่งั้นไม่เปิด
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val store = Store(context)
        if (!store.autoStart) return
        val addr = store.deviceAddr
        // Both a device address and a nonzero carId are required; if either is missing, the
        // receiver returns without any notice.
        if (addr.isNullOrBlank() || store.carId == 0) return
        val svc = Intent(context, CollectorService::class.java).setAction("start")
        context.startForegroundService(svc)
    }
}
