/*
 * Feeds the portfolio widget's list by parsing cached JSON positions into a sorted list with one
 * entry per symbol, then serving one row view per position. onDataSetChanged builds a new Snapshot
 * that holds the rows and the key they were loaded for, and the row methods read only that
 * snapshot. getViewAt shows a row only while the current key still equals the snapshot's key, so
 * rows loaded for another key stay hidden until the next refresh.
 */
package com.example.widgetwavetrand

import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.json.JSONObject

class PortfolioListService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = object : RemoteViewsFactory {
        // Replaced whole and never mutated, so a reader always sees a key and rows from the same
        // load.
        @Volatile private var snapshot = Snapshot(null, emptyList())

        override fun onCreate() = onDataSetChanged()

        override fun onDataSetChanged() {
            // Captured before the cache is read and stored with the rows for getViewAt's staleness
            // check.
            val requestedKey = PortfolioData.key(applicationContext)
            // Any exception, such as malformed JSON, leaves the list empty instead of failing the
            // refresh. A missing cache parses as an empty object with no positions array, giving
            // zero rows.
            val parsed = try {
                val positions = if (requestedKey == null) null else
                    JSONObject(PortfolioData.cache(applicationContext) ?: "{}").optJSONArray("positions")
                // distinctBy keeps the first entry per symbol, so two rows never share the symbol
                // that rowId comes from, which the stable ids rely on.
                buildList {
                    for (index in 0 until (positions?.length() ?: 0)) {
                        val item = positions?.optJSONObject(index) ?: continue
                        // A symbol such as " btc " becomes "BTC", and blank symbols are dropped.
                        val symbol = item.optString("symbol").trim().uppercase()
                        if (symbol.isEmpty()) continue
                        // Only a positive price is kept, while the profit fields may be zero or
                        // negative.
                        add(PortfolioPosition(symbol, item.optString("logo"),
                            item.finiteNumber("price")?.takeIf { it > 0 }, item.finiteNumber("pnl_percent"),
                            item.finiteNumber("pnl_usd"), item.optString("url")))
                    }
                }.distinctBy { it.symbol }
            } catch (e: Exception) {
                emptyList()
            }
            // The stored sort key is passed to fromKey as null when it was never set.
            val order = PortfolioSort.fromKey(PortfolioData.prefs(applicationContext)
                .getString(PortfolioSort.PREF, null))
            snapshot = Snapshot(requestedKey, PortfolioDisplay.sortedPositions(parsed, order))
        }

        // Missing, null, NaN and infinite values all read as null.
        private fun JSONObject.finiteNumber(field: String): Double? =
            if (isNull(field)) null else optDouble(field).takeIf { it.isFinite() }

        override fun onDestroy() { snapshot = Snapshot(null, emptyList()) }

        override fun getCount(): Int = snapshot.rows.size

        override fun getViewAt(position: Int): RemoteViews? {
            // Read once so the rows and key below come from the same snapshot. A position past the
            // end returns null.
            val state = snapshot
            val item = state.rows.getOrNull(position) ?: return null
            // Rows loaded for a different key are stale and not shown.
            if (state.key == null || PortfolioData.key(applicationContext) != state.key) return null
            return RemoteViews(packageName, R.layout.portfolio_widget_row).apply {
                val showIcons = PortfolioData.prefs(applicationContext).getBoolean("show_icons", true)
                // Clears the image first, so a hidden icon carries no bitmap.
                setImageViewResource(R.id.positionIcon, 0)
                setViewVisibility(R.id.positionIcon, if (showIcons) View.VISIBLE else View.GONE)
                if (showIcons) {
                    setImageViewBitmap(R.id.positionIcon,
                        PortfolioIcons.cached(applicationContext, item.logo) ?: PortfolioIcons.placeholder(item.symbol))
                }
                setTextViewText(R.id.positionSymbol, item.symbol)
                val numbers = SpannableString(PortfolioDisplay.numbers(item.price, item.pnlPercent))
                val percent = PortfolioDisplay.percent(item.pnlPercent)
                // The colour covers only the trailing percent text: for a 17-character string
                // ending in a 5-character percent, the span runs from 12 to 17.
                numbers.setSpan(ForegroundColorSpan(PortfolioDisplay.changeColor(item.pnlPercent)),
                    numbers.length - percent.length, numbers.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                setTextViewText(R.id.positionNumbers, numbers)
                setTextViewText(R.id.positionPnl, PortfolioDisplay.money(item.pnlUsd))
                setTextColor(R.id.positionPnl, PortfolioDisplay.changeColor(item.pnlUsd))
                val target = Uri.parse(PortfolioDisplay.safeUrl(item.url))
                // Fill-in intents merge into the collection's pending intent template. Only a tap
                // on the symbol adds the position's URL as data.
                setOnClickFillInIntent(R.id.positionRow, null)
                setOnClickFillInIntent(R.id.positionSymbol, Intent().setData(target))
            }
        }

        // Placeholder row with dashes, no icon and no click data.
        override fun getLoadingView(): RemoteViews = RemoteViews(packageName, R.layout.portfolio_widget_row).apply {
            setImageViewResource(R.id.positionIcon, 0)
            setViewVisibility(R.id.positionIcon, View.GONE)
            setTextViewText(R.id.positionSymbol, "—")
            setTextViewText(R.id.positionNumbers, "—")
            setTextViewText(R.id.positionPnl, "—")
            setTextColor(R.id.positionPnl, PortfolioDisplay.NEUTRAL)
            setOnClickFillInIntent(R.id.positionRow, null)
            setOnClickFillInIntent(R.id.positionSymbol, null)
        }

        override fun getViewTypeCount(): Int = 1
        // Positions past the end get Long.MIN_VALUE instead of an id.
        override fun getItemId(position: Int): Long = snapshot.rows.getOrNull(position)?.rowId ?: Long.MIN_VALUE
        override fun hasStableIds(): Boolean = true
    }

    private data class Snapshot(val key: String?, val rows: List<PortfolioPosition>)
}
