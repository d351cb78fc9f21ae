/*
 * Downloads a JSON market-breadth payload over HTTP, caches it in private shared preferences and
 * turns cached JSON into a WaveSnapshot. fetch hands back the raw body only after parse accepts
 * it, so anything passed from fetch to save will parse again later. parse reports every malformed,
 * non-numeric or non-finite breadth as null rather than throwing.
 */
package com.example.widgetwavetrand

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

object WaveData {
    fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("wave_widget", Context.MODE_PRIVATE)

    /**
     * Null input becomes an empty object, which has no breadth, so it yields null like any other
     * JSON error.
     */
    fun parse(json: String?): WaveSnapshot? = try {
        val root = JSONObject(json ?: "{}")
        val breadth = root.optDouble("breadth_percent", Double.NaN)
        if (breadth.isInfinite() || breadth.isNaN()) null else {
            val arr = root.optJSONArray("wave_history")
            // Entries that are missing or not objects become null here, and WaveSeries.values
            // drops them.
            val history = (0 until (arr?.length() ?: 0)).map {
                arr?.optJSONObject(it)?.optDouble("breadth_percent", Double.NaN)
            }
            WaveSnapshot(
                title = root.optString("titleText", root.optString("trend", "—")),
                titleTone = root.optString("titleColor"),
                description = root.optString("description"),
                breadth = breadth.coerceIn(0.0, 100.0),
                ema = root.optDouble("ema_percent_up", Double.NaN).takeIf { !it.isInfinite() && !it.isNaN() }?.coerceIn(0.0, 100.0),
                sample = root.optInt("market_sample_size").takeIf { it > 0 },
                history = WaveSeries.values(history, breadth),
                stale = root.optBoolean("is_stale"),
            )
        }
    } catch (_: Exception) { null }

    fun save(context: Context, json: String) {
        // Clearing refresh_error together with the new payload ties a successful save to a cleared
        // error; apply writes asynchronously.
        prefs(context).edit().putString("cached_json", json).putLong("fetched_at", System.currentTimeMillis()).remove("refresh_error").apply()
    }

    fun fetch(): String = PortfolioRequest.run {
        val connection = URL("https://widget-host.example/api/widget/market").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 9_000
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != 200) throw PortfolioData.HttpFailure(connection.responseCode)
            // Reads the body, refusing anything larger than 256 KiB.
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // For example, 260,000 bytes already buffered plus a 4,096-byte read gives
                    // 264,096, so check throws IllegalStateException.
                    check(output.size() + read <= 262_144)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // A body that parse rejects throws here, so callers never receive an unusable payload.
            String(bytes, Charsets.UTF_8).also { check(parse(it) != null) }
        } finally {
            connection.disconnect()
        }
    }
}
