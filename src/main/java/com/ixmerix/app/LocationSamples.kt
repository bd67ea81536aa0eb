/*
 * Gathers a short list of recent, accurate location fixes. collect first keeps the best usable
 * last-known position from the enabled GPS and network providers. If more samples are needed, it
 * registers for updates on a private handler thread, which feed a bounded queue that the calling
 * thread drains until it has count fixes or the deadline passes. Every candidate must pass usable.
 */
package com.ixmerix.app

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.HandlerThread
import android.os.SystemClock
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** 采集定位样本：先取最近已知位置中最精确的一个，再监听更新直到样本数量足够或超时。 */
object LocationSamples {
    /**
     * Blocks the caller for up to seconds and returns an empty list when there is no location
     * service or no enabled provider.
     */
    @Throws(InterruptedException::class)
    fun collect(
        context: Context,
        earliest: Long,
        accuracy: Double,
        count: Int,
        seconds: Long,
    ): List<Location> {
        val manager = context.getSystemService(LocationManager::class.java) ?: return emptyList()
        val providers =
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) return emptyList()
        val thread = HandlerThread("arrival-fix").also { it.start() }
        // Holds at most 16 fixes; when the queue is full, offer drops the new fix instead of
        // blocking the looper thread.
        val updates = LinkedBlockingQueue<Location>(16)
        val listener =
            object : LocationListener {
                override fun onLocationChanged(location: Location) { updates.offer(location) }
                override fun onProviderEnabled(provider: String) = Unit
                override fun onProviderDisabled(provider: String) = Unit
                @Deprecated("兼容旧版 Android")
                override fun onStatusChanged(
                    provider: String?,
                    status: Int,
                    extras: Bundle?,
                ) = Unit
            }
        val fixes = mutableListOf<Location>()
        // Set before the last-known lookup, so the whole call shares one time budget: seconds = 10
        // gives a deadline 10,000 ms from now.
        val deadline = SystemClock.elapsedRealtime() + seconds * 1_000L
        try {
            providers.mapNotNull { p ->
                @Suppress("MissingPermission")
                runCatching { manager.getLastKnownLocation(p) }.getOrNull()
            }.filter { usable(it, earliest, accuracy) }.minByOrNull { it.accuracy }?.let(fixes::add)
            if (fixes.size < count) {
                // 向每个提供者都注册更新，只要有一个成功即可等待
                val requested =
                    providers.map { p ->
                        runCatching { manager.requestLocationUpdates(p, 2_000L, 0f, listener, thread.looper); true }.getOrDefault(false)
                    }.any { it }
                if (requested) {
                    while (fixes.size < count) {
                        val wait = deadline - SystemClock.elapsedRealtime()
                        // A non-positive remaining wait, or a poll that times out, yields null and
                        // ends the loop.
                        val next = if (wait > 0) updates.poll(wait, TimeUnit.MILLISECONDS) else null
                        next ?: break
                        if (usable(next, earliest, accuracy)) {
                            val previous = fixes.lastOrNull()
                            // 间隔不足 5 秒的样本只用于替换同一时刻、精度更高的首个样本
                            if (previous == null || next.time - previous.time >= 5_000L) fixes.add(next)
                            else if (fixes.size == 1 && next.time == previous.time && next.accuracy < previous.accuracy) fixes[0] = next
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, including interruption, so the listener is removed before its
            // looper thread is stopped.
            runCatching { manager.removeUpdates(listener) }
            thread.quitSafely()
        }
        return fixes
    }

    /**
     * A fix counts only if its monotonic age is 0–15 s, its wall-clock time is between earliest
     * and now, its accuracy is finite, non-negative and within accuracy, and its coordinates are
     * in range.
     */
    private fun usable(location: Location, earliest: Long, accuracy: Double) =
        SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos in 0L..TimeUnit.SECONDS.toNanos(15) &&
            location.time in earliest..System.currentTimeMillis() &&
            location.hasAccuracy() && location.accuracy.isFinite() && location.accuracy >= 0f && location.accuracy.toDouble() <= accuracy &&
            location.latitude in -90.0..90.0 && location.longitude in -180.0..180.0
}
