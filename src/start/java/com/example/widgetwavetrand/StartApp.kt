/*
 * The start: runs the app in its host, Robolectric, and prints what a person would see. Not part
 * of the test run; README: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It opens the launcher activity, places one wave and one portfolio widget as a launcher does,
 * waits for the queued work, then prints the settings screen and both widgets.
 */
package com.example.widgetwavetrand

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Host.start()
        try {
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            println("== Settings screen (MainActivity)")
            println("opacity: ${screen.findViewById<SeekBar>(R.id.seekAlpha).progress} of 255")
            listOf(R.id.chkShowCoins, R.id.chkShowEma, R.id.chkShowSample, R.id.chkShowChart,
                R.id.chkShowDescription, R.id.chkShowRefresh).forEach {
                val box = screen.findViewById<CheckBox>(it)
                println("[${if (box.isChecked) "x" else " "}] ${box.text}")
            }

            val wave = Host.place(WaveWidget::class.java)
            val portfolio = Host.place(PortfolioWidget::class.java)
            Host.awaitWork()

            val waveView = Host.widget(wave)
            println("== Wave widget")
            println(Host.text(waveView, R.id.trendText) + "  [" + Host.text(waveView, R.id.waveRefreshIcon) + "]")
            println("coins up: ${Host.text(waveView, R.id.percentText)}, above EMA: " +
                "${Host.text(waveView, R.id.emaPercentText)}, sample: ${Host.text(waveView, R.id.waveSampleValue)}")
            println(Host.text(waveView, R.id.descriptionText))
            val chart = (waveView.findViewById<ImageView>(R.id.waveChart).drawable as? BitmapDrawable)?.bitmap
            println("chart: ${chart?.let { "${it.width} x ${it.height} px" } ?: "none"}")

            val portfolioView = Host.widget(portfolio)
            println("== Portfolio widget")
            println(Host.text(portfolioView, R.id.portfolioTitle) + ": " + Host.text(portfolioView, R.id.portfolioSummary) +
                "  [" + Host.text(portfolioView, R.id.portfolioRefreshIcon) + "]")
            println("total: ${Host.text(portfolioView, R.id.portfolioTotalPnl)} ${Host.text(portfolioView, R.id.portfolioTotalPercent)}")
            if (portfolioView.findViewById<View>(R.id.portfolioEmpty).visibility == View.VISIBLE) {
                println(Host.text(portfolioView, R.id.portfolioEmpty))
            }
        } finally {
            Host.stop()
        }
    }
}
