/*
 * Refreshes the portfolio widget through WorkManager with a periodic job every 15 minutes plus
 * one-time requests, all run by doWork calling PortfolioWidget.update. schedule and enqueue do
 * nothing beyond rendering unless a widget exists and a key is stored, and cancel removes all
 * three unique work names.
 */
package com.example.widgetwavetrand

import android.content.Context
import android.os.Build

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

internal class PortfolioUpdateWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    /**
     * A run that changed nothing is retried while runAttemptCount is 0 or 1, so an unforced
     * refresh runs at most three times, spaced by the linear 30-second backoff, before ending with
     * success; forced runs never retry.
     */
    override fun doWork(): Result {
        val force = inputData.getBoolean("force", false)
        val changed = PortfolioWidget.update(applicationContext, force)
        return when {
            changed || force -> Result.success()
            runAttemptCount < 2 -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        private const val PERIODIC = "portfolio-widget-periodic-v1"
        private const val REQUEST = "portfolio-widget-refresh-v1"
        private const val MANUAL = "portfolio-widget-manual-v1"

        fun schedule(context: Context) {
            if (PortfolioWidget.ids(context).isEmpty() || PortfolioData.key(context) == null) return
            val request = PeriodicWorkRequest.Builder(PortfolioUpdateWorker::class.java, 15, TimeUnit.MINUTES)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .build()
            // UPDATE changes an existing job's specification in place instead of cancelling it, so
            // repeated calls still leave a single periodic job.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.UPDATE,
                request,
            )
        }

        fun enqueue(context: Context, force: Boolean) {
            // The widget is redrawn immediately from stored data even when no request is queued
            // afterwards.
            PortfolioWidget.render(context)
            if (PortfolioWidget.ids(context).isEmpty() || PortfolioData.key(context) == null) return
            val request = OneTimeWorkRequest.Builder(PortfolioUpdateWorker::class.java)
                .setInputData(
                    Data.Builder().putBoolean("force", force).build()
                )
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .apply {
                    if (force && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()
            // KEEP drops a new request while one with the same name is pending; manual and
            // automatic refreshes use separate names so a queued automatic refresh cannot swallow
            // a manual one.
            WorkManager.getInstance(context).enqueueUniqueWork(
                if (force) MANUAL else REQUEST,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }

        fun cancel(context: Context) {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork(PERIODIC)
            workManager.cancelUniqueWork(REQUEST)
            workManager.cancelUniqueWork(MANUAL)
        }
    }
}
