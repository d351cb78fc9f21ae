/*
 * Lists the widget's sort orders, each pairing the string stored under PREF with a display label
 * resource.
 */
package com.example.widgetwavetrand

import androidx.annotation.StringRes

enum class PortfolioSort(
    val key: String,
    @StringRes val label: Int,
) {
    POSITION_VALUE("position_value", R.string.portfolio_sort_value),
    PROFIT_USD("profit_usd", R.string.portfolio_sort_profit),
    RETURN_PERCENT("return_percent", R.string.portfolio_sort_return),
    LOSSES_FIRST("losses_first", R.string.portfolio_sort_losses),
    SYMBOL("symbol", R.string.portfolio_sort_symbol);

    companion object {
        const val PREF = "sort_order"
        /**
         * A null or unrecognized stored value falls back to POSITION_VALUE, so callers always get
         * an order.
         */
        fun fromKey(value: String?) = values().firstOrNull { it.key == value } ?: POSITION_VALUE
    }
}
