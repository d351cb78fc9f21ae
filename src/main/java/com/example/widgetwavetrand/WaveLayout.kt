/*
 * Splits a widget's height, in dp, among the header, an optional metrics row, an optional
 * description and the chart. Padding, gap and header are reserved first. Metrics and then the
 * description are each kept only if at least 16 dp of chart height would remain, and whatever is
 * left becomes chartHeight.
 */
package com.example.widgetwavetrand

object WaveLayout {
    data class Size(
        val titleLines: Int,
        val metricsVisible: Boolean,
        val metricLabels: Boolean,
        val descriptionLines: Int,
        val chartHeight: Int,
        val verticalPadding: Int,
        val chartGap: Int,
    )

    fun measure(width: Int, height: Int, metrics: Boolean, description: Boolean, refresh: Boolean, fontScale: Float = 1f): Size {
        /**
         * Scales below 1 count as 1, so small fonts never shrink the reserved heights.
         */
        val scale = fontScale.coerceAtLeast(1f)
        val compact = height < 120
        val padding = if (compact) 4 else 8
        val gap = if (compact) 2 else 8
        val titleLines = if (height >= 170) 2 else 1
        /**
         * With a refresh button the header is at least 32 dp.
         */
        val header = maxOf(if (refresh) 32 else 0, kotlin.math.ceil(22 * scale * titleLines).toInt())
        var available = (height - padding * 2 - header - gap).coerceAtLeast(1)
        val metricLabels = metrics && height >= 200 && width >= 240
        val metricMinimum = (if (metricLabels) 12 else 0) + 24
        val metricHeight = 8 + kotlin.math.ceil(metricMinimum * scale).toInt()
        /**
         * Example: height 150, refresh shown, scale 1 gives padding 8, gap 8, header 32, available
         * 94; metrics need 32, leaving 62, so they show.
         */
        val metricsVisible = metrics && !compact && available - metricHeight >= 16
        if (metricsVisible) available -= metricHeight
        val requestedDescription = if (!description || height < 205) 0 else if (height < 270) 2 else 3
        val descriptionHeight = if (requestedDescription > 0) 17 + kotlin.math.ceil(14 * scale * requestedDescription).toInt() else 0
        /**
         * A description that would leave under 16 dp is dropped whole rather than shortened.
         */
        val descriptionLines = if (available - descriptionHeight >= 16) requestedDescription else 0
        if (descriptionLines > 0) available -= descriptionHeight
        return Size(titleLines, metricsVisible, metricLabels && metricsVisible, descriptionLines, available, padding, gap)
    }
}
