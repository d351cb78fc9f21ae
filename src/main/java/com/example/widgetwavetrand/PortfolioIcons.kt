/*
 * Keeps 160-pixel circular logo bitmaps for portfolio positions in a 32-entry in-memory LRU backed
 * by PNG files in the app cache directory, with drawn letter placeholders for missing logos.
 * enqueue checks pending, which filters targets by file age and a per-URL cooldown kept in shared
 * preferences. If any URL is pending, it schedules the worker. The worker calls load, which
 * records each attempt, downloads and masks the image, then writes the file atomically. cached
 * serves bitmaps on the render side, and a changed pass triggers a widget re-render.
 */
package com.example.widgetwavetrand

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.util.LruCache
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.math.max

// Persistent local cache of circular asset icons keyed by the exact logo URL.
object PortfolioIcons {
    /**
     * Drawing code hard-codes 80f as the centre and radius, so it only matches while this stays
     * 160.
     */
    private const val SIZE = 160
    /**
     * Seven days in milliseconds; cached files older than this are downloaded again.
     */
    private const val MAX_AGE = 7L * 24L * 60L * 60L * 1000L
    private const val RETRY_AFTER = 5L * 60L * 1000L
    /**
     * URL bitmaps and "letter:" placeholder keys share this one 32-entry cache and evict each
     * other.
     */
    private val memory = LruCache<String, Bitmap>(32)

    // Hash producing stable filename for URL.
    private fun hash(url: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Calls mkdirs on every call, so the folder is recreated if the cache directory was cleared.
     */
    private fun folder(context: Context) = File(context.cacheDir, "portfolio-icons-v1")
        .apply { mkdirs() }

    // File path for cached icon.
    private fun file(context: Context, url: String) = File(folder(context), hash(url) + ".png")

    private fun attempts(context: Context): SharedPreferences =
        context.getSharedPreferences("portfolio_icon_attempts", Context.MODE_PRIVATE)

    // Gets cached icon from memory or disk.
    fun cached(context: Context, value: String?): Bitmap? {
        val url = PortfolioDisplay.logoUrl(value) ?: return null
        memory.get(url)?.let { return it }
        val file = file(context, url)
        val bitmap = if (file.isFile) BitmapFactory.decodeFile(file.path) else null
        // A file that exists but will not decode is deleted, so pending treats it as missing and
        // downloads it again.
        if (bitmap != null) memory.put(url, bitmap) else if (file.isFile) file.delete()
        return bitmap
    }

    // Deterministic fallback when provider/cache has no logo or download fails.
    fun placeholder(symbol: String): Bitmap {
        val letter = symbol.take(1).uppercase()
        val key = "letter:$letter"
        memory.get(key)?.let { return it }
        return Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = 0x1FFF_FFFF
            canvas.drawCircle(80f, 80f, 80f, paint)
            paint.color = PortfolioDisplay.NEUTRAL
            paint.textSize = 73.6f
            paint.typeface = Typeface.DEFAULT_BOLD
            paint.textAlign = Paint.Align.CENTER
            // ascent is negative, so subtracting half of (descent + ascent) moves the baseline
            // down to put the glyph's visual centre at y = 80.
            canvas.drawText(letter, 80f, 80f - (paint.descent() + paint.ascent()) / 2f, paint)
            memory.put(key, this)
        }
    }

    // Logo URLs eligible for download: widget placed, key set, icons enabled; capped at 100.
    private fun targets(context: Context): List<String> {
        // Without a placed widget, a key, or with icons turned off, nothing is eligible, so no
        // work is scheduled.
        if (PortfolioWidget.ids(context).isEmpty() || PortfolioData.key(context) == null ||
            !PortfolioData.prefs(context).getBoolean("show_icons", true)) return emptyList()
        return try {
            // Missing or malformed cached JSON ends up in the catch and yields no targets.
            val positions = JSONObject(PortfolioData.cache(context) ?: "{}")
                .optJSONArray("positions")
            (0 until (positions?.length() ?: 0))
                .mapNotNull { PortfolioDisplay.logoUrl(positions?.optJSONObject(it)?.optString("logo")) }
                .distinct().take(100)
        } catch (_: Exception) { emptyList() }
    }

    // Logo URLs whose cache is missing/stale and not in the retry cooldown window.
    private fun pending(context: Context): List<String> {
        val now = System.currentTimeMillis()
        val attempted = attempts(context)
        // A URL qualifies only if both checks pass. For example, a file 8 days old whose last
        // attempt was 10 minutes ago is pending. The same file last attempted 2 minutes ago is
        // not.
        return targets(context).filter { url ->
            val file = file(context, url)
            (!file.isFile || now - file.lastModified() >= MAX_AGE) &&
                now - attempted.getLong(hash(url), 0L) >= RETRY_AFTER
        }
    }

    // Schedules background icon work.
    fun enqueue(context: Context) {
        // KEEP leaves an already queued or running icon job in place instead of replacing it.
        if (pending(context).isEmpty()) return
        val request = OneTimeWorkRequest.Builder(PortfolioIconsWorker::class.java)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "portfolio-widget-icons-v1", ExistingWorkPolicy.KEEP, request)
    }

    // Downloads pending icons within a 20-second pass; returns whether any remain pending.
    fun load(context: Context, stopped: () -> Boolean): Boolean {
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut this 20-second
        // budget.
        val passDeadline = SystemClock.elapsedRealtime() + 20_000
        var changed = false
        for (url in pending(context)) {
            if (stopped() || SystemClock.elapsedRealtime() >= passDeadline ||
                !PortfolioData.prefs(context).getBoolean("show_icons", true)) break
            // The timestamp is written before downloading, so failed URLs also enter the
            // five-minute cooldown and drop out of pending.
            attempts(context).edit().putLong(hash(url), System.currentTimeMillis()).apply()
            try {
                val bitmap = PortfolioRequest.run(4_000L) { download(url) } ?: continue
                val target = file(context, url)
                // Writing to a temp file and then renaming means a partly written PNG never takes
                // the cache file's name.
                val temp = File(target.path + ".tmp")
                // check throws when compress or rename fails; the catch below drops that URL for
                // this pass.
                FileOutputStream(temp).use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                check(temp.renameTo(target))
                memory.put(url, bitmap)
                changed = true
            } catch (_: Exception) { }
        }
        if (changed) PortfolioWidget.render(context)
        // URLs attempted in this pass are in cooldown, so this is true mainly for URLs the pass
        // skipped because it was stopped or ran out of time.
        return pending(context).isNotEmpty()
    }

    // Downloads an icon without following redirects, enforces size limits, bitmap decoding, cropping, circular mask.
    private fun download(url: String): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 1_500
            connection.readTimeout = 1_500
            // With redirects off, a 3xx answer is not 200, so it returns null.
            connection.instanceFollowRedirects = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val bytes = connection.inputStream.use {
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = it.read(buffer)
                    if (read == -1) break
                    // Aborts once the body would exceed 256 KiB; the IllegalStateException reaches
                    // load's catch.
                    check(output.size() + read <= 256 * 1024)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // Undecodable bytes leave outWidth at -1, so they are rejected here.
            if (bounds.outWidth !in 1..8192 || bounds.outHeight !in 1..8192) return null
            var sample = 1
            // For a 1000x600 image, 1000/2 = 500 and 1000/4 = 250 are still at least 160, while
            // 1000/8 = 125 is not, so sample is 4 and the decode is about 250x150.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= SIZE) sample *= 2
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            val output = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
            // Center-crop: for 250x150 the scale is max(0.64, 1.067) = 1.067, giving about
            // 267x160, shifted x by about -53 to centre it.
            val scale = max(SIZE / decoded.width.toFloat(), SIZE / decoded.height.toFloat())
            val matrix = Matrix().apply {
                setScale(scale, scale)
                postTranslate(
                    (SIZE - decoded.width * scale) / 2f,
                    (SIZE - decoded.height * scale) / 2f,
                )
            }
            val shader = BitmapShader(decoded, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                .apply { setLocalMatrix(matrix) }
            // Painting a circle with the image shader both draws and masks the image, so
            // everything outside the circle stays transparent.
            Canvas(output).drawCircle(80f, 80f, 80f, Paint(Paint.ANTI_ALIAS_FLAG or
                Paint.FILTER_BITMAP_FLAG).apply { this.shader = shader })
            decoded.recycle()
            return output
        } finally {
            connection.disconnect()
        }
    }
}
