/*
 * Refreshes the widget through WorkManager, either on a fifteen-minute periodic schedule that
 * needs a network or as one-off automatic or forced runs. Every run passes the force flag from its
 * input data to WaveWidget.updateWidget and turns the outcome into retry or success. Nothing is
 * scheduled while WaveWidget.ids is empty.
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

class WaveUpdateWorker(
    context: Context,
    parameters: WorkerParameters
) : Worker(context, parameters) {
    /**
     * A failed automatic run retries at runAttemptCount 0 and 1. At 2, or on any forced run,
     * success is reported whatever updateWidget returned.
     */
    override fun doWork(): Result {
        val force = inputData.getBoolean("force", false)
        val complete = WaveWidget.updateWidget(applicationContext, force)
        // Only automatic updates are retried, and at most twice
        return if (!complete && !force && runAttemptCount < 2) Result.retry() else Result.success()
    }
    companion object {
    private const val AUTO = "wave-widget-auto-v1"
    private const val MANUAL = "wave-widget-manual-v1"
    private const val PERIODIC = "wave-widget-periodic-v1"
    fun schedule(context: Context) {
        if (WaveWidget.ids(context).isEmpty()) return
        // The initial delay matches the period, so the first periodic run does not fire at once.
        val request = PeriodicWorkRequest.Builder(WaveUpdateWorker::class.java, 15, TimeUnit.MINUTES)
            .setInitialDelay(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                30,
                TimeUnit.SECONDS
            )
            .build()
        // KEEP leaves an existing periodic schedule untouched, so repeat calls do not reset its
        // timing.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun enqueue(context: Context, force: Boolean) {
        // Rendering comes before the widget check, so it happens even when nothing is queued.
        WaveWidget.render(context)
        if (WaveWidget.ids(context).isEmpty()) return
        val input = Data.Builder().putBoolean("force", force).build()
        val builder = OneTimeWorkRequest.Builder(WaveUpdateWorker::class.java)
        builder.setInputData(input)
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                30,
                TimeUnit.SECONDS
            )
        // Forced runs ask to be expedited and fall back to ordinary work when out of quota.
        if (force && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }
        // Separate names keep a queued automatic run from blocking a forced one. KEEP ignores a
        // new request whose name is still pending.
        WorkManager.getInstance(context).enqueueUniqueWork(
            if (force) MANUAL else AUTO,
            ExistingWorkPolicy.KEEP,
            builder.build()
        )
    }

    /**
     * Each of the three unique names is cancelled separately.
     */
    fun cancel(context: Context) {
        val manager = WorkManager.getInstance(context)
        manager.cancelUniqueWork(PERIODIC)
        manager.cancelUniqueWork(AUTO)
        manager.cancelUniqueWork(MANUAL)
    }
    }
}
