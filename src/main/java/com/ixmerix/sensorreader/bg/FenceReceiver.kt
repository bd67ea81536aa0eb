/*
 * Receives proximity-alert broadcasts and forwards entry or exit as a home geofence event through
 * App.hub.emit, but only while the fence preference is enabled.
 */
package com.ixmerix.sensorreader.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.util.Log
import com.ixmerix.sensorreader.App
import org.json.JSONObject

/** 接近提醒广播：转成 geofence_enter / geofence_exit 事件入队。 */
class FenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("fence", Context.MODE_PRIVATE)
        // Drops broadcasts that lack the entering extra or arrive while the fence is disabled.
        if (!prefs.getBoolean("enabled", false) ||
            !intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) return
        val enter = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
        Log.i("FenceReceiver", "enter=$enter")
        try {
            App.hub.emit(if (enter) "geofence_enter" else "geofence_exit",
                JSONObject().put("fence", "home"))
        } catch (e: UninitializedPropertyAccessException) {
            Log.w("FenceReceiver", "hub not ready")
        }
    }
}
