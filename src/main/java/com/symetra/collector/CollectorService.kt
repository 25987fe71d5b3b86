/*
 * Foreground service that keeps the link to the dongle: connect, handshake, a read cycle every
 * Store.intervalSec, each sample decoded for the screen, queued in Store and uploaded oldest
 * first. A failed connect or a drop is retried after a pause.
 */
package com.symetra.collector

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CollectorService : Service() {
    companion object {
        /** True while the service works. */
        @Volatile var running = false
        @Volatile var lastError: String? = null
        @Volatile var pendingCount = 0
        @Volatile var lastUploadError: String? = null
        /** What the screen shows: the latest decoded sample and the last status text. */
        @Volatile var live: Decode.Live? = null
        @Volatile var status: String = ""
        /** The connected client, for the AC probes. */
        @Volatile var ble: BleClient? = null

        private const val RETRY_MS = 10_000L
        private const val CHANNEL = "collector"
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var store: Store
    private lateinit var api: Api
    private var client: BleClient? = null
    private var sessionId: Long? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        api = Api(store)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "start" && !running) {
            startForeground(1, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            running = true
            lastError = null
            scope.launch { loop() }
        }
        return START_STICKY
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "SymeTra Collector", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("SymeTra Collector")
            .setContentText("กำลังเก็บข้อมูลแบตเตอรี่")
            .setOngoing(true)
            .build()
    }

    private suspend fun CoroutineScope.loop() {
        ReadGroups.currentBatteryForDecode = store.battery
        while (isActive) {
            val addr = store.deviceAddr
            if (addr.isNullOrBlank()) { lastError = "ยังไม่ได้เลือกอุปกรณ์"; stopSelf(); return }
            val c = BleClient(this@CollectorService, store.battery,
                onStatus = { status = it },
                onSample = { onSample(it) },
                onDisconnected = { status = it })
            client = c
            if (c.connect(addr)) {
                lastError = null
                ble = c
                c.startReading()
                while (isActive && c.isConnected) {
                    delay(store.intervalSec * 1000L)
                    if (c.isConnected) c.readCycle()
                }
                lastError = "หลุดการเชื่อมต่อ — จะลองใหม่"
            } else {
                lastError = "เชื่อมต่อ ${store.deviceName ?: addr} ไม่สำเร็จ — จะลองใหม่"
            }
            ble = null
            c.disconnect()
            delay(RETRY_MS)
        }
    }

    private fun onSample(values: Map<Int, String>) {
        live = Decode.fromCycle(values)
        val name = client?.deviceName?.takeIf { it.isNotBlank() } ?: store.deviceName ?: ""
        store.enqueue(PendingSample(System.currentTimeMillis(), store.carId, name,
            values.map { IdValue(it.key, it.value) }, sessionId))
        upload()
    }

    /** Uploads the queue oldest first; what fails stays queued for the next sample. */
    private fun upload() {
        val synced = hashSetOf<Long>()
        try {
            for (s in store.loadQueue().sortedBy { it.ts }) {
                val id = api.postSample(s.copy(sessionId = sessionId ?: s.sessionId))
                if (id > 0L) sessionId = id
                synced += s.ts
            }
            lastUploadError = null
        } catch (e: Exception) {
            Log.w("CollectorService", "upload failed: ${e.message}")
            lastUploadError = "อัปโหลดไม่ได้: ${(e.message ?: e.javaClass.simpleName).take(60)}"
        }
        store.removeSynced(synced)
        pendingCount = store.pendingCount()
    }

    override fun onDestroy() {
        scope.cancel()
        running = false
        ble = null
        client?.disconnect()
        val sid = sessionId
        if (sid != null) Thread { api.endSession(sid) }.start()
        super.onDestroy()
    }
}
