/*
 * Three power tiers, each with a label that heartbeats carry.
 */
package com.ixmerix.sensorreader.bg

enum class Tier(val label: String) {
    POWER_SAVE("省电档"),
    BALANCED("平衡档"),
    PRECISE("精准档"),
}
