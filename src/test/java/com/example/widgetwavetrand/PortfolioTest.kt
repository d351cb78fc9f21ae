/*
 * Drives the portfolio feature end to end under Robolectric. Each test starts Host before it runs
 * and stops it after, then works through the settings activity, the placed widget's views and the
 * rows PortfolioListService builds. The helpers type a key and poll until the answer arrives,
 * place a connected widget and wait for its first update, and turn the list factory's RemoteViews
 * into inflated views. The assertions compare widget text, stored preferences, the icon cache
 * directory and WorkManager's record of the unique refresh work.
 */
package com.example.widgetwavetrand

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PortfolioTest {
    /**
     * A key of the form validKey accepts: the prefix and 64 lowercase hex characters. The local
     * server answers it with the four-position portfolio the tests read.
     */
    private val key = "csw_a1b2c3d4e5f60718293a4b5c6d7e8f90a1b2c3d4e5f60718293a4b5c6d7e8f90"
    /**
     * A getter, so that each use reads preferences from the current Host.app, which Robolectric
     * gives each test anew.
     */
    private val prefs get() = PortfolioData.prefs(Host.app)

    @Before fun start() = Host.start()
    @After fun stop() = Host.stop()

    /**
     * A null link starts the screen plainly. A link arrives as the intent's data, as it does from
     * a tapped row.
     */
    private fun settings(link: Uri? = null) = Robolectric.buildActivity(
        PortfolioSettingsActivity::class.java,
        Intent(Host.app, PortfolioSettingsActivity::class.java).setData(link),
    ).setup().get()

    /** Types a key, presses Connect and waits for the answer; returns the status line. */
    private fun connect(screen: PortfolioSettingsActivity, typed: String): String {
        val status = screen.findViewById<TextView>(R.id.portfolioConnectionStatus)
        screen.findViewById<EditText>(R.id.portfolioKey).setText(typed)
        screen.findViewById<Button>(R.id.portfolioConnect).performClick()
        // Polls for up to 15 seconds, idling the main looper on each pass so the answer posted
        // back to it can land. If the request hangs, the in-progress text is returned instead of
        // the test blocking.
        val deadline = System.currentTimeMillis() + 15_000
        while (status.text == "Подключаем…" && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return status.text.toString()
    }

    /** A connected, placed widget after its first update. */
    private fun placed(): Int {
        // The key is saved before placing, so the update enqueued by the ENABLED and UPDATE
        // broadcasts finds it. awaitWork then returns once that one-time fetch has run.
        PortfolioData.saveKey(Host.app, key)
        return Host.place(PortfolioWidget::class.java).also { Host.awaitWork() }
    }

    /** The rows as PortfolioListService serves them to the widget's list. */
    private fun rows(): List<View> {
        // The factory gets an empty Intent, and onCreate must run before count and getViewAt. Each
        // RemoteViews is applied into a throwaway FrameLayout, so its text and drawables can be
        // read.
        val factory = Robolectric.setupService(PortfolioListService::class.java).onGetViewFactory(Intent())
        factory.onCreate()
        return (0 until factory.count).map { factory.getViewAt(it)!!.apply(Host.app, FrameLayout(Host.app)) }
    }

    private fun symbols() = rows().map { Host.text(it, R.id.positionSymbol) }

    private fun icon(row: View) = (row.findViewById<ImageView>(R.id.positionIcon).drawable as BitmapDrawable).bitmap

    /**
     * Three connect failures come first: a malformed key rejected before sending, a well-formed
     * key the server refuses, and a stopped server. The key stays unstored through all three.
     */
    @Test fun connectChecksTheKeyAndDisconnectClearsIt() {
        val id = Host.place(PortfolioWidget::class.java)
        val screen = settings()
        assertEquals("Вставь ключ из кабинета → Портфель", connect(screen, "csw_123"))
        assertEquals("Ключ отключён или доступ к портфелю закончился", connect(screen, "csw_" + "0".repeat(64)))
        Host.stopServer()
        assertEquals("Нет связи с сервером. Попробуй ещё раз", connect(screen, key))
        assertNull(PortfolioData.key(Host.app))
        Host.startServer()

        assertEquals("Портфель подключён", connect(screen, key))
        assertEquals(key, PortfolioData.key(Host.app))
        // The stored connection record must not contain the key's 64-character body.
        assertFalse(prefs.getString("connection", "")!!.contains(key.substring(4)))
        // Connecting redraws the widget already placed, with the totals from the fetched payload.
        assertEquals("+$201.00", Host.text(Host.widget(id), R.id.portfolioTotalPnl))

        screen.findViewById<Button>(R.id.portfolioDisconnect).performClick()
        assertEquals("Портфель не подключён", Host.text(screen.findViewById(R.id.portfolioSettingsRoot), R.id.portfolioConnectionStatus))
        assertNull(PortfolioData.key(Host.app))
        assertNull(PortfolioData.cache(Host.app))
        assertEquals("—", Host.text(Host.widget(id), R.id.portfolioTotalPnl))
        assertEquals("Портфель не подключён", Host.text(Host.widget(id), R.id.portfolioSummary))
    }

    @Test fun lookChoicesAreStoredAndChangeTheWidget() {
        val id = placed()
        val screen = settings()
        // The sort reaches preferences only after the looper is idled and the spinner's listener
        // has run.
        screen.findViewById<Spinner>(R.id.portfolioSort).setSelection(PortfolioSort.SYMBOL.ordinal)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("symbol", prefs.getString(PortfolioSort.PREF, null))
        assertEquals(listOf("BTC", "DOGE", "ETH", "SOL"), symbols())

        screen.findViewById<CheckBox>(R.id.portfolioShowIcons).isChecked = false
        assertFalse(prefs.getBoolean("show_icons", true))
        assertEquals(View.GONE, rows().first().findViewById<View>(R.id.positionIcon).visibility)

        // Opacity 100 is 0x64. render shifts it into the top byte over bg_color's low 24 bits:
        // 0x64 shl 24 or 0x263A49 gives 0x64263A49.
        screen.findViewById<SeekBar>(R.id.portfolioOpacity).progress = 100
        screen.findViewById<Button>(R.id.portfolioModern).performClick()
        assertEquals(100, prefs.getInt("bg_alpha", 0))
        assertEquals(0xFF263A49.toInt(), prefs.getInt("bg_color", 0))
        val root = Host.widget(id).findViewById<View>(R.id.portfolioRoot)
        assertEquals(0x64263A49, (root.background as ColorDrawable).color)
    }

    /**
     * A link on the app host over https is handed to a viewer and the screen finishes. A link to
     * another host leaves the form open.
     */
    @Test fun aSafePositionLinkOpensAViewerAndAnotherShowsTheForm() {
        val link = Uri.parse("https://app.example/cabinet/portfolio/BTC")
        val forwarded = settings(link)
        val viewer = shadowOf(forwarded).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(link, viewer.data)
        assertTrue(forwarded.isFinishing)

        val form = settings(Uri.parse("https://evil.example/cabinet/portfolio/BTC"))
        assertNull(shadowOf(form).nextStartedActivity)
        assertFalse(form.isFinishing)
        assertEquals("Портфель не подключён", Host.text(form.findViewById(R.id.portfolioSettingsRoot), R.id.portfolioConnectionStatus))
    }

    @Test fun aPlacedWidgetShowsThePortfolioInTheChosenOrder() {
        // Written with commit, which is synchronous, before placing, so the first render already
        // uses this sort.
        prefs.edit().putString(PortfolioSort.PREF, PortfolioSort.LOSSES_FIRST.key).commit()
        val widget = Host.widget(placed())
        assertEquals("+$201.00", Host.text(widget, R.id.portfolioTotalPnl))
        assertEquals("+1.64%", Host.text(widget, R.id.portfolioTotalPercent))
        // A fresh fetch with no error shows only the time, as HH:mm:ss.
        assertTrue(Host.text(widget, R.id.portfolioSummary).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))

        val rows = rows()
        // Losses first puts ETH's -$384.00 at the top and BTC last.
        assertEquals(listOf("ETH", "DOGE", "SOL", "BTC"), rows.map { Host.text(it, R.id.positionSymbol) })
        assertEquals("$3,580  ·  -8.21%", Host.text(rows[0], R.id.positionNumbers))
        val pnl = rows[0].findViewById<TextView>(R.id.positionPnl)
        assertEquals("-$384.00", pnl.text.toString())
        assertEquals(PortfolioDisplay.NEGATIVE, pnl.currentTextColor)
    }

    @Test fun refreshFetchesAgainAndAFailureKeepsTheRows() {
        val id = placed()
        refreshAgainThenOffline(id, R.id.portfolioRefresh, prefs)
        // The failed refresh adds the network reason to the status. Since update records the
        // failure without replacing the cache, all four cached rows remain.
        assertTrue(Host.text(Host.widget(id), R.id.portfolioSummary).endsWith(" · нет связи"))
        assertEquals(4, rows().size)
    }

    @Test fun theRefreshButtonShowsItsWordAndGivesWayToTheSpinnerWhileLoading() {
        // The forced update runs while assertRefreshButton checks the icon and spinner views.
        assertRefreshButton(placed(), R.id.portfolioRefreshIcon, R.id.portfolioRefreshSpinner) {
            PortfolioWidget.update(Host.app, force = true)
        }
    }

    @Test fun logosAreDownloadedCachedAndShownAndOthersGetALetter() {
        placed()
        val rows = rows().associateBy { Host.text(it, R.id.positionSymbol) }
        val logo = icon(rows.getValue("BTC"))
        // A pixel inside the circle carries the downloaded logo's colour.
        assertEquals(0xFFF7931A.toInt(), logo.getPixel(80, 80))
        // Masked round: the corners stay transparent.
        assertEquals(0, logo.getPixel(2, 2))
        // Three logos end up as png files in the versioned cache directory. DOGE has none and gets
        // the very same placeholder bitmap instance.
        val cached = Host.app.cacheDir.resolve("portfolio-icons-v1").listFiles()!!.filter { it.name.endsWith(".png") }
        assertEquals(3, cached.size)
        assertSame(PortfolioIcons.placeholder("DOGE"), icon(rows.getValue("DOGE")))
    }

    /**
     * With the server down, the first automatic run fails. The unique work goes back to ENQUEUED
     * with one attempt counted, so a retry is pending. With fetched_at still 0, the status reads
     * no data with the network reason.
     */
    @Test fun anAutomaticRunThatFailsIsRetriedAndShowsWhy() {
        Host.stopServer()
        val id = placed()
        val run = WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork("portfolio-widget-refresh-v1").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, run.state)
        assertEquals(1, run.runAttemptCount)
        assertEquals("Нет данных · нет связи", Host.text(Host.widget(id), R.id.portfolioSummary))
    }

    @Test fun theListCleansItsRowsAndHidesThoseOfAnotherKey() {
        PortfolioData.saveKey(Host.app, key)
        // Written straight into the cache. " btc " is trimmed and uppercased, the second BTC is
        // dropped and the first kept, the blank symbol is dropped, and "eth" becomes ETH.
        prefs.edit().putString("cached_json", """{"version":1,"positions":[{"symbol":" btc ","price":-1},
            {"symbol":"BTC","price":5},{"symbol":" "},{"symbol":"eth","price":2.5,"pnl_usd":"x"}]}""").commit()
        val rows = rows()
        assertEquals(listOf("BTC", "ETH"), rows.map { Host.text(it, R.id.positionSymbol) })
        // The kept BTC row has price -1, which is shown as a dash. ETH's non-numeric pnl_usd is
        // shown as a dash too.
        assertEquals("—  ·  —", Host.text(rows[0], R.id.positionNumbers))
        assertEquals("—", Host.text(rows[1], R.id.positionPnl))

        // The factory reads the rows under the first key. Once another key is saved, getViewAt
        // returns null, so rows cached for one key never appear under another.
        val factory = Robolectric.setupService(PortfolioListService::class.java).onGetViewFactory(Intent())
        factory.onCreate()
        PortfolioData.saveKey(Host.app, "csw_" + "1".repeat(64))
        assertNull(factory.getViewAt(0))
    }
}
