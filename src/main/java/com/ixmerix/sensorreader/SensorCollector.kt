/*
 * Registers one listener for each sensor type in a fixed table and turns each reading into a
 * SensorCard passed to onCard. start walks the table, emitting a "not supported" card for absent
 * sensors and registering the rest; one-shot significant motion is requested as a trigger instead,
 * and again after each trigger. onSensorChanged maps the event type back to a card id, formats
 * the values and emits a time-stamped card. Two counters persist across events, and stop
 * unregisters every sensor and cancels the trigger at once.
 */
package com.ixmerix.sensorreader

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

class SensorCollector(
    context: Context,
    private val onCard: (SensorCard) -> Unit
) : SensorEventListener {

    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Used only to stamp cards with the local wall-clock time of emission.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // 想要尝试读取的传感器：键为卡片ID，值为 (Sensor.TYPE_* 常量, 标题, 单位)
    private val wanted = linkedMapOf(
        "acc"    to Triple(Sensor.TYPE_ACCELEROMETER,             "加速度", "m/s²"),
        "gyro"   to Triple(Sensor.TYPE_GYROSCOPE,                 "陀螺仪", "rad/s"),
        "mag"    to Triple(Sensor.TYPE_MAGNETIC_FIELD,            "磁力计", "μT"),
        "press"  to Triple(Sensor.TYPE_PRESSURE,                  "气压", "hPa"),
        "lux"    to Triple(Sensor.TYPE_LIGHT,                     "光照", "lx"),
        "prox"   to Triple(Sensor.TYPE_PROXIMITY,                 "距离", "cm"),
        "rh"     to Triple(Sensor.TYPE_RELATIVE_HUMIDITY,         "相对湿度", "%"),
        "temp"   to Triple(Sensor.TYPE_AMBIENT_TEMPERATURE,       "环境温度", "℃"),
        "steps"  to Triple(Sensor.TYPE_STEP_COUNTER,              "步数(累计)", "步"),
        "stepd"  to Triple(Sensor.TYPE_STEP_DETECTOR,             "步数(检测事件)", "次"),
        "motion" to Triple(Sensor.TYPE_SIGNIFICANT_MOTION,        "显著运动(事件)", "次")
    )

    // 传感器类型 -> ID 的反向映射，用来在回调里识别事件来源
    private val idByType = wanted.entries.associate { it.value.first to it.key }

    /**
     * Both counters start at zero per instance, and stop does not reset them, so a restart on the
     * same collector keeps counting.
     */
    private var motionCount = 0   // 显著运动事件的累计次数
    private var stepdCount = 0    // 步数检测事件的累计次数

    /** Significant motion is a one-shot sensor: each trigger is counted and shown, then requested again. */
    private val motionTrigger = object : TriggerEventListener() {
        override fun onTrigger(e: TriggerEvent) {
            val (_, title, unit) = wanted.getValue("motion")
            motionCount += 1
            onCard(SensorCard("motion", title, motionCount.toString(), unit, "检测到明显运动时 +1", now()))
            sm.requestTriggerSensor(this, e.sensor)
        }
    }

    /** 启动：逐个注册传感器。设备上不存在的传感器返回 null，
     *  在卡片上标记"不支持"。*/
    fun start() {
        // linkedMapOf keeps insertion order, so unsupported cards are emitted in table order.
        for ((id, spec) in wanted) {
            val sensor = sm.getDefaultSensor(spec.first)
            if (sensor == null) {
                onCard(
                    SensorCard(
                        id = id,
                        title = spec.second,
                        value = "不支持",
                        unit = "",
                        note = "本设备没有该传感器",
                        updatedAt = now()
                    )
                )
            } else if (spec.first == Sensor.TYPE_SIGNIFICANT_MOTION) {
                sm.requestTriggerSensor(motionTrigger, sensor)
            } else {
                // This single listener receives events from every other registered sensor and tells
                // them apart by type in onSensorChanged.
                sm.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            }
        }
    }

    /** 停止：注销所有监听。*/
    fun stop() {
        sm.unregisterListener(this)
        sm.cancelTriggerSensor(motionTrigger, null)
    }

    private fun now() = timeFmt.format(Date())

    override fun onSensorChanged(e: SensorEvent) {
        // Events whose type is not in the table are ignored.
        val id = idByType[e.sensor.type] ?: return
        // The non-null assertion holds because every id in idByType was taken from wanted's keys.
        val (_, title, unit) = wanted[id]!!

        val (value, extra) = when (e.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val x = e.values[0]; val y = e.values[1]; val z = e.values[2]
                // Magnitude of the three axes, e.g. x=0, y=0, z=9.81 gives 9.81.
                val g = sqrt(x * x + y * y + z * z)
                String.format(Locale.US, "%.2f / %.2f / %.2f", x, y, z) to
                        String.format("三轴 x/y/z；模长 %.2f", g)
            }
            Sensor.TYPE_GYROSCOPE ->
                String.format(Locale.US, "%.2f / %.2f / %.2f",
                    e.values[0], e.values[1], e.values[2]) to "三轴 x/y/z"

            Sensor.TYPE_MAGNETIC_FIELD ->
                String.format(Locale.US, "%.2f / %.2f / %.2f",
                    e.values[0], e.values[1], e.values[2]) to "三轴 x/y/z"

            Sensor.TYPE_PRESSURE -> {
                val hpa = e.values[0]
                // 用国际标准大气公式粗算海拔，仅作示意
                val alt = 44330.0 * (1.0 - (hpa / 1013.25).pow(0.1903))
                // With 1013.25 hPa as sea level, 1013.25 gives 0 m and 900 hPa gives about 989 m.
                String.format("%.2f", hpa) to String.format("换算海拔约 %.0f m", alt)
            }
            Sensor.TYPE_LIGHT -> String.format("%.0f", e.values[0]) to ""

            Sensor.TYPE_PROXIMITY -> {
                val cm = e.values[0]
                // A reading equal to maximumRange counts as unobstructed; anything below it, such
                // as 0 cm on a 5 cm sensor, counts as covered.
                val near = cm < (e.sensor.maximumRange)
                String.format("%.1f", cm) to (if (near) "有遮挡" else "无遮挡")
            }
            Sensor.TYPE_RELATIVE_HUMIDITY ->
                String.format("%.1f", e.values[0]) to ""

            Sensor.TYPE_AMBIENT_TEMPERATURE ->
                String.format("%.1f", e.values[0]) to ""

            // toInt truncates the float total.
            Sensor.TYPE_STEP_COUNTER ->
                e.values[0].toInt().toString() to "开机以来的累计步数"

            Sensor.TYPE_STEP_DETECTOR -> {
                // Shows this instance's own event count, not a value from the sensor.
                stepdCount += 1
                stepdCount.toString() to "每走一步 +1，从本 App 启动算起"
            }
            else -> return
        }

        // note carries the extra text, such as the magnitude or altitude, and updatedAt the
        // HH:mm:ss time of this callback.
        onCard(SensorCard(id, title, value, unit, extra, now()))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // 不需要处理
    }
}
