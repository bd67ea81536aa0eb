/*
 * Accumulates squared accelerometer magnitudes so a caller can read their root mean square and
 * then clear the window.
 */
package com.ixmerix.sensorreader.bg

import kotlin.math.sqrt

/**
 * 运动量聚合：累积加速度向量模长的平方，求均方根（RMS）。
 * 非有限值的采样会被丢弃。
 */
class MotionWindow {
    private var squares = 0.0
    var count: Int = 0
        private set

    fun add(x: Float, y: Float, z: Float) {
        if (x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN() ||
            z.isInfinite() || z.isNaN()) {
            return
        }
        val dx = x.toDouble()
        val dy = y.toDouble()
        val dz = z.toDouble()
        // Example: (3,4,0) then (0,0,5) add 25 each, so rms() is sqrt(50/2) = 5.
        squares += dx * dx + dy * dy + dz * dz
        count++
    }

    /** 返回当前累计的 RMS；无样本时返回 null。不清零。 */
    fun rms(): Double? {
        if (count == 0) return null
        return sqrt(squares / count)
    }

    /** 清空累计值与样本数。 */
    fun clear() {
        squares = 0.0
        count = 0
    }
}
