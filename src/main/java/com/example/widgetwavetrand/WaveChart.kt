/*
 * Draws the breadth history into a transparent bitmap of exactly the given pixel size: a reference
 * line at 50 % in WaveSeries.LINE, then the history as a line through the points that
 * WaveSeries.project gives, each segment coloured by WaveSeries.segmentColor.
 */
package com.example.widgetwavetrand

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

object WaveChart {
    fun draw(history: List<Double>, width: Int, height: Int, density: Float): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val padding = WaveSeries.plotPadding(width, height, density)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = density
            color = WaveSeries.LINE
        }
        // project maps 50 to the middle of the padded area, which is the middle of the bitmap.
        canvas.drawLine(padding, height / 2f, width - padding, height / 2f, paint)
        paint.strokeWidth = 2 * density
        WaveSeries.project(history, width.toFloat(), height.toFloat(), padding)
            .zipWithNext()
            .forEachIndexed { index, (from, to) ->
                paint.color = WaveSeries.segmentColor(history[index], history[index + 1])
                canvas.drawLine(from.x, from.y, to.x, to.y, paint)
            }
        return bitmap
    }
}
