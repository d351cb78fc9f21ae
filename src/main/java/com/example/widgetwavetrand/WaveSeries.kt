/*
 * Cleans breadth history into plot values, chooses a vertical range that is symmetric around 50,
 * projects the values to pixel points and maps values to colours. project calls range itself, so
 * callers only supply cleaned values, a size and a padding.
 */
package com.example.widgetwavetrand

object WaveSeries {
    fun values(history: List<Double?>, current: Double?): List<Double> = history
        .filterNotNull()
        .filterNot { it.isInfinite() || it.isNaN() }
        .map { it.coerceIn(0.0, 100.0) }
        .toMutableList()
        .also { values ->
            current?.takeIf { !it.isInfinite() && !it.isNaN() }?.coerceIn(0.0, 100.0)?.let {
                // The current reading replaces the last history point instead of being appended;
                // with no history it becomes the only point.
                if (values.isEmpty()) values.add(it) else values[values.lastIndex] = it
            }
        }

    fun range(values: List<Double>): Double {
        val deviation = values.maxOfOrNull { kotlin.math.abs(it - 50.0) } ?: 0.0
        // Example: values 30 and 85 give deviation 35, times 1.2 is 42, so the axis spans 8 to 92;
        // the clamp keeps flat series at least 42 to 58 wide.
        return kotlin.math.min(50.0, kotlin.math.max(8.0, kotlin.math.ceil(deviation * 1.2)))
    }

    fun project(values: List<Double>, width: Float, height: Float, padding: Float): List<Point> {
        // No values or no drawable area gives no points.
        if (values.isEmpty() || width <= padding * 2 || height <= padding * 2) return emptyList()
        val range = range(values)
        return values.mapIndexed { index, value ->
            val x = if (values.size == 1) width - padding else padding + (width - padding * 2) * index / (values.size - 1)
            // y is inverted: 50 plus range maps to the top padding, 50 minus range to the bottom.
            val y = padding + ((50 + range - value) / (range * 2) * (height - padding * 2)).toFloat()
            Point(x, y)
        }
    }

    fun plotPadding(width: Int, height: Int, density: Float): Float =
        minOf(6 * density, (minOf(width, height) - 1).coerceAtLeast(0) / 4f)

    /**
     * A midpoint of exactly 50 counts as green, while percentColor treats exactly 50 as neutral.
     */
    fun segmentColor(from: Double, to: Double): Int = if ((from + to) / 2 >= 50) GREEN else RED
    fun percentColor(value: Double?) = when {
        value == null || value.isInfinite() || value.isNaN() -> NEUTRAL
        value > 50 -> GREEN
        value < 50 -> RED
        else -> NEUTRAL
    }
    fun titleColor(name: String) = when (name) { "green" -> GREEN; "red" -> RED; "yellow" -> WARNING; else -> TEXT }

    data class Point(val x: Float, val y: Float)

    const val TEXT = 0xFFF2F6F8.toInt()
    const val BODY = 0xFFC3D0D9.toInt()
    private const val GREEN = 0xFF60D8AD.toInt()
    private const val RED = 0xFFE47478.toInt()
    const val WARNING = 0xFFE0BC63.toInt()
    private const val NEUTRAL = 0xFFF2F6F8.toInt()
    const val MUTED = 0xFF90A2B0.toInt()
    const val LINE = 0xFF3B5163.toInt()
}
