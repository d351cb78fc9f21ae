/*
 * Formats portfolio rows for display. It derives a stable row id from a ticker symbol, orders
 * positions by a chosen metric, and renders money, percent, price and refresh-status text. Values
 * pass through rounded first, so colour and sign choices match the two-decimal text that is shown.
 * The URL helpers accept only https links and fall back instead of throwing. Each formatter builds
 * its own DecimalFormat or SimpleDateFormat per call.
 */
package com.example.widgetwavetrand

import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URI
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PortfolioDisplay {
    const val POSITIVE = 0xFF60D8AD.toInt()
    const val NEGATIVE = 0xFFE47478.toInt()
    const val NEUTRAL = 0xFFAAB8C4.toInt()

    private const val CABINET = "https://app.example/cabinet/portfolio"

    // Stable non-negative id derived from the normalized symbol.
    fun rowId(symbol: String): Long {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(symbol.trim().uppercase(Locale.ROOT).toByteArray())
        // Only the first eight digest bytes are read, big-endian, and masking the sign bit keeps
        // the id non-negative.
        return ByteBuffer.wrap(digest).long and Long.MAX_VALUE
    }

    fun sortedPositions(
        rows: List<PortfolioPosition>,
        order: PortfolioSort,
    ): List<PortfolioPosition> {
        // POSITION_VALUE returns a copy in input order. Other orders sort descending by metric,
        // and ties or an unlisted order fall back to case-insensitive symbol order.
        return if (order == PortfolioSort.POSITION_VALUE) rows.toList() else rows.sortedWith { left, right ->
            val primary = when (order) {
                PortfolioSort.PROFIT_USD -> compareMetric(left.pnlUsd, right.pnlUsd)
                PortfolioSort.RETURN_PERCENT -> compareMetric(left.pnlPercent, right.pnlPercent)
                // Ascending puts the largest loss first, e.g. -50 before -10 before 20, with
                // missing values still last.
                PortfolioSort.LOSSES_FIRST -> compareMetric(left.pnlUsd, right.pnlUsd, ascending = true)
                else -> 0
            }
            if (primary != 0) primary else left.symbol.uppercase(Locale.ROOT).compareTo(right.symbol.uppercase(Locale.ROOT))
        }
    }

    // Missing or non-finite values always sort last.
    private fun compareMetric(left: Double?, right: Double?, ascending: Boolean = false): Int {
        val safeLeft = left?.takeIf { it.isFinite() }
        val safeRight = right?.takeIf { it.isFinite() }
        return when {
            safeLeft == null && safeRight == null -> 0
            safeLeft == null -> 1
            safeRight == null -> -1
            ascending -> safeLeft.compareTo(safeRight)
            else -> safeRight.compareTo(safeLeft)
        }
    }

    fun refreshTime(
        fetchedAt: Long,
        error: String?,
        loading: Boolean,
        now: Long = System.currentTimeMillis(),
        zone: TimeZone = TimeZone.getDefault(),
    ): String {
        val time = if (fetchedAt > 0L) {
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).run {
                timeZone = zone
                format(Date(fetchedAt))
            }
        } else {
            "Нет данных"
        }
        val state = when {
            loading -> "обновление…"
            error == "timeout" -> "не удалось обновить"
            error == "network" -> "нет связи"
            error == "limited" -> "повторим позже"
            error != null -> "сервер недоступен"
            // This applies only when nothing is loading and there is no error: a successful fetch
            // more than 2,700,000 ms old gets this status.
            fetchedAt > 0L && now - fetchedAt > 2_700_000L -> "офлайн"
            else -> ""
        }
        // The time and status are joined with " · " only when the status is non-empty.
        return "$time${state.takeIf { it.isNotEmpty() }?.let { " · $it" } ?: ""}"
    }

    fun safeUrl(value: String?): String = runCatching {
        val uri = URI(value.orEmpty())
        // Any other scheme, host, credentials or port yields the fixed cabinet link, as does an
        // unparsable string. A null value parses as an empty URI and also falls back.
        if (uri.scheme != "https" || uri.host != "app.example" || uri.userInfo != null || uri.port !in listOf(-1, 443)) CABINET else uri.toString()
    }.getOrDefault(CABINET)

    fun logoUrl(value: String?): String? = runCatching {
        val raw = value.orEmpty().trim()
        val uri = URI(raw)
        // A rooted path such as "/img/a.png" is resolved against the app host. Strings starting
        // with "//" are not resolved and must pass the checks as parsed.
        val resolved = if (uri.host == null && uri.path?.startsWith("/") == true && !uri.toString().startsWith("//")) URI("https://app.example").resolve(uri) else uri
        if (resolved.scheme == "https" && !resolved.host.isNullOrBlank() && resolved.userInfo == null && resolved.port in listOf(-1, 443)) resolved.toASCIIString() else null
    }.getOrNull()

    /**
     * HALF_UP to two places turns 0.004 into 0.00, so changeColor gives NEUTRAL and money prints
     * no sign.
     */
    private fun rounded(value: Double?): BigDecimal? = value
        ?.takeIf(Double::isFinite)
        ?.toBigDecimal()
        ?.setScale(2, RoundingMode.HALF_UP)

    fun changeColor(value: Double?) = when (rounded(value)?.signum()) {
        1 -> POSITIVE
        -1 -> NEGATIVE
        else -> NEUTRAL
    }

    fun money(value: Double?, locale: Locale = Locale.getDefault()): String {
        val amount = rounded(value) ?: return "—"
        val sign = when (amount.signum()) {
            1 -> "+"
            -1 -> "-"
            else -> ""
        }
        // -1234.567 prints as -$1,234.57 where the locale uses comma grouping and dot decimals.
        return "$sign$${DecimalFormat("#,##0.00", DecimalFormatSymbols(locale)).format(amount.abs())}"
    }

    fun percent(value: Double?, locale: Locale = Locale.getDefault()): String {
        val amount = rounded(value) ?: return "—"
        // Negatives keep DecimalFormat's own minus sign, and "0.##" drops trailing zeros, so 12.50
        // prints as +12.5%.
        val sign = if (amount.signum() > 0) "+" else ""
        return "$sign${DecimalFormat("0.##", DecimalFormatSymbols(locale)).format(amount)}%"
    }

    fun price(value: Double?, locale: Locale = Locale.getDefault()): String {
        val symbols = DecimalFormatSymbols(locale)
        // Prices keep up to eight fractional digits instead of two, so small prices still show.
        return if (value == null || !value.isFinite() || value <= 0.0) "—"
        else "$${DecimalFormat("#,##0.########", symbols).format(value)}"
    }

    fun numbers(price: Double?, pnl: Double?, locale: Locale = Locale.getDefault()): String =
        "${price(price, locale)}  ·  ${percent(pnl, locale)}"
}
