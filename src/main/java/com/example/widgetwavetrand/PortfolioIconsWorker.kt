/*
 * Runs one time-limited icon download pass in the background, passing isStopped so the pass ends
 * early when the work is cancelled.
 */
package com.example.widgetwavetrand

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

// Background download of uncached circular logos; the work is retried while fewer than three attempts have run.
class PortfolioIconsWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    // Loads remaining icons, retries if uncached icons remain, otherwise succeeds.
    override fun doWork(): Result {
        val pending = PortfolioIcons.load(applicationContext) { isStopped }
        // runAttemptCount starts at 0, so retry follows runs 0, 1 and 2, giving at most four runs
        // before success is reported.
        return if (pending && runAttemptCount < 3) Result.retry() else Result.success()
    }
}
