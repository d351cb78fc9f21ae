/*
 * Holds one parsed row, where every field but the symbol is optional and rowId is computed once
 * from the symbol.
 */
package com.example.widgetwavetrand

import java.security.NoSuchAlgorithmException

data class PortfolioPosition @Throws(NoSuchAlgorithmException::class) constructor(val symbol: String, val logo: String? = null, val price: Double? = null, val pnlPercent: Double? = null, val pnlUsd: Double? = null, val url: String? = null) {
    val rowId: Long = PortfolioDisplay.rowId(symbol)
}
