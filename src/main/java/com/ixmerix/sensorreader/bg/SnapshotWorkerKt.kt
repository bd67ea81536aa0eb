/*
 * Helpers for SnapshotWorker: a UTC timestamp string and the battery channel object.
 */
package com.ixmerix.sensorreader.bg

import android.os.BatteryManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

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
