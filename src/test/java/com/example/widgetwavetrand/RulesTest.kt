/*
 * Checks the rules behind both widgets with fixed inputs: sort order, rounding, sign and colour,
 * the refresh status line, link filtering, wave payload parsing, chart range and projection, the
 * layout budget, key format and how failures are classified. Locale and time zone are passed
 * explicitly wherever a result depends on them, so the expected strings hold on any machine.
 */
package com.example.widgetwavetrand

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Only symbol and profit are set; every other field keeps its default.
     */
    private fun row(symbol: String, pnl: Double?) = PortfolioPosition(symbol, pnlUsd = pnl)

    @Test fun sortingPutsMissingValuesLastAndBreaksTiesBySymbol() {
        val rows = listOf(row("eth", 10.0), row("XRP", Double.NaN), row("SOL", -50.0), row("ADA", null), row("BTC", 10.0))
        fun order(sort: PortfolioSort) = PortfolioDisplay.sortedPositions(rows, sort).map { it.symbol }
        // With no position values set, POSITION_VALUE leaves the input order as it is.
        assertEquals(listOf("eth", "XRP", "SOL", "ADA", "BTC"), order(PortfolioSort.POSITION_VALUE))
        // BTC and eth tie at 10 and are ordered by symbol. ADA (null) and XRP (NaN) both count as
        // missing, go last and are ordered by symbol.
        assertEquals(listOf("BTC", "eth", "SOL", "ADA", "XRP"), order(PortfolioSort.PROFIT_USD))
        assertEquals(listOf("SOL", "BTC", "eth", "ADA", "XRP"), order(PortfolioSort.LOSSES_FIRST))
        // The symbol order ignores case: eth falls between BTC and SOL rather than after XRP.
        assertEquals(listOf("ADA", "BTC", "eth", "SOL", "XRP"), order(PortfolioSort.SYMBOL))
        // An unknown stored key falls back to POSITION_VALUE.
        assertEquals(PortfolioSort.POSITION_VALUE, PortfolioSort.fromKey("unknown"))
    }

    @Test fun amountsAreRoundedBeforeTheirSignAndColourAreChosen() {
        // 0.004 rounds to 0.00, so it is shown unsigned and neutral. -0.005 rounds to -0.01, so it
        // is negative and prints as -0.01%.
        assertEquals("$0.00", PortfolioDisplay.money(0.004, Locale.US))
        assertEquals(PortfolioDisplay.NEUTRAL, PortfolioDisplay.changeColor(0.004))
        assertEquals("-$1,234.57", PortfolioDisplay.money(-1234.567, Locale.US))
        assertEquals(PortfolioDisplay.NEGATIVE, PortfolioDisplay.changeColor(-0.005))
        assertEquals("+12.5%", PortfolioDisplay.percent(12.5, Locale.US))
        assertEquals("-0.01%", PortfolioDisplay.percent(-0.005, Locale.US))
        assertEquals("—", PortfolioDisplay.money(Double.NaN))
        // Tiny prices keep their significant digits instead of rounding to cents.
        assertEquals("$0.00001234", PortfolioDisplay.price(0.00001234, Locale.US))
        // A zero price prints as a dash, as does the missing percent.
        assertEquals("—  ·  —", PortfolioDisplay.numbers(0.0, null, Locale.US))
    }

    @Test fun refreshStatusNamesTheStateAfterTheTime() {
        val utc = TimeZone.getTimeZone("UTC")
        // The fetch happened at noon UTC. Each call asks one minute later unless now is given.
        val noon = 12 * 3_600_000L
        fun status(error: String?, loading: Boolean = false, now: Long = noon + 60_000) =
            PortfolioDisplay.refreshTime(noon, error, loading, now, utc)
        // A fetched_at of 0 means nothing was ever fetched, so "no data" comes before the reason.
        assertEquals("Нет данных · нет связи", PortfolioDisplay.refreshTime(0, "network", false, noon, utc))
        // Loading wins over the stored error.
        assertEquals("12:00:00 · обновление…", status("timeout", loading = true))
        assertEquals("12:00:00 · не удалось обновить", status("timeout"))
        assertEquals("12:00:00 · повторим позже", status("limited"))
        assertEquals("12:00:00 · сервер недоступен", status("unavailable"))
        // With no error, exactly 45 minutes (2,700,000 ms) still shows the bare time. One
        // millisecond more adds the offline note.
        assertEquals("12:00:00", status(null, now = noon + 2_700_000))
        assertEquals("12:00:00 · офлайн", status(null, now = noon + 2_700_001))
    }

    @Test fun linksAreKeptOnlyForTheAppHostOverHttps() {
        val cabinet = "https://app.example/cabinet/portfolio"
        assertEquals("https://app.example/cabinet/portfolio/BTC", PortfolioDisplay.safeUrl("https://app.example/cabinet/portfolio/BTC"))
        // Plain http, an explicit port, user info, another host and the unparsable "%" all fall
        // back to the cabinet page, and so does null.
        listOf(null, "http://app.example/x", "https://app.example:8443/x", "https://me@app.example/x", "https://evil.example/x", "%")
            .forEach { assertEquals(it, cabinet, PortfolioDisplay.safeUrl(it)) }
        // A root-relative logo path is trimmed and joined to the app host. An https logo on
        // another host is kept.
        assertEquals("https://app.example/img/a.png", PortfolioDisplay.logoUrl(" /img/a.png "))
        assertEquals("https://cdn.example/a.png", PortfolioDisplay.logoUrl("https://cdn.example/a.png"))
        // Empty, protocol-relative, http and explicit-port logo addresses give null.
        listOf("", "//evil.example/a.png", "http://cdn.example/a.png", "https://cdn.example:81/a.png")
            .forEach { assertNull(it, PortfolioDisplay.logoUrl(it)) }
    }

    @Test fun parseRejectsAnUnusableBreadthAndCleansTheRest() {
        // Null, non-JSON, a non-numeric breadth and a missing breadth all make parse return null.
        listOf(null, "not json", """{"breadth_percent":"x"}""", """{"wave_history":[]}""")
            .forEach { assertNull(it, WaveData.parse(it)) }
        val snapshot = WaveData.parse("""{"breadth_percent":120,"ema_percent_up":"NaN","market_sample_size":0,
            "trend":"Рост","titleColor":"green","wave_history":[{"breadth_percent":-5},7,{"breadth_percent":"x"},
            {"breadth_percent":40},{"breadth_percent":45}]}""")!!
        // 120 is clamped to 100. The "NaN" EMA and a sample size of 0 both become null.
        assertEquals(100.0, snapshot.breadth, 0.0)
        assertNull(snapshot.ema)
        assertNull(snapshot.sample)
        assertEquals("Рост", snapshot.title)
        assertEquals("green", snapshot.titleTone)
        // -5 clamps to 0, and the bare 7 and the string are skipped. The expected list ends at
        // 100, the clamped current breadth, not at 45.
        assertEquals(listOf(0.0, 40.0, 100.0), snapshot.history)
    }

    @Test fun theChartRangeIsSymmetricAroundFiftyAndClamped() {
        // Two sets far apart from 50 give 8, 42 and finally the cap of 50.
        assertEquals(8.0, WaveSeries.range(listOf(50.0, 52.0)), 0.0)
        assertEquals(42.0, WaveSeries.range(listOf(30.0, 85.0)), 0.0)
        assertEquals(50.0, WaveSeries.range(listOf(0.0, 100.0)), 0.0)
        // Width 110 with padding 5 spans x 5 to 105. 50 maps to the middle height 30, and 100 maps
        // to the top padding 5, since the range is 50.
        val points = WaveSeries.project(listOf(50.0, 100.0), 110f, 60f, 5f)
        assertEquals(listOf(WaveSeries.Point(5f, 30f), WaveSeries.Point(105f, 5f)), points)
        // A single point is drawn at the right edge.
        assertEquals(listOf(WaveSeries.Point(105f, 30f)), WaveSeries.project(listOf(50.0), 110f, 60f, 5f))
        // Width 10 minus twice the padding of 5 leaves no room, so nothing is projected.
        assertTrue(WaveSeries.project(listOf(50.0), 10f, 60f, 5f).isEmpty())
        assertEquals(2f, WaveSeries.plotPadding(9, 100, 2f))
        // Two segments ending at 60 share a colour whatever their start. Ending at 59 instead
        // gives a different colour.
        assertEquals(WaveSeries.segmentColor(60.0, 60.0), WaveSeries.segmentColor(40.0, 60.0))
        assertFalse(WaveSeries.segmentColor(40.0, 59.0) == WaveSeries.segmentColor(40.0, 60.0))
    }

    @Test fun layoutDropsWhatWouldLeaveTooLittleChart() {
        val compact = WaveLayout.measure(300, 100, metrics = true, description = true, refresh = true)
        // At 100 high the second and third flags are dropped. At 205 high both are kept.
        assertEquals(WaveLayout.Size(1, false, false, 0, 58, 4, 2), compact)
        val roomy = WaveLayout.measure(300, 205, metrics = true, description = true, refresh = true)
        assertEquals(WaveLayout.Size(2, true, true, 2, 48, 8, 8), roomy)
        // Large fonts take the room from the metrics first, then the chart.
        val large = WaveLayout.measure(300, 205, metrics = true, description = true, refresh = true, fontScale = 2f)
        // Doubling the font scale keeps the counts but clears both flags and takes the fifth value
        // from 48 down to 20.
        assertEquals(WaveLayout.Size(2, false, false, 2, 20, 8, 8), large)
        val narrow = WaveLayout.measure(200, 250, metrics = true, description = false, refresh = false)
        assertEquals(WaveLayout.Size(2, true, false, 0, 150, 8, 8), narrow)
    }

    @Test fun keysAreCheckedBeforeAnythingIsStoredOrSent() {
        val good = "csw_" + "0123456789abcdef".repeat(4)
        assertTrue(PortfolioData.validKey(good))
        // Uppercase hex, one character short or long, a trailing newline and a leading space are
        // all rejected.
        listOf(good.uppercase().replace("CSW_", "csw_"), good.dropLast(1), good + "0", "$good\n", " $good")
            .forEach { assertFalse(it, PortfolioData.validKey(it)) }
        // fetch checks the key's form and throws before any request is made.
        assertThrows(IllegalArgumentException::class.java) { PortfolioData.fetch("csw_1") }
    }

    @Test fun failuresAreReportedByTheirCause() {
        // A block that outlasts the 50 ms limit gives TimeoutException. An exception thrown inside
        // the block comes out as IOException.
        assertThrows(TimeoutException::class.java) { PortfolioRequest.run(50) { Thread.sleep(2_000) } }
        assertThrows(IOException::class.java) { PortfolioRequest.run { throw IOException("down") } }
        // Both timeout types map to "timeout" and 429 maps to "limited". Another HTTP code such as
        // 302 maps to "server", a plain IOException to "network", and AccessDenied to
        // "unavailable".
        assertEquals("timeout", WaveWidget.failureReason(TimeoutException()))
        assertEquals("timeout", WaveWidget.failureReason(SocketTimeoutException()))
        assertEquals("limited", WaveWidget.failureReason(PortfolioData.HttpFailure(429)))
        assertEquals("server", WaveWidget.failureReason(PortfolioData.HttpFailure(302)))
        assertEquals("network", WaveWidget.failureReason(IOException()))
        assertEquals("unavailable", WaveWidget.failureReason(PortfolioData.AccessDenied()))
    }
}
