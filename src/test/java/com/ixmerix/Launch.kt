package com.ixmerix

import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The README's start command (not a test; surefire runs it only when named with -Dtest=Launch):
 * Robolectric creates the real App, then each launcher activity of the manifest opens and what
 * its screen shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The device stand-in: Robolectric's SensorManager with an accelerometer and a light sensor.
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val readings = mapOf(Sensor.TYPE_ACCELEROMETER to floatArrayOf(0f, 0f, 9.8f), Sensor.TYPE_LIGHT to floatArrayOf(320f))
            .mapKeys { ShadowSensor.newInstance(it.key).also(sensors::addSensor) }
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        for (info in app.packageManager.queryIntentActivities(main, 0)) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.activityInfo.name) as Class<Activity>
            val activity = Robolectric.buildActivity(type, Intent(main).setClassName(app, type.name)).setup().get()
            for ((sensor, values) in readings) {
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor)
            }
            shadowOf(Looper.getMainLooper()).idle()
            println("== ${type.name}: ${activity.title}")
            show(activity.window.decorView, "  ")
        }
    }

    private fun show(view: View, indent: String) {
        when (view) {
            is WebView -> println("${indent}WebView ${shadowOf(view).lastLoadedUrl}")
            // Every row of a list, the ones scrolled off screen too.
            is RecyclerView -> view.adapter?.let { list ->
                for (i in 0 until list.itemCount) show(list.createViewHolder(view, list.getItemViewType(i)).also { list.bindViewHolder(it, i) }.itemView, "$indent  ")
            }
            is TextView -> if (view.text.isNotEmpty() || view.hint != null) {
                println("$indent${view.javaClass.simpleName}: ${view.text}${view.hint?.let { " ($it)" } ?: ""}")
            }
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
        }
    }
}
