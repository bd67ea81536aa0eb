/*
 * Immutable display record for one sensor reading, keyed by card id.
 */
package com.ixmerix.sensorreader

data class SensorCard(
    val id: String,
    val title: String,
    val value: String,
    val unit: String,
    val note: String = "",
    val updatedAt: String = ""
)
