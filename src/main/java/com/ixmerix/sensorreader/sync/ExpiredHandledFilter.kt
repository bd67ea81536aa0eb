/*
 * Returns true when an entry's time is more than 30 days before now.
 */
package com.ixmerix.sensorreader.sync

internal class ExpiredHandledFilter(private val now: Long) : (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, Long>): Boolean =
        now - entry.value > 30 * 24 * 60 * 60 * 1_000L
}
