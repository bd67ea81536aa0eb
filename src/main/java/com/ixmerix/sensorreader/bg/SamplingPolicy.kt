/*
 * Power save with hysteresis: saving begins on system power save or a low battery off the charger,
 * and ends only after the recovery condition has held for RECOVERY_MS. Each update recomputes
 * retryInMs, the wait until recovery can finish. It then maps the state to a tier, with saving
 * outranking a precise request.
 */
package com.ixmerix.sensorreader.bg

/** Decides the power tier. */
class SamplingPolicy(initiallySaving: Boolean) {

    var saving = initiallySaving
        private set

    var retryInMs: Long? = null
        private set

    private var recoverySince: Long? = null

    fun update(
        level: Int?,
        charging: Boolean,
        systemSaving: Boolean,
        precise: Boolean,
        now: Long,
    ): Tier {
        retryInMs = null
        // Saving starts with system power save or at 30% or less off the charger;
        // it ends once charging or at least 40% has lasted RECOVERY_MS.
        val low = systemSaving || (!charging && level != null && level <= 30)
        when {
            low -> {
                saving = true
                recoverySince = null
            }
            saving -> if (!charging && (level == null || level < 40)) {
                recoverySince = null
            } else {
                // Example: recovery first seen at 1000 ms and updated at 61000 ms leaves 240000 ms
                // in retryInMs.
                val since = recoverySince ?: now.also { recoverySince = it }
                val leftover = RECOVERY_MS - (now - since)
                if (leftover <= 0) saving = false else retryInMs = leftover
            }
        }
        return when {
            saving -> Tier.POWER_SAVE
            precise -> Tier.PRECISE
            else -> Tier.BALANCED
        }
    }

    companion object {
        const val RECOVERY_MS = 300_000L
    }
}
