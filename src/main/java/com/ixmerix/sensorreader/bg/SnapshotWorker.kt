/*
 * A periodic WorkManager job that builds one snapshot record unless the tier is POWER_SAVE. The
 * record covers location, light, pressure, humidity, battery, network type and screen state, and
 * is enqueued with a heartbeat into App.queue. Each channel is an object with a quality "q" and,
 * when read, a value "v"; a missing reading keeps only q 0. The tier is checked both before and
 * after the sensor wait. schedule() registers the job once under a unique name.
 */
package com.ixmerix.sensorreader.bg

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.PowerManager
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ixmerix.sensorreader.App
import com.ixmerix.sensorreader.PhoneLocation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

/** 15-minute background snapshot, skipped in power save. */
class SnapshotWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Returns success rather than retry, so a skipped run is not rescheduled early.
        if (App.tier.current() == Tier.POWER_SAVE) return Result.success()
        val ctx = applicationContext
        // Taken before the sensor wait, so ts and the heartbeat's at mark the start of the
        // snapshot.
        val now = utcTimestamp()
        val ch = JSONObject()
        readLocation(ctx, ch)
        // The blocking latch wait runs on the IO dispatcher; cancelling the worker interrupts the
        // await, and the finally block still unregisters the listener.
        runInterruptible(Dispatchers.IO) { readInstantSensors(ctx, ch) }
        // Re-read after the sensor window: power save may have come on meanwhile.
        val tier = App.tier.current()
        if (tier == Tier.POWER_SAVE) return Result.success()
        val bm = ctx.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        ch.put("bat", batteryChannel(bm))
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.activeNetwork?.let(cm::getNetworkCapabilities)
        // Wi-Fi is tested before cellular, so a network reporting both transports is recorded as
        // wifi.
        val netKind = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        ch.put("net", JSONObject().put("v", netKind).put("q", 1.0f))
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        ch.put("screen", JSONObject().put(
            "v", if (pm.isInteractive) "on" else "off").put("q", 1.0f))
        // No heart-rate reading here; the channel is reported as absent.
        ch.put("hr", JSONObject().put("q", 0.0f))
        val record = JSONObject()
            .put("ts", now)
            .put("channels", ch)
        val heartbeat = JSONObject()
            .put("type", "heartbeat")
            .put("at", now)
            .put("tier", tier.label)
        // On a false result WorkManager reruns the job later, and the whole snapshot, timestamp
        // included, is rebuilt then.
        return if (App.queue.enqueue(1, record, heartbeat)) {
            Result.success()
        } else {
            Result.retry()
        }
    }

    /** Cached coarse location, rounded to two decimals. */
    private fun readLocation(ctx: Context, ch: JSONObject) {
        // Uses only a cached fix no older than LOCATION_MAX_AGE_MS; without one the channel has q
        // 0.
        val cached = PhoneLocation(ctx)
            .backgroundCache(LOCATION_MAX_AGE_MS)
            .sample
        ch.put("loc", if (cached == null) {
            JSONObject().put("q", 0f)
        } else {
            JSONObject()
                .put("v", JSONObject()
                    .put("lat", Math.round(cached.latitude * 100) / 100.0)
                    .put("lon", Math.round(cached.longitude * 100) / 100.0))
                .put("q", 0.7f)
        })
    }

    /** One reading each from the light, pressure and humidity sensors,
     * waiting up to 1.5 s. */
    private fun readInstantSensors(ctx: Context, ch: JSONObject) {
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val spec = linkedMapOf(
            "light" to Sensor.TYPE_LIGHT,
            "press" to Sensor.TYPE_PRESSURE,
            "rh" to Sensor.TYPE_RELATIVE_HUMIDITY,
        )
        val values = ConcurrentHashMap<Int, Float>()
        // Sensors the device lacks are dropped, so the latch counts only those present; with none
        // present the await returns at once.
        val sensors = spec.values.mapNotNull { sm.getDefaultSensor(it) }
        val latch = CountDownLatch(sensors.size)
        val listener = object : SensorEventListener {
            // Keeps the first finite value of each sensor.
            override fun onSensorChanged(e: SensorEvent) {
                val v = e.values.firstOrNull() ?: return
                if (v.isInfinite() || v.isNaN()) return
                // putIfAbsent returns null only for a type's first value, so each sensor counts
                // the latch down once despite repeated events.
                if (values.putIfAbsent(e.sensor.type, v) == null) latch.countDown()
            }

            override fun onAccuracyChanged(s: Sensor, accuracy: Int) {}
        }
        try {
            // A sensor that fails to register does not hold up the latch.
            for (s in sensors) {
                if (!sm.registerListener(
                        listener, s, SensorManager.SENSOR_DELAY_NORMAL)
                ) latch.countDown()
            }
            // Returns when every sensor has reported or after 1.5 s; a timeout is not treated as
            // an error, and sensors that have not reported get q 0.
            latch.await(1500L, TimeUnit.MILLISECONDS)
        } finally {
            sm.unregisterListener(listener)
        }
        for ((name, type) in spec) {
            val v = values[type]
            ch.put(name, if (v == null) {
                JSONObject().put("q", 0.0)
            } else {
                // Example: a pressure of 1013.256 becomes 101325.6, rounds to 101326 and is stored
                // as 1013.26.
                JSONObject().put(
                    "v", Math.round(v * 100) / 100.0).put("q", 0.9)
            })
        }
    }

    companion object {
        private const val WORK_NAME = "l1_snapshot"

        /** Half an hour. */
        private const val LOCATION_MAX_AGE_MS = 30L * 60_000

        fun schedule(context: Context) {
            // Runs every 15 minutes, with the first run after one minute; KEEP leaves an existing
            // job under WORK_NAME untouched, so repeated calls do not reset its schedule.
            val request = PeriodicWorkRequest.Builder(SnapshotWorker::class.java, 15, TimeUnit.MINUTES)
                .setInitialDelay(1, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}

// Helpers for SnapshotWorker: a UTC timestamp string and the battery channel object.

/** UTC ISO-8601 timestamp with milliseconds. */
internal fun utcTimestamp(millis: Long = System.currentTimeMillis()): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(millis))

/** An unreadable level is reported as a missing value. */
internal fun batteryChannel(bm: BatteryManager): JSONObject {
    val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    // Any value outside 0..100 yields an object with q 0 and no v.
    return if (level in 0..100) {
        JSONObject().put("v", level).put("q", 1.0)
    } else {
        JSONObject().put("q", 0.0)
    }
}
