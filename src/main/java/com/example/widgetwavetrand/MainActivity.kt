/*
 * Lets the user choose the widget's background colour, its opacity and which content blocks it
 * shows, and stores these choices in the wave_widget_prefs preferences. onCreate loads the saved
 * values into the color and alpha fields and the checkboxes. The seek bar and the two colour
 * buttons change only those fields and the preview swatch, so nothing is stored until Apply is
 * pressed. Apply writes all eight values in one edit and then calls updateWidget, which asks every
 * placed WaveWidget instance to redraw. A separate button opens PortfolioSettingsActivity.
 */
package com.example.widgetwavetrand

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : Activity() {

    /**
     * Working colour selection; only its RGB channels are used, because updatePreview replaces its
     * alpha with the alpha field.
     */
    private var color = Color.BLACK
    /**
     * Working opacity, used as the alpha channel by Color.argb, so values outside 0..255 would not
     * give a valid colour.
     */
    private var alpha = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws the layout behind the system bars, so the insets listener below has to pad the
        // root view by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        setContentView(R.layout.activity_main)
        val root = findViewById<View>(R.id.waveSettingsRoot)
        // Padding covers the system bars, the display cutout and the keyboard, so the Apply button
        // stays reachable while a keyboard is open; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val system = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            view.setPadding(system.left, system.top, system.right, system.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(root)
        findViewById<Button>(R.id.btnPortfolioSettings).setOnClickListener {
            startActivity(Intent(this, PortfolioSettingsActivity::class.java))
        }

        val prefs = getSharedPreferences("wave_widget_prefs", MODE_PRIVATE)
        // These stored values replace the field defaults; the same defaults (black, 200) apply
        // before the first Apply.
        color = prefs.getInt("bg_color", Color.BLACK)
        alpha = prefs.getInt("bg_alpha", 200)

        // --- Чекбоксы блоков ---
        val showCoins = prefs.getBoolean("show_coins", true)
        val showSample = prefs.getBoolean("show_sample", true)
        val showEma = prefs.getBoolean("show_ema", true)
        val showChart = prefs.getBoolean("show_chart", true)
        val showDescription = prefs.getBoolean("show_description", true)
        val showRefresh = prefs.getBoolean("show_refresh", true)

        val seek = findViewById<SeekBar>(R.id.seekAlpha)
        val btnClassic = findViewById<Button>(R.id.btnClassic)
        val btnModern = findViewById<Button>(R.id.btnModern)
        val btnApply = findViewById<Button>(R.id.btnApply)
        val preview = findViewById<View>(R.id.colorPreview)

        // --- Чекбоксы ---
        val chkShowCoins = findViewById<CheckBox>(R.id.chkShowCoins)
        val chkShowSample = findViewById<CheckBox>(R.id.chkShowSample)
        val chkShowEma = findViewById<CheckBox>(R.id.chkShowEma)
        val chkShowChart = findViewById<CheckBox>(R.id.chkShowChart)
        val chkShowDescription = findViewById<CheckBox>(R.id.chkShowDescription)
        val chkShowRefresh = findViewById<CheckBox>(R.id.chkShowRefresh)

        // Восстанавливаем состояние чекбоксов
        chkShowCoins.isChecked = showCoins
        chkShowSample.isChecked = showSample
        chkShowEma.isChecked = showEma
        chkShowChart.isChecked = showChart
        chkShowDescription.isChecked = showDescription
        chkShowRefresh.isChecked = showRefresh

        fun updatePreview() {
            preview.setBackgroundColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)))
        }

        val classicColor = Color.BLACK
        val modernColor = Color.parseColor("#1F2D3A")

        // Set before the listener is attached, so onProgressChanged does not fire here; the final
        // updatePreview call draws the first swatch.
        seek.progress = alpha
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // User drags and programmatic changes both update alpha, because fromUser is
                // ignored.
                alpha = progress
                updatePreview()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        btnClassic.setOnClickListener {
            color = classicColor
            updatePreview()
        }
        btnModern.setOnClickListener {
            color = modernColor
            updatePreview()
        }

        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // broadcast that follows sees the new values within this process.
        btnApply.setOnClickListener {
            prefs.edit()
                .putInt("bg_color", color)
                .putInt("bg_alpha", alpha)
                // сохраняем видимость блоков
                .putBoolean("show_coins", chkShowCoins.isChecked)
                .putBoolean("show_sample", chkShowSample.isChecked)
                .putBoolean("show_ema", chkShowEma.isChecked)
                .putBoolean("show_chart", chkShowChart.isChecked)
                .putBoolean("show_description", chkShowDescription.isChecked)
                .putBoolean("show_refresh", chkShowRefresh.isChecked)
                .apply()
            updateWidget()
        }

        updatePreview()
    }

    /**
     * Collects the ids of every placed WaveWidget and sends ACTION_APPWIDGET_UPDATE with them;
     * when no widget is placed the id array is empty.
     */
    private fun updateWidget() {
        val manager = AppWidgetManager.getInstance(this)
        val widgetIds = manager.getAppWidgetIds(ComponentName(this, WaveWidget::class.java))
        val intent = Intent(this, WaveWidget::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds)
        sendBroadcast(intent)
    }
}
