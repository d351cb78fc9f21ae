/*
 * Runs the portfolio widget's settings screen: an incoming link is forwarded, and otherwise the
 * form stores each choice in PortfolioData.prefs and calls PortfolioWidget.render so the widget
 * changes at once. Opacity and color are captured local variables that every appearance call
 * combines and saves together. Connecting validates the key and fetches on a background thread,
 * and only after that succeeds does it call PortfolioWidget.connect on the UI thread.
 * Disconnecting is immediate, and refreshStatus reads the connection state from PortfolioData.key.
 */
package com.example.widgetwavetrand

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import kotlin.concurrent.thread

class PortfolioSettingsActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A link delivered to this screen is passed on to a viewer when it is already a safe URL.
        val target = intent.data
        // The link leaves this screen only when PortfolioDisplay.safeUrl hands back the exact same
        // string; a changed or rejected result falls through to the normal settings form, and
        // finish plus return skip all setup below.
        if (target != null && PortfolioDisplay.safeUrl(target.toString()) == target.toString()) {
            startActivity(Intent(Intent.ACTION_VIEW, target))
            finish()
            return
        }

        // FLAG_SECURE keeps this window, which holds the key field, out of screenshots and the
        // recent-apps preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        // Drawing behind the system bars means the root gets no automatic insets, so the listener
        // below pads it for the bars, cutout and keyboard together, and requestApplyInsets makes
        // it run for the first layout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        setContentView(R.layout.activity_portfolio_settings)
        val root = findViewById<View>(R.id.portfolioSettingsRoot)
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or
                    WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.ime()
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(root)

        val prefs = PortfolioData.prefs(this)
        val sort = findViewById<Spinner>(R.id.portfolioSort)
        val orders = PortfolioSort.values()
        sort.adapter = ArrayAdapter(
            this,
            R.layout.portfolio_sort_item,
            orders.map { getString(it.label) },
        ).apply { setDropDownViewResource(R.layout.portfolio_sort_item) }
        // fromKey never returns null and falls back to POSITION_VALUE, so indexOf always finds a
        // position even when the stored key is missing or unknown.
        sort.setSelection(
            orders.indexOf(PortfolioSort.fromKey(prefs.getString(PortfolioSort.PREF, null)))
        )
        sort.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selected = orders[position]
                // The listener also fires for the initial selection, so the stored order is
                // compared first, and nothing is written or re-rendered when it is unchanged.
                if (PortfolioSort.fromKey(prefs.getString(PortfolioSort.PREF, null)) != selected) {
                    prefs.edit().putString(PortfolioSort.PREF, selected.key).apply()
                    PortfolioWidget.render(this@PortfolioSettingsActivity)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        val input = findViewById<EditText>(R.id.portfolioKey)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            input.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        val connect = findViewById<Button>(R.id.portfolioConnect)
        val disconnect = findViewById<Button>(R.id.portfolioDisconnect)
        val status = findViewById<TextView>(R.id.portfolioConnectionStatus)
        val preview = findViewById<View>(R.id.portfolioPreview)
        val opacity = findViewById<SeekBar>(R.id.portfolioOpacity)
        val showIcons = findViewById<CheckBox>(R.id.portfolioShowIcons)
        val previewIcon = findViewById<ImageView>(R.id.portfolioPreviewIcon)
        previewIcon.setImageBitmap(PortfolioIcons.placeholder("SOL"))

        showIcons.isChecked = prefs.getBoolean("show_icons", true)
        previewIcon.visibility = if (showIcons.isChecked) View.VISIBLE else View.GONE
        showIcons.setOnCheckedChangeListener { _, enabled ->
            prefs.edit().putBoolean("show_icons", enabled).apply()
            previewIcon.visibility = if (enabled) View.VISIBLE else View.GONE
            PortfolioWidget.render(this)
        }

        // alpha and color are mutable locals captured by the listeners below, so each control
        // saves the latest value of the other; progress is set before the listener is attached so
        // the initial assignment does not trigger a save.
        var alpha = prefs.getInt("bg_alpha", 180)
        var color = prefs.getInt("bg_color", 0xFF111111.toInt())
        opacity.progress = alpha
        opacity.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                alpha = progress
                appearance(preview, alpha, color, prefs)
            }

            override fun onStartTrackingTouch(bar: SeekBar?) = Unit
            override fun onStopTrackingTouch(bar: SeekBar?) = Unit
        })
        findViewById<Button>(R.id.portfolioClassic).setOnClickListener {
            color = 0xFF111111.toInt()
            appearance(preview, alpha, color, prefs)
        }
        findViewById<Button>(R.id.portfolioModern).setOnClickListener {
            color = 0xFF263A49.toInt()
            appearance(preview, alpha, color, prefs)
        }

        connect.setOnClickListener {
            val key = input.text.toString().trim()
            if (!PortfolioData.validKey(key)) {
                status.text = "Вставь ключ из кабинета → Портфель"
                return@setOnClickListener
            }
            // Both buttons stay disabled until the fetch thread reports back, so a second connect
            // or a disconnect cannot start while a request is still in flight.
            connect.isEnabled = false
            disconnect.isEnabled = false
            status.text = "Подключаем…"
            thread {
                try {
                    // The key is stored through PortfolioWidget.connect only after fetch succeeds,
                    // so a rejected or unreachable key is never saved.
                    val payload = PortfolioData.fetch(key)
                    runOnUiThread {
                        // The fetch can outlast the screen; once the activity is finishing or
                        // destroyed, its views are left untouched.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        try {
                            PortfolioWidget.connect(this, key, payload)
                            input.text.clear()
                            refreshStatus(status, disconnect)
                            PortfolioWidget.render(this)
                        } catch (_: Exception) {
                            status.text = "Не удалось сохранить ключ на устройстве"
                        }
                        connect.isEnabled = true
                        disconnect.isEnabled = true
                    }
                } catch (error: Exception) {
                    runOnUiThread {
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        // PortfolioData.AccessDenied gets the revoked-access message; every other
                        // exception is reported as a connection problem.
                        status.text =
                            if (error is PortfolioData.AccessDenied) {
                                "Ключ отключён или доступ к портфелю закончился"
                            } else {
                                "Нет связи с сервером. Попробуй ещё раз"
                            }
                        connect.isEnabled = true
                        disconnect.isEnabled = true
                    }
                }
            }
        }
        disconnect.setOnClickListener {
            PortfolioWidget.disconnect(this)
            input.text.clear()
            refreshStatus(status, disconnect)
            PortfolioWidget.render(this)
        }

        refreshStatus(status, disconnect)
        // This first call also writes the loaded values back and re-renders the widget every time
        // the screen opens.
        appearance(preview, alpha, color, prefs)
    }

    private fun refreshStatus(status: TextView, disconnect: Button) {
        val connected = PortfolioData.key(this) != null
        status.text = if (connected) "Портфель подключён" else "Портфель не подключён"
        disconnect.visibility = if (connected) View.VISIBLE else View.GONE
    }

    private fun appearance(preview: View, alpha: Int, color: Int, prefs: SharedPreferences) {
        // The seek bar value replaces the color's top byte: with the defaults 180 and 0xFF111111,
        // 180 shl 24 is 0xB4000000 and the masked color is 0x00111111, giving 0xB4111111.
        preview.setBackgroundColor((alpha shl 24) or (color and 0x00FFFFFF))
        prefs.edit().putInt("bg_alpha", alpha).putInt("bg_color", color).apply()
        PortfolioWidget.render(this)
    }
}
