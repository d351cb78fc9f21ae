/*
 * Stores an access key encrypted with an RSA key pair held in the Android keystore, and fetches
 * and caches a JSON portfolio for that key. saveKey validates the key, encrypts it with the
 * keystore certificate's public key and writes it along with clearing the old cache; key reverses
 * this and returns null on any failure. fetch sends the key as a bearer token, maps status codes
 * to exceptions, limits and checks the body, and returns it as raw text. The caller stores a
 * success with saveCache or an error with recordFailure; disconnect removes every stored entry.
 */
package com.example.widgetwavetrand

import android.content.Context
import android.content.SharedPreferences
import android.security.KeyPairGeneratorSpec
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Calendar
import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal
import org.json.JSONObject

object PortfolioData {
    const val PREFS = "portfolio_widget_private"
    private const val ALIAS = "cryptosignal_portfolio_widget"
    /**
     * Whole-string match: "csw_" followed by exactly 64 lowercase hex digits, which makes 68 UTF-8
     * bytes.
     */
    private val keyPattern = Regex("csw_[a-f0-9]{64}")

    class AccessDenied : Exception()
    class HttpFailure(val status: Int) : Exception()

    fun validKey(key: String) = keyPattern.matches(key)
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Synchronized so that two concurrent first calls cannot both generate a pair under the alias.
     * The pair is created once, with a 2048-bit RSA key and a certificate valid for 30 years from
     * creation.
     */
    @Synchronized private fun keyStore(context: Context): KeyStore {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!store.containsAlias(ALIAS)) {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance().apply { add(Calendar.YEAR, 30) }
            val spec = KeyPairGeneratorSpec.Builder(context.applicationContext)
                .setAlias(ALIAS)
                .setKeySize(2048)
                .setSubject(X500Principal("CN=Portfolio widget"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.time)
                .setEndDate(end.time)
                .build()
            KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
                initialize(spec)
                generateKeyPair()
            }
        }
        return store
    }

    fun saveKey(context: Context, key: String) {
        // Throws IllegalArgumentException for a malformed key before anything is encrypted.
        require(validKey(key))
        // A 68-byte key fits within the 245-byte limit of a single PKCS#1 block for a 2048-bit RSA
        // key.
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.ENCRYPT_MODE, keyStore(context).getCertificate(ALIAS).publicKey)
        }
        val encrypted = Base64.encodeToString(
            cipher.doFinal(key.toByteArray(Charsets.UTF_8)),
            Base64.NO_WRAP
        )
        // commit() writes synchronously and check throws IllegalStateException if the write fails.
        // The cached JSON is removed so that data fetched for an earlier key is not shown under
        // the new one.
        check(prefs(context).edit()
            .putString("connection", encrypted)
            .remove("cached_json")
            .commit())
    }

    /**
     * Returns null when no key is stored, when decryption fails, or when the decrypted text no
     * longer matches the pattern. Every exception is caught, so callers cannot tell a missing key
     * from an unreadable one.
     */
    fun key(context: Context): String? = try {
        val encrypted = prefs(context).getString("connection", null) ?: return null
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.DECRYPT_MODE, keyStore(context).getKey(ALIAS, null))
        }
        String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), Charsets.UTF_8)
            .takeIf(::validKey)
    } catch (_: Exception) {
        null
    }

    fun disconnect(context: Context) {
        prefs(context).edit()
            .remove("connection")
            .remove("cached_json")
            .remove("fetched_at")
            .remove("refresh_error")
            .apply()
    }

    fun cache(context: Context) = prefs(context).getString("cached_json", null)

    fun saveCache(context: Context, json: String) {
        prefs(context).edit()
            .putString("cached_json", json)
            .putLong("fetched_at", System.currentTimeMillis())
            .remove("refresh_error")
            .apply()
    }

    /**
     * Only the error text changes; the last cached JSON and fetched_at are kept.
     */
    fun recordFailure(context: Context, reason: String) {
        prefs(context).edit().putString("refresh_error", reason).apply()
    }

    fun fetch(key: String): String = PortfolioRequest.run { fetchResponse(key) }

    private fun fetchResponse(key: String): String {
        // The key is validated again because it is placed directly into the Authorization header.
        require(validKey(key))
        val connection = URL("https://portfolio.example/api/widget/portfolio?lang=ru")
            .openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 5_000
            connection.readTimeout = 9_000
            // With redirects not followed, a 3xx response ends in HttpFailure carrying that
            // status.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer $key")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "CryptoSignal-PortfolioWidget/2")
            // Reading responseCode sends the request; 401 and 403 become AccessDenied and every
            // other non-200 code becomes HttpFailure.
            when (val code = connection.responseCode) {
                200 -> Unit
                401, 403 -> throw AccessDenied()
                else -> throw HttpFailure(code)
            }
            // Body is capped at 256 KiB
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // Throws IllegalStateException before writing the chunk that would pass the
                    // cap. For example, 260,000 bytes already read plus a 4096-byte chunk gives
                    // 264,096, which fails.
                    check(output.size() + read <= 262_144)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }.toString(Charsets.UTF_8)
            val json = JSONObject(body)
            // Invalid JSON makes the JSONObject constructor throw JSONException, and a version
            // other than 1 or a missing positions array fails this check. On success the unparsed
            // body is returned.
            check(json.optInt("version") == 1 && json.optJSONArray("positions") != null)
            return body
        } finally {
            // Runs on every path, including the thrown status and size errors.
            connection.disconnect()
        }
    }
}
