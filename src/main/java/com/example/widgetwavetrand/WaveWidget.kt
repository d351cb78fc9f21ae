/*
 * Keeps the home-screen widget in sync with cached market data, turning system broadcasts and the
 * refresh button into WaveUpdateWorker jobs and drawing every placed instance from stored
 * preferences. updateWidget decides whether the cached JSON is recent enough, otherwise fetches
 * and saves new data, and records a short failure reason. It always redraws at the end. render
 * rebuilds each widget's RemoteViews from the cache and display prefs, using WaveLayout for sizing
 * and chartBounds for the chart bitmap size. The shared flags updating and loading let only one
 * update run at a time and swap the refresh icon for a spinner while a fetch is under way.
 */
package com.example.widgetwavetrand

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.RemoteViews
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class WaveWidget : AppWidgetProvider() {

    /**
     * Cancels any alarm-based schedule first, then sets up periodic work and queues one immediate
     * non-forced run.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        cancelLegacyAlarm(context)
        WaveUpdateWorker.schedule(context)
        WaveUpdateWorker.enqueue(context, force = false)
    }

    /**
     * Runs when the first instance is placed; it only sets up the periodic schedule and queues no
     * immediate run here.
     */
    override fun onEnabled(context: Context) {
        WaveUpdateWorker.schedule(context)
    }

    /**
     * Runs when the last instance is removed, so both the alarm path and the worker schedule are
     * stopped.
     */
    override fun onDisabled(context: Context) {
        cancelLegacyAlarm(context)
        WaveUpdateWorker.cancel(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base call must come first so standard widget broadcasts still reach onUpdate,
        // onEnabled and the other callbacks; the when below only adds handling for extra actions.
        super.onReceive(context, intent)

        when (intent.action) {
            // After an app update or an auto-update broadcast, scheduling is rebuilt the same way
            // as in onUpdate.
            Intent.ACTION_MY_PACKAGE_REPLACED,
            ACTION_AUTO_UPDATE -> {
                cancelLegacyAlarm(context)
                WaveUpdateWorker.schedule(context)
                WaveUpdateWorker.enqueue(context, force = false)
            }
            // REFRESH is sent by the refresh button's PendingIntent built in render, and forces a
            // network run.
            REFRESH -> WaveUpdateWorker.enqueue(context, force = true)
            // Unlocking the device only redraws from the cache, with no network work.
            Intent.ACTION_USER_PRESENT -> render(context)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // Sizes come from the widget options, so a resize only needs a redraw.
        render(context)
    }

    companion object {
        const val ACTION_AUTO_UPDATE = "WIDGET_AUTO_UPDATE"
        const val REFRESH = "WIDGET_REFRESH"
        /**
         * updating lets only one updateWidget call run at a time; loading is read by render to
         * choose between the refresh icon and the spinner.
         */
        private val updating = AtomicBoolean(false)
        private val loading = AtomicBoolean(false)

        fun ids(context: Context): IntArray =
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, WaveWidget::class.java))

        fun updateWidget(context: Context, force: Boolean = false): Boolean {
            // A call that overlaps a running update returns true at once and does nothing.
            if (!updating.compareAndSet(false, true)) return true
            try {
                val widgetIds = ids(context)
                // With no placed widgets there is nothing to refresh, and the finally block still
                // resets both flags.
                if (widgetIds.isEmpty()) return true

                val prefs = WaveData.prefs(context)
                val cached = prefs.getString("cached_json", null)
                // A missing cache parses as an empty object and a malformed one throws, so both
                // count as lacking history and force a fetch.
                val cacheHasHistory = try {
                    JSONObject(cached ?: "{}").has("wave_history")
                } catch (_: Exception) {
                    false
                }
                // Skip the network when a current-format cache is younger than a minute
                val cacheFresh = !force && cacheHasHistory &&
                    System.currentTimeMillis() - prefs.getLong("fetched_at", 0) < 60_000

                // Example: cache with history fetched 30 s ago and force false gives cacheFresh
                // true, so no fetch. A missing fetched_at reads as 0, which makes the cache look
                // stale.
                if (!cacheFresh) {
                    // The spinner is drawn before the blocking fetch so it stays visible while the
                    // request runs on the caller's thread.
                    loading.set(true)
                    render(context)
                    WaveData.save(context, WaveData.fetch())
                }
            } catch (error: Exception) {
                WaveData.prefs(context).edit().putString("refresh_error", failureReason(error)).apply()
                // The finally block runs before this return, so the flags are cleared and the
                // widget is redrawn even on failure.
                return false
            } finally {
                // This runs on every exit path, including the early returns, so neither flag can
                // stay set and the last render shows the spinner hidden.
                loading.set(false)
                updating.set(false)
                render(context)
            }
            return true
        }

        // The short failure reason stored as refresh_error; PortfolioWidget.update shares it.
        // SocketTimeoutException is an IOException, so the timeout branch must come before the
        // IOException branch or timeouts would be reported as "network". An HttpFailure with
        // status 429 maps to "limited" and any other status to "server".
        fun failureReason(error: Exception) = when {
            error is TimeoutException ||
                error is SocketTimeoutException -> "timeout"
            error is PortfolioData.HttpFailure ->
                if (error.status == 429) "limited" else "server"
            error is IOException -> "network"
            else -> "unavailable"
        }

        fun render(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val prefs = WaveData.prefs(context)
            val data = WaveData.parse(prefs.getString("cached_json", null))
            val widgetPrefs = context.getSharedPreferences("wave_widget_prefs", Context.MODE_PRIVATE)
            val alpha = widgetPrefs.getInt("bg_alpha", 180).coerceIn(0, 255)
            val baseColor = widgetPrefs.getInt("bg_color", 0xFF111111.toInt())
            // Infix and/or apply left to right, so the user alpha replaces the top byte. Example:
            // base 0xFF111111 with alpha 180 (0xB4) gives 0xB4111111.
            val color = baseColor and 0x00FFFFFF or (alpha shl 24)
            val density = context.resources.displayMetrics.density

            ids(context).forEach { id ->
                val options = manager.getAppWidgetOptions(id)
                // In portrait, the launcher's min-width and max-height options describe the
                // portrait size; landscape uses the other pair. Defaults are 300 and 250 dp when a
                // key is absent.
                val portrait = context.resources.configuration.orientation ==
                    android.content.res.Configuration.ORIENTATION_PORTRAIT
                val widgetWidth = options.getInt(
                    if (portrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
                    300,
                )
                val widgetHeight = options.getInt(
                    if (portrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT,
                    250,
                )
                val views = RemoteViews(context.packageName, R.layout.wave_widget)
                views.setInt(R.id.widgetRoot, "setBackgroundColor", color)
                val prefix = "Рынок: "
                val trend = SpannableString(prefix + (data?.title ?: "—"))
                // Only the title after the prefix is tinted; the prefix keeps the layout's text
                // color.
                trend.setSpan(
                    ForegroundColorSpan(WaveSeries.titleColor(data?.titleTone.orEmpty())),
                    prefix.length,
                    trend.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                views.setTextViewText(R.id.trendText, trend)

                val showCoins = widgetPrefs.getBoolean("show_coins", true)
                val showEma = widgetPrefs.getBoolean("show_ema", true)
                val showSample = widgetPrefs.getBoolean("show_sample", true)
                val showRefresh = widgetPrefs.getBoolean("show_refresh", true)
                // This only tells the layout measurer that a metrics row is wanted; the row's
                // actual visibility comes from layout.metricsVisible.
                val showMetrics = showCoins || showEma || showSample
                val layout = WaveLayout.measure(
                    width = widgetWidth,
                    height = widgetHeight,
                    metrics = showMetrics,
                    description = widgetPrefs.getBoolean("show_description", true) &&
                        !data?.description.isNullOrBlank(),
                    refresh = showRefresh,
                    fontScale = context.resources.configuration.fontScale,
                )
                // Layout values are in dp and are converted to pixels. Example: 8 dp at density
                // 2.75 gives 22 px.
                val horizontalPadding = (8 * density).toInt()
                val verticalPadding = (layout.verticalPadding * density).toInt()
                views.setViewPadding(
                    R.id.widgetRoot,
                    horizontalPadding,
                    verticalPadding,
                    horizontalPadding,
                    verticalPadding,
                )
                views.setViewPadding(
                    R.id.waveChart,
                    0,
                    (layout.chartGap * density).toInt(),
                    0,
                    0,
                )
                views.setInt(R.id.trendText, "setMaxLines", layout.titleLines)
                views.setViewVisibility(R.id.waveRefresh, if (showRefresh) View.VISIBLE else View.GONE)
                views.setViewVisibility(R.id.waveMetrics, if (layout.metricsVisible) View.VISIBLE else View.GONE)
                listOf(
                    R.id.coinsBlock to showCoins,
                    R.id.emaBlock to showEma,
                    R.id.sampleBlock to showSample,
                ).forEach { (view, visible) ->
                    views.setViewVisibility(view, if (visible) View.VISIBLE else View.GONE)
                }
                // The first divider separates coins from whichever metric follows it, and the
                // second only separates ema from sample. Example: coins and sample on with ema off
                // shows only the first divider.
                views.setViewVisibility(R.id.waveDividerOne, if (showCoins && (showEma || showSample)) View.VISIBLE else View.GONE)
                views.setViewVisibility(R.id.waveDividerTwo, if (showEma && showSample) View.VISIBLE else View.GONE)
                listOf(R.id.waveCoinsLabel, R.id.waveEmaLabel, R.id.waveSampleLabel).forEach { id ->
                    views.setViewVisibility(id, if (layout.metricLabels) View.VISIBLE else View.GONE)
                }

                // toInt truncates, so a breadth of 67.9 shows as "67%"; with no data every metric
                // shows a dash.
                views.setTextViewText(R.id.percentText, data?.let { "${it.breadth.toInt()}%" } ?: "—")
                views.setTextColor(R.id.percentText, WaveSeries.percentColor(data?.breadth))
                views.setTextViewText(R.id.emaPercentText, data?.ema?.let { "${it.toInt()}%" } ?: "—")
                views.setTextColor(R.id.emaPercentText, WaveSeries.percentColor(data?.ema))
                views.setTextViewText(R.id.waveSampleValue, data?.sample?.toString() ?: "—")
                val showDescription = layout.descriptionLines > 0
                views.setViewVisibility(
                    R.id.waveDescriptionBlock,
                    if (showDescription) View.VISIBLE else View.GONE,
                )
                views.setTextViewText(R.id.descriptionText, data?.description ?: "")
                // Clamped to at least 1 so the text view still gets a positive line count while
                // its block is hidden.
                views.setInt(R.id.descriptionText, "setMaxLines", layout.descriptionLines.coerceAtLeast(1))

                val showChart = data != null && widgetPrefs.getBoolean("show_chart", true)
                views.setViewVisibility(R.id.waveChart, if (showChart) View.VISIBLE else View.GONE)
                // Any chart click handler is cleared, just as for trendText below, so only the
                // refresh button responds to taps.
                views.setOnClickPendingIntent(R.id.waveChart, null)
                if (showChart) {
                    // The bitmap is drawn at the chart view's measured pixel size, so the launcher
                    // does not have to scale it.
                    val (chartWidth, chartHeight) = chartBounds(
                        context = context,
                        views = views,
                        widgetWidth = widgetWidth,
                        widgetHeight = widgetHeight,
                        layout = layout,
                        density = density,
                    )
                    views.setImageViewBitmap(
                        R.id.waveChart,
                        WaveChart.draw(data.history, chartWidth, chartHeight, density),
                    )
                    views.setContentDescription(
                        R.id.waveChart,
                        "История ширины рынка за неделю. Сейчас ${data.breadth.toInt()}%",
                    )
                } else {
                    views.setImageViewBitmap(R.id.waveChart, null)
                }
                views.setViewVisibility(R.id.waveRefreshIcon, if (loading.get()) View.GONE else View.VISIBLE)
                views.setViewVisibility(R.id.waveRefreshSpinner, if (loading.get()) View.VISIBLE else View.GONE)
                // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                // every instance and every redraw. FLAG_IMMUTABLE is required for PendingIntents
                // on Android 12 and later.
                val refreshIntent = Intent(context, WaveWidget::class.java).setAction(REFRESH)
                views.setOnClickPendingIntent(R.id.waveRefresh, PendingIntent.getBroadcast(
                    context, 5101, refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ))
                views.setOnClickPendingIntent(R.id.trendText, null)

                manager.updateAppWidget(id, views)
            }
        }

        // Inflates the layout on the main thread to measure the chart's real size;
        // falls back to an estimate if that doesn't finish within a second.
        private fun chartBounds(
            context: Context,
            views: RemoteViews,
            widgetWidth: Int,
            widgetHeight: Int,
            layout: WaveLayout.Size,
            density: Float,
        ): Pair<Int, Int> {
            // Applying the RemoteViews inflates a real view tree, which is measured exactly at the
            // widget's pixel size. The chart's content size excludes the padding set earlier,
            // including the chartGap top padding.
            val measureViews = Callable {
                val inflated = views.apply(context, null)
                val widthSpec = View.MeasureSpec.makeMeasureSpec(
                    (widgetWidth * density).toInt().coerceAtLeast(1),
                    View.MeasureSpec.EXACTLY,
                )
                val heightSpec = View.MeasureSpec.makeMeasureSpec(
                    (widgetHeight * density).toInt().coerceAtLeast(1),
                    View.MeasureSpec.EXACTLY,
                )
                inflated.measure(widthSpec, heightSpec)
                val chart = inflated.findViewById<View>(R.id.waveChart)
                (chart.measuredWidth - chart.paddingLeft - chart.paddingRight).coerceAtLeast(1) to
                    (chart.measuredHeight - chart.paddingTop - chart.paddingBottom).coerceAtLeast(1)
            }
            val task = FutureTask(measureViews)
            // Inflating and measuring views must happen on the main thread. On that thread the
            // task runs inline; otherwise it is posted there while this thread waits.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run()
            } else {
                Handler(Looper.getMainLooper()).post(task)
            }
            // The 16 dp covers the two 8 dp horizontal paddings. Example: widgetWidth 300 at
            // density 2 gives a width of 568 px, with the height taken from layout.chartHeight.
            val fallback = ((widgetWidth - 16) * density).toInt() to (layout.chartHeight * density).toInt()
            val (width, height) = try {
                // Waits at most one second. A timeout or an exception thrown by the measurement
                // cancels the task without interrupting it and falls back to the estimate.
                task.get(1, TimeUnit.SECONDS)
            } catch (_: Exception) {
                task.cancel(false)
                fallback
            }
            // Both sides are clamped to 1–1200 px, which bounds the bitmap size whichever path
            // produced them.
            return width.coerceIn(1, 1200) to height.coerceIn(1, 1200)
        }

        fun cancelLegacyAlarm(context: Context) {
            // With FLAG_NO_CREATE the call returns null instead of creating anything when no
            // PendingIntent with this request code, component and action exists, so the alarm is
            // cancelled only when one is found.
            val pending = PendingIntent.getBroadcast(
                context, 357753,
                Intent(context, WaveWidget::class.java).setAction(ACTION_AUTO_UPDATE),
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pending != null) (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
        }
    }
}
