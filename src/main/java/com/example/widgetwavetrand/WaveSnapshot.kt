/*
 * Holds one immutable snapshot: text fields, numeric values, a history list and a stale flag.
 */
package com.example.widgetwavetrand

data class WaveSnapshot(
    val title: String,
    val titleTone: String,
    val description: String,
    val breadth: Double,
    val ema: Double?,
    val sample: Int?,
    val history: List<Double>,
    val stale: Boolean
)
