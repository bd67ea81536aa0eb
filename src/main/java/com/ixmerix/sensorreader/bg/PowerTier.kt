/*
 * Tracks battery level, charging, system power save, UI visibility and two stored preferences,
 * feeds them to a SamplingPolicy and publishes the resulting tier through current(). start()
 * registers a receiver for battery and power broadcasts, and each broadcast or setter then calls
 * update() on the main thread. update() starts ContinuousService for the precise tier only while
 * the UI is visible, and stops it once the tier leaves PRECISE. A delayed runnable re-runs
 * update() when the policy asks for a recheck, and the saving flag is persisted across restarts.
 */
package com.ixmerix.sensorreader.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat

class PowerTier(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    /**
     * Seeded with the persisted saving flag, so after a restart during power save the tier stays
     * POWER_SAVE until recovery has lasted its full period again.
     */
    private val policy = SamplingPolicy(prefs.getBoolean(KEY_SAVING, false))
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by update() with the policy's retry delay, so recovery can complete without waiting
     * for another broadcast.
     */
    private val recover = Runnable { update() }

    /**
     * Null means the level is unknown; the policy then never enters saving on level alone.
     */
    private var level: Int? = null
    private var charging = false
    private var uiVisible = false
    /**
     * True from a successful startForegroundService until stopService or onContinuousStopped; it
     * stops update() from starting the service repeatedly.
     */
    private var startRequested = false

    /**
     * Written on the main thread but read through current() from other threads, such as the
     * snapshot worker.
     */
    @Volatile
    private var effective = Tier.BALANCED

    fun start() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        // registerReceiver returns the current sticky battery intent when one exists, so level and
        // charging are known before the first broadcast arrives.
        ContextCompat.registerReceiver(
            context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
        )?.let(::readBattery)
        // update() checks for the main looper, so start() must be called on the main thread.
        update()
    }

    fun current(): Tier = effective

    fun setUiVisible(visible: Boolean) {
        uiVisible = visible
        // Hiding the UI changes nothing immediately; only becoming visible re-runs update(), so a
        // precise start deferred while hidden can happen now.
        if (visible) update()
    }

    fun setPreciseManual(on: Boolean) {
        prefs.edit().putBoolean(KEY_PRECISE, on).apply()
        update()
    }

    fun isPreciseManual() = prefs.getBoolean(KEY_PRECISE, false)

    fun setAutoPreciseOnCharge(on: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_CHARGE, on).apply()
        update()
    }

    fun isAutoPreciseOnCharge() = prefs.getBoolean(KEY_AUTO_CHARGE, false)

    /** Called when continuous collection has stopped. */
    internal fun onContinuousStopped() {
        startRequested = false
        // Falls back without calling update(); because startRequested is cleared, a later update()
        // while the UI is visible starts the service again.
        if (effective == Tier.PRECISE) effective = Tier.BALANCED
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_BATTERY_CHANGED -> readBattery(intent)
                Intent.ACTION_POWER_CONNECTED -> charging = true
                Intent.ACTION_POWER_DISCONNECTED -> charging = false
            }
            update()
        }
    }

    private fun readBattery(intent: Intent) {
        val raw = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Example: raw 45 and scale 50 give 45 * 100 / 50 = 90; the Long product avoids overflow,
        // and any result outside 0..100 becomes null.
        level = if (raw < 0 || scale <= 0) null
        else (raw * 100L / scale).toInt().takeIf { it in 0..100 }
        // Any nonzero plug type counts as charging, overriding whatever the connect and disconnect
        // broadcasts set.
        charging = intent.getIntExtra(
            BatteryManager.EXTRA_PLUGGED, 0
        ) != 0
    }

    private fun update() {
        // The state fields are not synchronized, so a call from any other thread throws here.
        check(Looper.myLooper() == Looper.getMainLooper())
        val power = context.getSystemService(PowerManager::class.java)
        val wasSaving = policy.saving
        // Precise is requested either manually or while charging with auto-precise-on-charge
        // enabled.
        val tier = policy.update(
            level, charging, power.isPowerSaveMode,
            isPreciseManual() || (charging && isAutoPreciseOnCharge()),
            SystemClock.elapsedRealtime(),
        )
        if (wasSaving != policy.saving) {
            prefs.edit().putBoolean(KEY_SAVING, policy.saving).apply()
        }
        // Clears any pending recheck first, so at most one is ever queued.
        handler.removeCallbacks(recover)
        policy.retryInMs?.let { handler.postDelayed(recover, it) }
        val service = Intent(context, ContinuousService::class.java)
        val previous = effective
        if (tier == Tier.PRECISE) {
            when {
                startRequested -> effective = Tier.PRECISE
                // The service is started only while the UI is visible. If the system refuses,
                // effective becomes BALANCED and startRequested stays false, so a later update()
                // tries again.
                uiVisible -> try {
                    ContextCompat.startForegroundService(context, service)
                    startRequested = true
                    effective = Tier.PRECISE
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "Continuous collection start deferred", e)
                    effective = Tier.BALANCED
                } catch (e: SecurityException) {
                    Log.w(TAG, "Continuous collection start denied", e)
                    effective = Tier.BALANCED
                }
                else -> effective = Tier.BALANCED
            }
        } else {
            // Non-precise tiers apply directly, and any service this object started is stopped.
            effective = tier
            if (startRequested) {
                context.stopService(service)
                startRequested = false
            }
        }
        // Only actual transitions are logged.
        if (previous != effective) {
            Log.i(TAG, "${previous.name} -> ${effective.name}")
        }
    }

    companion object {
        private const val PREF = "power_tier"
        private const val KEY_PRECISE = "precise_manual"
        private const val KEY_AUTO_CHARGE = "auto_precise_charge"
        private const val KEY_SAVING = "saving"
        private const val TAG = "PwrTier"
    }
}
