/*
 * The portfolio home-screen widget. Like WaveWidget, it turns system broadcasts and its refresh
 * button into PortfolioUpdateWorker jobs and draws every placed instance from stored preferences.
 * update fetches the portfolio for the stored key and caches it, or records a short failure
 * reason, and always redraws at the end. render draws the header, the totals, the refresh status
 * and a list served by PortfolioListService. connect and disconnect are called by the settings
 * screen. The shared flags updating and loading let only one update run at a time and swap the
 * refresh icon for a spinner while a fetch is under way.
 */
package com.example.widgetwavetrand

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class PortfolioWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        PortfolioUpdateWorker.schedule(context)
        PortfolioUpdateWorker.enqueue(context, force = false)
    }

    override fun onEnabled(context: Context) {
        PortfolioUpdateWorker.schedule(context)
    }

    override fun onDisabled(context: Context) {
        PortfolioUpdateWorker.cancel(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        when (intent.action) {
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                PortfolioUpdateWorker.schedule(context)
                PortfolioUpdateWorker.enqueue(context, force = false)
            }
            // Sent by the refresh button's PendingIntent built in render.
            REFRESH -> PortfolioUpdateWorker.enqueue(context, force = true)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        render(context)
    }

    companion object {
        const val REFRESH = "PORTFOLIO_REFRESH"
        private val updating = AtomicBoolean(false)
        private val loading = AtomicBoolean(false)

        fun ids(context: Context): IntArray =
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, PortfolioWidget::class.java))

        /**
         * Returns whether the cached portfolio was replaced. An overlapping call, a missing key or
         * a cache younger than a minute (unless forced) fetch nothing.
         */
        fun update(context: Context, force: Boolean): Boolean {
            if (!updating.compareAndSet(false, true)) return false
            try {
                val key = PortfolioData.key(context) ?: return false
                val prefs = PortfolioData.prefs(context)
                val cacheFresh = !force && PortfolioData.cache(context) != null &&
                    System.currentTimeMillis() - prefs.getLong("fetched_at", 0) < 60_000
                if (cacheFresh) return false
                loading.set(true)
                render(context)
                PortfolioData.saveCache(context, PortfolioData.fetch(key))
                PortfolioIcons.enqueue(context)
                return true
            } catch (error: Exception) {
                PortfolioData.recordFailure(context, WaveWidget.failureReason(error))
                return false
            } finally {
                loading.set(false)
                updating.set(false)
                render(context)
            }
        }

        fun render(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val prefs = PortfolioData.prefs(context)
            // Combined as the settings screen's preview combines them.
            val alpha = prefs.getInt("bg_alpha", 180)
            val color = (alpha shl 24) or (prefs.getInt("bg_color", 0xFF111111.toInt()) and 0x00FFFFFF)
            val connected = PortfolioData.key(context) != null
            val payload = if (!connected) null else try {
                JSONObject(PortfolioData.cache(context) ?: "{}")
            } catch (_: Exception) {
                null
            }
            val pnl = payload?.optDouble("total_pnl_usd")
            val pnlPercent = payload?.optDouble("total_pnl_percent")
            val status = if (connected) {
                PortfolioDisplay.refreshTime(
                    prefs.getLong("fetched_at", 0L),
                    prefs.getString("refresh_error", null),
                    loading.get(),
                )
            } else {
                "Портфель не подключён"
            }
            val ids = ids(context)
            ids.forEach { id ->
                val views = RemoteViews(context.packageName, R.layout.portfolio_widget)
                views.setInt(R.id.portfolioRoot, "setBackgroundColor", color)
                views.setTextViewText(R.id.portfolioTotalPnl, PortfolioDisplay.money(pnl))
                views.setTextColor(R.id.portfolioTotalPnl, PortfolioDisplay.changeColor(pnl))
                views.setTextViewText(R.id.portfolioTotalPercent, PortfolioDisplay.percent(pnlPercent))
                views.setTextColor(R.id.portfolioTotalPercent, PortfolioDisplay.changeColor(pnlPercent))
                views.setTextViewText(R.id.portfolioSummary, status)

                // The data URI keeps each instance's adapter intent distinct.
                val adapter = Intent(context, PortfolioListService::class.java)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                adapter.data = Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME))
                views.setRemoteAdapter(R.id.portfolioList, adapter)
                views.setEmptyView(R.id.portfolioList, R.id.portfolioEmpty)
                // Mutable, so that the rows' fill-in intents can add their link as data.
                views.setPendingIntentTemplate(R.id.portfolioList, PendingIntent.getActivity(
                    context, 5201, Intent(context, PortfolioSettingsActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                ))

                views.setViewVisibility(R.id.portfolioRefreshIcon, if (loading.get()) View.GONE else View.VISIBLE)
                views.setViewVisibility(R.id.portfolioRefreshSpinner, if (loading.get()) View.VISIBLE else View.GONE)
                val refreshIntent = Intent(context, PortfolioWidget::class.java).setAction(REFRESH)
                views.setOnClickPendingIntent(R.id.portfolioRefresh, PendingIntent.getBroadcast(
                    context, 5202, refreshIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ))
                manager.updateAppWidget(id, views)
            }
            manager.notifyAppWidgetViewDataChanged(ids, R.id.portfolioList)
        }

        /**
         * Stores the key (saveKey throws when that fails) and the payload fetched with it, then
         * schedules the updates and the icon downloads.
         */
        fun connect(context: Context, key: String, payload: String) {
            PortfolioData.saveKey(context, key)
            PortfolioData.saveCache(context, payload)
            PortfolioUpdateWorker.schedule(context)
            PortfolioIcons.enqueue(context)
        }

        fun disconnect(context: Context) {
            PortfolioData.disconnect(context)
            PortfolioUpdateWorker.cancel(context)
        }
    }
}
