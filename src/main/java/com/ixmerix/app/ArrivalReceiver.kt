/*
 * Receives the proximity alerts ArrivalMonitor registers: the group is the last path segment of
 * the intent's data URI and the platform adds KEY_PROXIMITY_ENTERING. Transitions that
 * ArrivalMonitor.accept lets through start ArrivalCaptureService with the group, reason, owner and
 * trigger time; when a foreground service cannot start, the capture goes to CapabilityWorker.
 */
package com.ixmerix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.core.content.ContextCompat

/** 到达/离开围栏广播：去抖后启动前台定位采集。 */
class ArrivalReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ArrivalMonitor.ACTION ||
            !intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) return
        val group = intent.data?.lastPathSegment ?: return
        val entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
        val owner = CapabilityRuntime.owner() ?: return
        if (!ArrivalMonitor(context).accept(group, entering)) return
        val reason = if (entering) "enter" else "exit"
        val at = System.currentTimeMillis()
        val start = Intent(context, ArrivalCaptureService::class.java)
            .putExtra("group", group).putExtra("reason", reason)
            .putExtra("owner", owner).putExtra("at", at)
        try {
            ContextCompat.startForegroundService(context, start)
        } catch (e: RuntimeException) {
            // Background start limits (API 31+) throw here; the worker captures without the service.
            CapabilityWorker.capture(context, group, reason, owner, at)
        }
    }
}
