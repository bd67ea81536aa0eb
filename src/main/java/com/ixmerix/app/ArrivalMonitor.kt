/*
 * Keeps a set of location watches in private preferences and turns them into system proximity
 * alerts that broadcast to ArrivalReceiver. Each watch is stored as its raw JSON under
 * "watch.<id>". Watches with the same latitude, longitude and radius share one group, and
 * therefore one alert. Every mutation runs under one shared lock and re-reads the stored watches
 * through configs(). A group's alert is removed only once no stored watch uses it. Switching
 * sessions, opting out or losing readiness clears all watches, confirmations are kept under
 * "ack.<id>", and accept filters incoming transitions.
 */
package com.ixmerix.app

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class ArrivalMonitor(private val context: Context) {
    /**
     * Holds "owner", "enabled.<owner>", "watch.<id>" and "ack.<id>" entries; all changes use
     * commit(), so they are written before the call returns.
     */
    private val prefs = context.getSharedPreferences("arrival_monitor", Context.MODE_PRIVATE)
    private val manager = context.getSystemService(LocationManager::class.java)

    data class Watch(
        val id: String,
        val revision: Int,
        val lat: Double,
        val lon: Double,
        val radius: Double,
        val maxAccuracy: Double,
        val until: Long,
    ) {
        // Derived only from lat, lon and radius, so two watches with identical values get the same
        // name-based UUID and share one alert and one PendingIntent.
        val group: String
            get() = UUID.nameUUIDFromBytes(
                "$lat,$lon,$radius".toByteArray(Charsets.UTF_8)
            ).toString()

        companion object {
            @Throws(JSONException::class)
            fun parse(id: String, params: JSONObject): Watch {
                val watch = Watch(
                    id,
                    params.getInt("revision"),
                    params.getDouble("latitude"),
                    params.getDouble("longitude"),
                    params.getDouble("radius_m"),
                    params.getDouble("max_accuracy_m"),
                    CapabilityRuntime.timeOf(params.getString("valid_until")),
                )
                // Throws IllegalArgumentException for a blank id, out-of-range coordinates, or a
                // radius or accuracy that is not finite and positive; NaN fails the range checks
                // too.
                require(
                    watch.id.isNotBlank() &&
                        watch.lat in -90.0..90.0 &&
                        watch.lon in -180.0..180.0 &&
                        watch.radius.isFinite() &&
                        watch.radius > 0 &&
                        watch.maxAccuracy.isFinite() &&
                        watch.maxAccuracy > 0
                )
                return watch
            }
        }
    }

    val enabled: Boolean get() {
        // With no current owner, opt-in reads as off.
        val owner = CapabilityRuntime.owner() ?: return false
        return prefs.getBoolean("enabled.$owner", false)
    }

    fun optIn(enabled: Boolean) {
        val owner = CapabilityRuntime.owner() ?: return
        prefs.edit().putBoolean("enabled.$owner", enabled).commit()
        // Opting out removes every stored watch and cancels its alerts.
        if (!enabled) clear()
    }

    fun permissionIssue(): String? {
        // Returns a user-facing message for the first missing requirement, or null when fine
        // location, background location (API 29+) and an enabled GPS or network provider are all
        // present.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return "请先授予精确位置权限"
        if (Build.VERSION.SDK_INT >= 29 &&
            context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return "请在系统设置中将位置权限设为始终允许"
        val enabled = manager != null &&
            runCatching {
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }.getOrDefault(false)
        return if (enabled) null else "请开启系统定位"
    }

    fun ready(): Boolean {
        if (!enabled) return false
        val session = CapabilityRuntime.session()
        // Ready needs this owner's opt-in, a session with location enabled, and no permission
        // issue.
        return session != null &&
            session.location &&
            permissionIssue() == null
    }

    fun useSession(key: String?) = synchronized(lock) {
        // When the stored owner differs, the previous owner's watches are cleared before the new
        // key is recorded.
        if (prefs.getString("owner", null) != key) {
            clear()
            prefs.edit().putString("owner", key).commit()
        }
        if (!ready()) clear()
    }

    private fun configs(): Map<String, Watch> = prefs.all.mapNotNull { (key, value) ->
        if (!key.startsWith("watch.") || value !is String) return@mapNotNull null
        runCatching { Watch.parse(key.removePrefix("watch."), JSONObject(value)) }
            .getOrNull()?.let { it.id to it }
    }.toMap()

    fun activeWatches(group: String? = null): List<Watch> = synchronized(lock) {
        // Returns nothing while not ready; otherwise only unexpired watches, optionally limited to
        // one group.
        if (!ready()) return emptyList()
        configs().values.filter { it.until > System.currentTimeMillis() && (group == null || it.group == group) }
    }

    @Throws(JSONException::class)
    fun install(id: String, params: JSONObject, owner: String): Boolean = synchronized(lock) {
        // Throws IllegalStateException when the session has switched, the monitor is not ready, or
        // the watch is already expired.
        check(
            prefs.getString("owner", null) == owner &&
                CapabilityRuntime.owner() == owner
        ) { "App 会话已经切换" }
        check(ready()) { permissionIssue() ?: "锁屏定位已停用" }
        val next = Watch.parse(id, params)
        check(next.until > System.currentTimeMillis()) { "围栏订阅已经到期" }
        val current = configs()
        val old = current[id]
        // A stored watch with a higher revision, or an identical one, wins, and the call returns
        // false without changes.
        if (old != null && old.revision > next.revision) return false
        if (old == next) return false
        val related = current.values.filter {
            it.group == next.group && it.id != id
        }
        // One proximity alert per group; it is re-registered only when its expiry grows.
        val until = maxOf(next.until, related.maxOfOrNull { it.until } ?: 0L)
        // Example: related watches expire at 150. If the next watch expires at 100, until stays
        // 150 and no re-registration happens. If it expires at 200, the alert is registered again
        // with 200.
        if (related.isEmpty()) {
            register(next, until)
        } else if (until > related.maxOfOrNull { it.until }!!) {
            register(next, until)
        }
        // Written only after registration succeeds, so a failing register leaves stored state
        // unchanged. Dropping the ack means the new revision must be confirmed again.
        prefs.edit()
            .putString("watch.$id", params.toString())
            .remove("ack.$id")
            .commit()
        if (old?.group != null && old.group != next.group) removeUnused(old.group)
        true
    }

    /**
     * throughRevision lets a caller delete only up to a given revision, so a newer stored revision
     * survives.
     */
    fun remove(id: String, throughRevision: Int = Int.MAX_VALUE): Unit = synchronized(lock) {
        val old = configs()[id] ?: return
        if (old.revision > throughRevision) return
        prefs.edit().remove("watch.$id").remove("ack.$id").commit()
        removeUnused(old.group)
    }

    fun reconcile(wanted: JSONObject) = synchronized(lock) {
        configs().forEach { (id, watch) ->
            val wantedWatch = wanted.optJSONObject(id)
            // A missing revision reads as 0. A watch whose id is absent from wanted, or whose
            // stored revision is older, is removed. A "succeeded" state confirms the stored
            // revision.
            if (wantedWatch == null || watch.revision < wantedWatch.optInt("revision")) {
                remove(id)
            } else if (wantedWatch.optString("state") == "succeeded") {
                confirm(id, watch.revision)
            }
        }
    }

    fun confirm(id: String, revision: Int): Unit = synchronized(lock) {
        val watch = configs()[id] ?: return
        // Acks for any revision other than the stored one are ignored.
        if (watch.revision == revision) {
            prefs.edit().putInt("ack.$id", revision).commit()
        }
    }

    /**
     * A missing ack reads as -1.
     */
    fun confirmed(id: String, revision: Int) = prefs.getInt("ack.$id", -1) == revision

    /**
     * Counts only active watches, so the count is 0 while not ready.
     */
    fun confirmedCount() = activeWatches().count { confirmed(it.id, it.revision) }

    fun restore() = synchronized(lock) {
        val now = System.currentTimeMillis()
        configs().forEach { (id, watch) ->
            if (!ready() || watch.until <= now) remove(id)
        }
        configs().values.groupBy { it.group }.forEach { (_, grouped) ->
            val watch = grouped.maxBy { it.until }
            runCatching { register(watch, watch.until) }
        }
    }

    private fun clear() = synchronized(lock) {
        configs().values.forEach { remove(it.id) }
    }

    private fun removeUnused(group: String) {
        // Shared alerts stay registered while any stored watch still belongs to the group.
        if (configs().values.any { it.group == group }) return
        // Rebuilding the same intent matches the registered PendingIntent, so both the alert and
        // the intent are cancelled.
        val intent = pending(group)
        runCatching { manager?.removeProximityAlert(intent) }
        intent.cancel()
    }

    private fun register(watch: Watch, until: Long) {
        // Throws IllegalStateException when the device has no LocationManager.
        val alerts = manager ?: error("设备无定位服务")
        alerts.addProximityAlert(
            watch.lat,
            watch.lon,
            watch.radius.toFloat(),
            (until - System.currentTimeMillis()).coerceAtLeast(1L),
            pending(watch.group),
        )
    }

    // Mutable so the location service can attach the transition extras.
    private fun pending(group: String) = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, ArrivalReceiver::class.java)
            .setAction(ACTION)
            .setData(
                Uri.Builder()
                    .scheme("ixmerix")
                    .authority("arrival")
                    .appendPath(group)
                    .build()
            ),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
    )

    // Drops repeated transitions of the same group and direction within 15 seconds.
    fun accept(group: String, entering: Boolean): Boolean = synchronized(lock) {
        // Transitions for groups with no active watch, or arriving while not ready, are rejected.
        if (activeWatches(group).isEmpty()) return false
        val now = System.currentTimeMillis()
        val key = "$group/$entering"
        // Example: after a wake at 0 ms, the same key is rejected at 10 000 ms and accepted at 15
        // 000 ms; entering and leaving are tracked separately.
        if (now - (lastWake[key] ?: 0L) < 15_000) return false
        // Pruning expired entries keeps the map limited to recent keys.
        lastWake.entries.removeAll { now - it.value >= 15_000 }
        lastWake[key] = now
        return true
    }

    companion object {
        const val ACTION = "com.ixmerix.app.ARRIVAL_TRANSITION"
        /**
         * Shared by all instances. Because synchronized is reentrant, nested calls such as
         * reconcile calling remove do not deadlock.
         */
        private val lock = Any()
        /**
         * Kept in memory only, so the debounce starts fresh in a new process.
         */
        private val lastWake = mutableMapOf<String, Long>()

        @Throws(JSONException::class)
        fun position(location: Location) = JSONObject()
            .put("lat", location.latitude)
            .put("lon", location.longitude)
            .put("accuracy_m", location.accuracy)
    }
}
