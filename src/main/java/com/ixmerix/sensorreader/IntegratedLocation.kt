/*
 * Takes the live PhoneLocation samples the web shell streams while its page has location on, and
 * queues them as "loc" channel samples in App.queue, the way SnapshotWorker queues its cached fix.
 * Live fixes are precise, so they are queued only while the host session shares location, and at
 * most one every 30 seconds of sample time.
 */
package com.ixmerix.sensorreader

import com.ixmerix.sensorreader.bg.utcTimestamp
import org.json.JSONObject

/** 实时定位样本入口：按会话的位置共享开关，节流后入上传队列。 */
object IntegratedLocation {
    private const val MIN_INTERVAL_MS = 30_000L
    private var lastQueuedAt = 0L

    @JvmStatic
    fun offer(sample: PhoneLocation.Sample) {
        if (App.queue.hostSession()?.location != true) return
        synchronized(this) {
            // A sample older than the last queued one (clock change) also passes, restarting the
            // interval.
            if (sample.sampledAtMillis - lastQueuedAt in 0 until MIN_INTERVAL_MS) return
            lastQueuedAt = sample.sampledAtMillis
        }
        val value = JSONObject()
            .put("lat", sample.latitude)
            .put("lon", sample.longitude)
            .put("origin", sample.origin.name.lowercase())
        sample.accuracyMeters?.let { value.put("accuracy_m", it.toDouble()) }
        val now = utcTimestamp()
        App.queue.enqueue(
            0,
            JSONObject().put("ts", now).put("channels", JSONObject().put("loc",
                JSONObject().put("v", value).put("q", 1.0).put("sample_at", utcTimestamp(sample.sampledAtMillis)))),
        )
    }
}
