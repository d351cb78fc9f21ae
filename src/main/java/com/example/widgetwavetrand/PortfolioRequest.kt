/*
 * Runs a blocking request on its own daemon thread and waits at most the timeout, 12 seconds by
 * default. A failing request rethrows its own cause.
 */
package com.example.widgetwavetrand

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object PortfolioRequest {
    fun <T> run(timeoutMillis: Long = 12_000L, request: () -> T): T {
        val worker = Executors.newSingleThreadExecutor { task -> Thread(task, "portfolio-widget-request").apply { isDaemon = true } }
        val future = worker.submit<T> { request() }
        return try {
            future.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (error: ExecutionException) {
            throw error.cause ?: error
        } catch (error: InterruptedException) {
            // Restores the interrupt flag before rethrowing.
            Thread.currentThread().interrupt()
            throw error
        } finally {
            // This runs on success, failure or timeout, so the worker never outlives the call.
            future.cancel(true)
            worker.shutdownNow()
        }
    }
}
