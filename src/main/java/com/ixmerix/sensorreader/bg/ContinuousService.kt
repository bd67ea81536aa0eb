/*
 * The foreground service that PowerTier runs for the PRECISE tier. It samples the accelerometer
 * into a MotionWindow and every WINDOW_MS queues the window's RMS as a "motion" event. While the
 * stored noise option is on and the microphone is granted, each window also queues the ambient
 * noise level in dBFS, read briefly on a worker thread. onDestroy tells PowerTier it has stopped.
 */
package com.ixmerix.sensorreader.bg

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.ixmerix.sensorreader.App
import org.json.JSONObject
import java.util.concurrent.Executors
import kotlin.math.log10
import kotlin.math.sqrt

class ContinuousService : Service(), SensorEventListener {

    /**
     * Used only on the main thread: the listener is registered without a Handler and flush is
     * posted to the main looper, so add, rms and clear never run concurrently.
     */
    private val window = MotionWindow()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One thread, so microphone reads run one after another off the main thread.
     */
    private val audio = Executors.newSingleThreadExecutor()
    private lateinit var sm: SensorManager

    private val flush = object : Runnable {
        override fun run() {
            // Read before clear resets the window.
            val samples = window.count
            // When rms returns null no motion event is queued for this window.
            window.rms()?.let {
                App.hub.emit("motion", JSONObject().put("rms", it).put("samples", samples))
            }
            window.clear()
            // Checked at every window, so the MainActivity switch or a new grant takes effect at
            // the next flush without restarting the service.
            if (isNoiseEnabled(this@ContinuousService) && micGranted()) {
                audio.execute { noiseDb()?.let { App.hub.emit("noise", JSONObject().put("db", it)) } }
            }
            // Reposts itself every WINDOW_MS until onDestroy removes it.
            handler.postDelayed(this, WINDOW_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        // Notification channels exist from API 26; earlier builds use the channel id as an unused
        // tag.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "连续采集", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(com.ixmerix.app.R.drawable.ic_stat_reminder)
            .setContentTitle("正在连续采集运动数据")
            .setOngoing(true)
            .build()
        // The typed startForeground exists from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            // Without an accelerometer nothing is registered; flushes still run, queue no motion
            // event while rms is null, and still sample noise.
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
        // The first window closes WINDOW_MS after creation.
        handler.postDelayed(flush, WINDOW_MS)
    }

    /**
     * Not recreated after the system kills it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_ACCELEROMETER || event.values.size < 3) return
        window.add(event.values[0], event.values[1], event.values[2])
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    override fun onDestroy() {
        // Inputs stop before PowerTier is told, so nothing new is queued after
        // onContinuousStopped.
        sm.unregisterListener(this)
        handler.removeCallbacks(flush)
        // Interrupts a pending read and drops queued ones.
        audio.shutdownNow()
        App.tier.onContinuousStopped()
        super.onDestroy()
    }

    private fun micGranted() =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** Reads about a quarter second from the microphone; null when recording is unavailable. */
    @Suppress("MissingPermission")
    private fun noiseDb(): Double? {
        // getMinBufferSize reports bytes or a negative error; either way at least RATE / 4 = 2000
        // samples, a quarter second at 8000 Hz, are read.
        val size = AudioRecord.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(RATE / 4)
        val record = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size * 2)
        }.getOrNull() ?: return null
        try {
            // An uninitialized recorder, e.g. with the microphone unavailable, returns null;
            // finally still releases it.
            if (record.state != AudioRecord.STATE_INITIALIZED) return null
            val buffer = ShortArray(size)
            record.startRecording()
            val n = record.read(buffer, 0, size)
            // Zero or a negative error code from read gives no level.
            if (n <= 0) return null
            var squares = 0.0
            for (i in 0 until n) squares += buffer[i].toDouble() * buffer[i]
            // Full scale gives 0 dBFS; silence is floored at -120.
            return 20 * log10((sqrt(squares / n) / Short.MAX_VALUE).coerceAtLeast(1e-6))
        } finally {
            // Wrapped because stop throws on a recorder that never started; release always runs.
            runCatching { record.stop() }
            record.release()
        }
    }

    companion object {
        private const val CHANNEL = "continuous"
        private const val NOTIFICATION_ID = 2001
        private const val WINDOW_MS = 10_000L
        private const val RATE = 8000
        private const val PREF = "continuous"
        /**
         * Public so the key is shared; PREF stays private to these two accessors.
         */
        const val KEY_NOISE = "noise_level"

        fun isNoiseEnabled(context: Context) =
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_NOISE, false)

        fun setNoiseEnabled(context: Context, on: Boolean) {
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_NOISE, on).apply()
        }
    }
}
