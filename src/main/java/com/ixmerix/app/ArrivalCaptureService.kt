/*
 * Runs one arrival capture per start intent, using the group, reason, owner and trigger-time
 * extras. Requests whose owner differs from CapabilityRuntime.owner() are dropped. Otherwise it
 * tries to go foreground with a location-type notification, then runs the capture on a background
 * thread. If the foreground start throws, the capture is handed to CapabilityWorker instead.
 */
package com.ixmerix.app

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import java.util.concurrent.Executors

class ArrivalCaptureService : Service() {
    /**
     * A single thread makes captures from repeated starts run one at a time, in the order they
     * arrived.
     */
    private val executor = Executors.newSingleThreadExecutor()
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val group = intent?.getStringExtra("group"); val reason = intent?.getStringExtra("reason")
        val triggerOwner = intent?.getStringExtra("owner"); val triggerAt = intent?.getLongExtra("at", 0L) ?: 0L
        // A missing extra or a stale owner ends this start without any capture. Its stop waits on the
        // executor behind earlier captures, so this newest startId does not cut them off.
        if (group == null || reason == null || triggerOwner == null || triggerOwner != CapabilityRuntime.owner()) { executor.execute { stopSelfResult(startId) }; return START_NOT_STICKY }
        val foreground = try {
            Notifier.ensureChannels(this)
            val notification = (if (Build.VERSION.SDK_INT >= 26) Notification.Builder(this, Notifier.CHANNEL_INFO) else Notification.Builder(this)).setSmallIcon(R.drawable.ic_stat_reminder).setOnlyAlertOnce(true).setContentTitle("正在确认到达位置").setOngoing(true).build()
            // On API 29 and up the location service type is declared, which fits the inline
            // location allowed below.
            if (Build.VERSION.SDK_INT >= 29) startForeground(FOREGROUND_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION) else startForeground(FOREGROUND_ID, notification)
            true
        } catch (_: RuntimeException) { false }
        // Foreground start refused: hand the capture to the background worker instead.
        if (!foreground) {
            CapabilityWorker.capture(this, group, reason, triggerOwner, triggerAt)
            executor.execute { stopSelfResult(startId) }
            return START_NOT_STICKY
        }
        executor.execute {
            // The finally block stops by this startId even if the capture throws, so a newer
            // pending start keeps the service alive.
            try { CapabilityRuntime.capture(applicationContext, triggerOwner, group, reason, triggerAt, sendImmediately = true) } finally { stopSelfResult(startId) }
        }
        return START_NOT_STICKY
    }

    /**
     * shutdownNow interrupts a capture already running and drops any that are queued.
     */
    override fun onDestroy() { executor.shutdownNow(); super.onDestroy() }
    companion object { private const val FOREGROUND_ID = 73102 }
}
