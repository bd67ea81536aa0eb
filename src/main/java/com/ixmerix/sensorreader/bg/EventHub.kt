/*
 * Turns device signals into queued JSON records. A broadcast receiver maps screen, unlock, power
 * and time-zone intents to typed events. A step-counter listener emits batched step deltas and
 * tracks a per-stream counter. A main-looper runnable reposts itself every 30 seconds to send
 * battery and step-counter channel samples. start() registers the receiver and then runs both
 * refresh methods, which must be re-run whenever permissions or sharing settings change so that
 * the listener, proximity alert and sampler match them. Step and charge state live in plain fields
 * shared by these callbacks, with no locking.
 */
package com.ixmerix.sensorreader.bg

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.ixmerix.sensorreader.App
import org.json.JSONObject
import java.util.UUID

/**
 * 事件总管：注册亮灭屏/解锁/充电/电量/时区广播、位置接近提醒、
 * 计步传感器（增量事件），并定时采样电量与步数。事件经 UploadQueue 入队。
 */
class EventHub(private val context: Context) {

    private val app = context.applicationContext
    private val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private var stepRegistered = false
    /**
     * -1 means no baseline yet; step deltas are measured from this value.
     */
    private var stepBase = -1L
    /**
     * Id of the current counter stream; it is replaced when the first reading arrives or the
     * counter goes backwards.
     */
    private var stepStream: String? = null
    /**
     * Counter value at the start of the stream; the sampler reports trackedCounter minus this.
     */
    private var stepOrigin: Long? = null
    private var trackedCounter: Long? = null
    /**
     * Wall-clock milliseconds of the latest accepted step reading.
     */
    private var lastStepTime: Long? = null
    /**
     * Epoch second of the last bat sample, so at most one is sent per second.
     */
    private var lastPowerSecond = -1L
    /**
     * Random id held while charging is confirmed; it is cleared on plug or unplug edges and
     * whenever charging is not confirmed.
     */
    private var chargeSession: String? = null
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Receives cumulative counter readings, updates stream tracking only while steps are shared,
     * and always runs the delta batching.
     */
    private val stepListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Empty, infinite, NaN or negative readings are dropped before any state changes.
            if (event.values.isEmpty()
                || event.values[0].isInfinite()
                || event.values[0].isNaN()
                || event.values[0] < 0f
            ) {
                return
            }
            val c = event.values[0].toLong()
            if (App.queue.sharesSteps()) {
                val stream = stepStream
                val tracked = trackedCounter
                // A counter below the last tracked one starts a new stream. For example, tracked
                // 5000 and reading 120 give a new id with origin 120, so the sampler restarts from
                // 0.
                if (stream == null || (tracked != null && c < tracked)) {
                    stepStream = UUID.randomUUID().toString()
                    stepOrigin = c
                }
                trackedCounter = c
                // Treats event.timestamp as elapsed-realtime nanos and converts the reading's age
                // into a wall-clock time; a timestamp later than now counts as age 0.
                val age = (SystemClock.elapsedRealtimeNanos() - event.timestamp)
                    .coerceAtLeast(0L)
                lastStepTime = System.currentTimeMillis() - age / 1_000_000L
            }
            // Sets the baseline on the first reading or after the counter drops below it.
            if (stepBase < 0 || c < stepBase) stepBase = c
            val delta = c - stepBase
            // Example: base 1000 and reading 1019 emit nothing; reading 1023 emits delta 23 and
            // moves the base to 1023.
            if (delta >= STEP_BATCH) {
                stepBase = c
                emit("step_delta", JSONObject().put("delta", delta))
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                Intent.ACTION_SCREEN_ON ->
                    emit("screen", JSONObject().put("state", "on"))
                Intent.ACTION_SCREEN_OFF ->
                    emit("screen", JSONObject().put("state", "off"))
                Intent.ACTION_USER_PRESENT -> emit("unlock", JSONObject())
                Intent.ACTION_POWER_CONNECTED -> powerEdge(true)
                Intent.ACTION_POWER_DISCONNECTED -> powerEdge(false)
                // Battery updates go through capturePower, which ignores them unless power sharing
                // is on.
                Intent.ACTION_BATTERY_CHANGED -> capturePower(i)
                // Missing zone extra is reported as "?".
                Intent.ACTION_TIMEZONE_CHANGED ->
                    emit("timezone",
                        JSONObject().put("tz", i.getStringExtra(Intent.EXTRA_TIMEZONE) ?: "?"))
            }
        }
    }

    private val debugReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onDebug(intent)
    }

    private val phoneSampler = object : Runnable {
        override fun run() {
            if (App.queue.sharesPower()) {
                // A null receiver returns the current sticky battery intent without registering
                // anything.
                app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                    ?.let(::capturePower)
            }
            if (App.queue.sharesSteps()) {
                val c = trackedCounter
                val o = stepOrigin
                val stream = stepStream
                // Sends a counter sample only when the listener is registered and a stream with
                // origin and reading exists.
                if (stepRegistered && c != null && o != null && stream != null) {
                    val value = JSONObject()
                        .put("v", c - o)
                        .put("stream_id", stream)
                    // counter_at is the time of the latest reading, not of this sample.
                    lastStepTime?.let {
                        value.put("counter_at", utcTimestamp(it))
                    }
                    sendChannel("step_counter", value)
                }
            }
            // The chain stops once both kinds of sharing are off; only refreshPhoneSharing
            // restarts it.
            if (App.queue.sharesPower() || App.queue.sharesSteps()) {
                handler.postDelayed(this, PHONE_SAMPLE_INTERVAL_MS)
            }
        }
    }

    fun start() {
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // Not exported, so only system and same-app broadcasts reach it.
        ContextCompat.registerReceiver(app, receiver, f,
            ContextCompat.RECEIVER_NOT_EXPORTED)
        // Exported so that debug broadcasts sent from adb reach it.
        ContextCompat.registerReceiver(app, debugReceiver, IntentFilter(DEBUG_ACTION),
            ContextCompat.RECEIVER_EXPORTED)
        refreshPermissions()
        // This calls refreshPermissions again before adjusting sampling.
        refreshPhoneSharing()
    }

    /** 按当前权限注册或注销计步监听，并同步位置围栏。 */
    fun refreshPermissions() {
        // Below API 29 the step counter needs no runtime permission.
        val activityRecognition = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(app,
                Manifest.permission.ACTIVITY_RECOGNITION) ==
            PackageManager.PERMISSION_GRANTED
        // On revoke the baseline, tracked counter and stream are reset; stepOrigin stays until a
        // new stream overwrites it.
        if (!activityRecognition && stepRegistered) {
            sm.unregisterListener(stepListener)
            stepRegistered = false
            stepBase = -1L
            trackedCounter = null
            stepStream = null
        } else if (activityRecognition && !stepRegistered) {
            // With no step-counter sensor, stepRegistered stays false; otherwise it takes
            // registerListener's result.
            sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
                stepRegistered = sm.registerListener(stepListener, it,
                    SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
        // The fence is re-checked on every call, even when the listener is unchanged.
        setupFence()
    }

    fun refreshPhoneSharing() {
        refreshPermissions()
        // Turning step sharing off drops all stream state, so re-enabling starts a fresh stream.
        if (!App.queue.sharesSteps()) {
            stepStream = null
            trackedCounter = null
            stepOrigin = null
            lastStepTime = null
        } else if (stepRegistered && trackedCounter == null && stepBase >= 0) {
            sm.unregisterListener(stepListener)
            stepRegistered = false
            refreshPermissions()
        }
        if (!App.queue.sharesPower()) chargeSession = null
        // Removing before posting keeps a single sampling chain no matter how often this runs.
        handler.removeCallbacks(phoneSampler)
        if (App.queue.sharesPower() || App.queue.sharesSteps()) {
            handler.post(phoneSampler)
        }
    }

    /**
     * Clears the session so the next confirmed charging sample opens a new id.
     */
    private fun powerEdge(connected: Boolean) {
        chargeSession = null
        emit("charging", JSONObject().put("state", if (connected) "on" else "off"))
    }

    private fun capturePower(i: Intent) {
        if (!App.queue.sharesPower()) return
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val plugged = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        // Rejects missing extras (-1), a non-positive scale or a level outside 0..scale.
        if (scale <= 0 || level !in 0..scale || plugged < 0) return
        val status = i.getIntExtra(
            BatteryManager.EXTRA_STATUS,
            BatteryManager.BATTERY_STATUS_UNKNOWN,
        )
        // 状态未知时不判定是否在充电
        val knownCharging: Boolean? =
            if (status == BatteryManager.BATTERY_STATUS_UNKNOWN) null
            else plugged > 0 && status == BatteryManager.BATTERY_STATUS_CHARGING
        // The same session id is kept across samples while charging stays confirmed.
        if (knownCharging == true) {
            if (chargeSession == null) {
                chargeSession = UUID.randomUUID().toString()
            }
        } else {
            chargeSession = null
        }
        // Percent is truncated: level 91 at scale 200 gives 45.
        val value = JSONObject()
            .put("v", (level * 100.0 / scale).toInt())
            .put("plugged", plugged > 0)
            .put("charging", knownCharging ?: JSONObject.NULL)
            .put("session_id", chargeSession ?: JSONObject.NULL)
        // Session state is updated even when a same-second duplicate from the sampler and the
        // broadcast is not sent.
        val second = System.currentTimeMillis() / 1000L
        if (lastPowerSecond != second) {
            lastPowerSecond = second
            sendChannel("bat", value)
        }
    }

    /**
     * Wraps one channel as {ts, channels:{name: value}} on queue 0, with sample_at equal to ts.
     */
    private fun sendChannel(channel: String, value: JSONObject) {
        val now = utcTimestamp()
        // Mutates the caller's object.
        value.put("sample_at", now)
        App.queue.enqueue(
            0,
            JSONObject().put("ts", now).put("channels", JSONObject().put(channel, value)),
        )
    }

    /** 事件入队；step_delta 进 1 号队列，其余进 0 号队列。 */
    fun emit(type: String, payload: JSONObject) {
        // Only unlock and charging events get a random event_id.
        val event = JSONObject().put("type", type).put("at", utcTimestamp())
        if (type == "unlock" || type == "charging") {
            event.put("event_id", UUID.randomUUID().toString())
        }
        // Payload keys are copied into the event and overwrite type or at if the payload uses
        // those names.
        val keys = payload.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            event.put(k, payload.get(k))
        }
        App.queue.enqueue(if (type == "step_delta") 1 else 0, event)
        Log.i(TAG, "event: $type")
    }

    /** 调试注入：按 type 模拟事件或调用同步入口。 */
    private fun onDebug(i: Intent) {
        // Intents without a type are ignored, and unknown types fall through the when.
        val type = i.getStringExtra("type") ?: return
        // Injected events carry sim=true; step_delta defaults to 20 and the screen or charging
        // state defaults to on.
        when (type) {
            "step_delta" -> emit("step_delta",
                JSONObject().put("delta", i.getLongExtra("value", 20)).put("sim", true))
            "manual" -> App.sync.onManualText(i.getStringExtra("text") ?: "")
            "wl_add" -> App.sync.addWhitelist(i.getStringExtra("value") ?: "")
            "wl_clear" -> App.sync.clearWhitelist()
            "ics_text" -> App.sync.onIcsText(i.getStringExtra("text") ?: "", "ics:debug")
            "ics_url" -> App.sync.fetchIcs(i.getStringExtra("url") ?: "", "ics:debug")
            "notif" -> App.sync.onNotification(
                i.getStringExtra("pkg") ?: "com.tencent.mm",
                i.getStringExtra("title") ?: "",
                i.getStringExtra("text") ?: "",
                i.getStringExtra("big") ?: "",
            )
            "screen" -> emit("screen",
                JSONObject().put("state", i.getStringExtra("value") ?: "on").put("sim", true))
            "charging" -> emit("charging",
                JSONObject().put("state", i.getStringExtra("value") ?: "on").put("sim", true))
        }
    }

    // ---- 位置围栏：接近提醒由 FenceReceiver 转成 geofence_enter / geofence_exit ----
    private var fenceInitialized = false
    /**
     * Last registered (lat, lon, radius), or null when no alert is active.
     */
    private var fenceConfig: Triple<Double, Double, Float>? = null

    /**
     * Registers, replaces or removes a single proximity alert so that it matches the stored
     * settings and location permissions.
     */
    private fun setupFence() {
        val prefs = app.getSharedPreferences("fence", Context.MODE_PRIVATE)
        // Missing coordinates read as NaN, which fails the range checks below.
        val lat = prefs.getFloat("lat", Float.NaN).toDouble()
        val lon = prefs.getFloat("lon", Float.NaN).toDouble()
        val radius = prefs.getFloat("radius", 200f)
        val hasFine = ContextCompat.checkSelfPermission(app,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasBackground = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(app,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Every condition must hold, or the alert is removed.
        val validHome = prefs.getBoolean("enabled", false) && hasFine && hasBackground &&
            lat in -90.0..90.0 && lon in -180.0..180.0 && radius.isFinite() && radius > 0f
        val config = if (validHome) Triple(lat, lon, radius) else null
        // Skips work when the config matches the last successful pass.
        if (fenceInitialized && config == fenceConfig) return

        // Same request code and intent each time, so removal targets the alert registered earlier.
        val pi = PendingIntent.getBroadcast(app, 0,
            Intent(app, FenceReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        try {
            lm.removeProximityAlert(pi)
            if (config == null) {
                pi.cancel()
                fenceConfig = null
            } else {
                // Expiration -1 means the alert never expires.
                lm.addProximityAlert(lat, lon, radius, -1L, pi)
                fenceConfig = config
                Log.i(TAG, "fence registered")
            }
            fenceInitialized = true
        } catch (e: SecurityException) {
            pi.cancel()
            Log.w(TAG, "fence skipped: no location permission")
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "fence skipped: ${e.message}")
        }
    }

    companion object {
        /**
         * Minimum counter increase before a step_delta event is emitted.
         */
        private const val STEP_BATCH = 20L
        private const val PHONE_SAMPLE_INTERVAL_MS = 30_000L
        private const val TAG = "EventHub"
        const val DEBUG_ACTION = "com.ixmerix.sensorreader.DEBUG_EVENT"
    }
}
