/*
 * Robolectric tests for the WaveWidget home-screen widget and the MainActivity settings screen.
 * Each test places a widget through Host, waits for the background work, then checks the widget's
 * rendered views, the shared preferences and WorkManager's records for the named unique work.
 * Host.start before and Host.stop after every test bracket each case. The expected texts and
 * numbers match the market answer that StubServer computes from its data files. The two top-level
 * helpers at the end check the refresh button and are shared with the other widget's tests.
 */
package com.example.widgetwavetrand

import android.appwidget.AppWidgetManager
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WaveWidgetTest {
    /**
     * This is a getter, so the preferences are looked up on each use, after Host.start has run,
     * and not when the test class is built.
     */
    private val prefs get() = WaveData.prefs(Host.app)

    @Before fun start() = Host.start()
    @After fun stop() = Host.stop()

    /**
     * The cast fails with ClassCastException if the chart view holds anything other than a bitmap
     * drawable, for example after the chart has been hidden.
     */
    private fun chart(id: Int) =
        (Host.widget(id).findViewById<ImageView>(R.id.waveChart).drawable as BitmapDrawable).bitmap

    /**
     * single() throws unless exactly one WorkInfo is recorded under the unique name.
     */
    private fun state(name: String) =
        WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork(name).get().single().state

    @Test fun applyStoresTheLookAndRedrawsThePlacedWidget() {
        val id = Host.place(WaveWidget::class.java)
        Host.awaitWork()
        // setup() drives the activity through create, start and resume, so its form is filled
        // before the clicks.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.findViewById<Button>(R.id.btnModern).performClick()
        screen.findViewById<SeekBar>(R.id.seekAlpha).progress = 100
        screen.findViewById<CheckBox>(R.id.chkShowChart).isChecked = false
        val look = Host.app.getSharedPreferences("wave_widget_prefs", 0)
        // The colour buttons and the seek bar change only the preview.
        assertEquals(Color.argb(100, 0x1F, 0x2D, 0x3A),
            (screen.findViewById<View>(R.id.colorPreview).background as ColorDrawable).color)
        // Before Apply, nothing has been written to the preferences, so the preview alone reflects
        // the choices.
        assertFalse(look.contains("bg_color"))

        screen.findViewById<Button>(R.id.btnApply).performClick()
        Host.awaitWork()
        // The colour is saved opaque and the alpha is kept as a separate key.
        assertEquals(0xFF1F2D3A.toInt(), look.getInt("bg_color", 0))
        assertEquals(100, look.getInt("bg_alpha", 0))
        assertFalse(look.getBoolean("show_chart", true))
        val widget = Host.widget(id)
        // An alpha of 100 is 0x64 in hex, so the widget's background merges it with 1F2D3A to give
        // 0x641F2D3A.
        assertEquals(0x641F2D3A, (widget.findViewById<View>(R.id.widgetRoot).background as ColorDrawable).color)
        assertEquals(View.GONE, widget.findViewById<View>(R.id.waveChart).visibility)

        // The saved look loads into the form; a button opens the portfolio settings.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(100, again.findViewById<SeekBar>(R.id.seekAlpha).progress)
        assertFalse(again.findViewById<CheckBox>(R.id.chkShowChart).isChecked)
        again.findViewById<Button>(R.id.btnPortfolioSettings).performClick()
        // The shadow records the intent the click started, without launching the activity.
        assertEquals(PortfolioSettingsActivity::class.java.name,
            shadowOf(again).nextStartedActivity.component!!.className)
    }

    @Test fun aPlacedWidgetIsFilledFromTheMarket() {
        val id = Host.place(WaveWidget::class.java)
        Host.awaitWork()
        val widget = Host.widget(id)
        // The server answered with a breadth of 50, which lies between 40 and 60 and so gives the
        // sideways title.
        assertEquals("Рынок: Боковик", Host.text(widget, R.id.trendText))
        assertEquals("50%", Host.text(widget, R.id.percentText))
        assertEquals("83%", Host.text(widget, R.id.emaPercentText))
        // This is the number of coins in the sample: 3 of 6 rose, which gives the 50%, and 5 of 6
        // are above EMA, which is 83.3 and shows as 83%.
        assertEquals("6", Host.text(widget, R.id.waveSampleValue))
        assertEquals("За день выросли 3 из 6 монет, выше EMA — 5.", Host.text(widget, R.id.descriptionText))
        val chart = chart(id)
        // Drawn at the chart view's measured size: the default 300 dp less the 2 x 8 dp padding.
        assertEquals(284, chart.width)
        // Every pixel's colour is gathered so the test can check that each of the two expected
        // colours appears somewhere in the chart.
        val colors = (0 until chart.width).flatMap { x -> (0 until chart.height).map { y -> chart.getPixel(x, y) } }.toSet()
        assertTrue(0xFF60D8AD.toInt() in colors)
        assertTrue(0xFFE47478.toInt() in colors)
    }

    @Test fun refreshFetchesAgainAndAFailureKeepsTheData() {
        val id = Host.place(WaveWidget::class.java)
        Host.awaitWork()
        refreshAgainThenOffline(id, R.id.waveRefresh, prefs)
        assertEquals("network", prefs.getString("refresh_error", null))
        assertEquals("50%", Host.text(Host.widget(id), R.id.percentText))
        // A forced run is not retried.
        assertEquals(WorkInfo.State.SUCCEEDED, state("wave-widget-manual-v1"))
    }

    @Test fun theRefreshButtonShowsItsWordAndGivesWayToTheSpinnerWhileLoading() {
        val id = Host.place(WaveWidget::class.java)
        Host.awaitWork()
        assertRefreshButton(id, R.id.waveRefreshIcon, R.id.waveRefreshSpinner) {
            WaveWidget.updateWidget(Host.app, force = true)
        }
    }

    @Test fun anAutomaticRunThatFailsIsRetried() {
        // Stopping the server first makes the first automatic run fail. ENQUEUED with one attempt
        // means WorkManager scheduled it again, unlike the forced run above.
        Host.stopServer()
        Host.place(WaveWidget::class.java)
        Host.awaitWork()
        val run = WorkManager.getInstance(Host.app).getWorkInfosForUniqueWork("wave-widget-auto-v1").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, run.state)
        assertEquals(1, run.runAttemptCount)
    }

    @Test fun aResizeRedrawsFromTheCacheAndRemovalCancelsTheWork() {
        val id = Host.place(WaveWidget::class.java)
        Host.awaitWork()
        val before = chart(id)
        // With the server down, the redraw after the resize can only come from the cached data.
        Host.stopServer()
        Host.resize(WaveWidget::class.java, id, Bundle().apply {
            // Setting min and max to the same value pins the new size at 200 by 180 dp.
            listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH).forEach { putInt(it, 200) }
            listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).forEach { putInt(it, 180) }
        })
        val after = chart(id)
        assertTrue(after.width < before.width && after.height < before.height)
        assertEquals("50%", Host.text(Host.widget(id), R.id.percentText))

        // Disabling the last widget must cancel the periodic work.
        Host.broadcast(WaveWidget::class.java, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertEquals(WorkInfo.State.CANCELLED, state("wave-widget-periodic-v1"))
    }
}

/**
 * Holds a forced fetch open: the button's word gives way to the spinner meanwhile and comes back
 * after. Shared by both widgets' tests.
 */
fun assertRefreshButton(id: Int, word: Int, spinner: Int, fetch: () -> Unit) {
    // The widget is fetched again on each call, so every check reads the views as they are
    // rendered at that moment.
    fun view(viewId: Int) = Host.widget(id).findViewById<View>(viewId)
    Host.whileFetching(fetch) {
        assertEquals(View.GONE, view(word).visibility)
        assertEquals(View.VISIBLE, view(spinner).visibility)
    }
    // Once the fetch ends, the word is back with its text and the spinner is gone.
    assertEquals("Обновить", Host.text(Host.widget(id), word))
    assertEquals(View.VISIBLE, view(word).visibility)
    assertEquals(View.GONE, view(spinner).visibility)
}

/**
 * Taps the refresh button over a stale cache and checks that it fetched anew, then stops the
 * server and taps again, leaving the failure for the caller to check. Shared by both widgets' tests.
 */
fun refreshAgainThenOffline(id: Int, button: Int, prefs: SharedPreferences) {
    // A timestamp of 1 makes the cache stale. commit() writes synchronously, so the value is
    // stored before the click reads it.
    prefs.edit().putLong("fetched_at", 1L).commit()
    Host.widget(id).findViewById<View>(button).performClick()
    Host.awaitWork()
    // A successful fetch replaced the stale timestamp.
    assertNotEquals(1L, prefs.getLong("fetched_at", 0))

    Host.stopServer()
    Host.widget(id).findViewById<View>(button).performClick()
    Host.awaitWork()
}
