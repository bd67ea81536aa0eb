package com.ixmerix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        for (info in app.packageManager.queryIntentActivities(main, 0)) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.activityInfo.name) as Class<Activity>
            val activity = Robolectric.buildActivity(type, Intent(main).setClassName(app, type.name)).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            println("== ${type.name}: ${activity.title}")
            show(activity.window.decorView, "  ")
        }
    }

    private fun show(view: View, indent: String) {
        when (view) {
            is WebView -> println("${indent}WebView ${shadowOf(view).lastLoadedUrl}")
            is TextView -> if (view.text.isNotEmpty() || view.hint != null) {
                println("$indent${view.javaClass.simpleName}: ${view.text}${view.hint?.let { " ($it)" } ?: ""}")
            }
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
        }
    }
}
