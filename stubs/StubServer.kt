/*
 * Stand-in for the three hosts the app calls, which these machines lack: the market server
 * (widget-host.example), the portfolio server (portfolio.example) and the logo host (app.example).
 * One in-process HTTPS server on the loopback address, port 443; the run's hosts file points those
 * names here and its trust store holds the certificate the build made (pom.xml). Every answer is
 * computed on each request from the data files: market.csv (daily closes of a few coins),
 * portfolio.csv (holdings per access key) and logos.csv (the colour of each coin's logo).
 */
package com.example.widgetwavetrand.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val data: File) {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
        server.createContext("/api/widget/market") { it.reply(200, market().toString().toByteArray()) }
        server.createContext("/api/widget/portfolio") { exchange ->
            val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val answer = portfolio(key.orEmpty())
            if (answer == null) exchange.reply(401, ByteArray(0)) else exchange.reply(200, answer.toString().toByteArray())
        }
        server.createContext("/logos/") { exchange ->
            val symbol = exchange.requestURI.path.removePrefix("/logos/").removeSuffix(".png")
            val color = rows("logos.csv").firstOrNull { it[0] == symbol }?.get(1)?.toInt(16)
            if (color == null) exchange.reply(404, ByteArray(0)) else exchange.reply(200, logo(color))
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun HttpExchange.reply(status: Int, body: ByteArray) {
        responseHeaders.add("Content-Type", if (requestURI.path.endsWith(".png")) "image/png" else "application/json")
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }

    private fun rows(name: String): List<List<String>> = File(data, name).readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split(',').map(String::trim) }

    /** Symbol to its daily closes, oldest first. */
    private fun prices(): Map<String, List<Double>> =
        rows("market.csv").associate { it[0] to it.drop(1).map(String::toDouble) }

    /**
     * One history point a day: the share of coins that closed above the day before. The EMA share
     * counts the coins whose last close is above their exponential average over the whole file.
     */
    private fun market(): JSONObject {
        val prices = prices().values
        val days = prices.minOf { it.size }
        val history = (1 until days).map { day -> 100.0 * prices.count { it[day] > it[day - 1] } / prices.size }
        val aboveEma = prices.count { closes ->
            val weight = 2.0 / (closes.size + 1)
            closes.last() > closes.drop(1).fold(closes.first()) { ema, close -> ema + weight * (close - ema) }
        }
        val breadth = history.last()
        val (title, tone) = when {
            breadth >= 60 -> "Рост" to "green"
            breadth <= 40 -> "Падение" to "red"
            else -> "Боковик" to "yellow"
        }
        return JSONObject()
            .put("breadth_percent", breadth)
            .put("ema_percent_up", 100.0 * aboveEma / prices.size)
            .put("market_sample_size", prices.size)
            .put("wave_history", JSONArray(history.map { JSONObject().put("breadth_percent", it) }))
            .put("titleText", title)
            .put("titleColor", tone)
            .put("description", "За день выросли ${prices.count { it[days - 1] > it[days - 2] }} из ${prices.size} монет, " +
                "выше EMA — $aboveEma.")
            .put("is_stale", false)
    }

    private class Holding(val symbol: String, val price: Double, val value: Double, val cost: Double)

    /** Null for a key that holds nothing, which the server answers with 401. */
    private fun portfolio(key: String): JSONObject? {
        val holdings = rows("portfolio.csv").filter { it[0] == key }
        if (holdings.isEmpty()) return null
        val last = prices().mapValues { it.value.last() }
        val positions = holdings.map { (_, symbol, amount, buy) ->
            val price = last.getValue(symbol)
            Holding(symbol, price, amount.toDouble() * price, amount.toDouble() * buy.toDouble())
        }.sortedByDescending { it.value }
        val value = positions.sumOf { it.value }
        val cost = positions.sumOf { it.cost }
        return JSONObject()
            .put("version", 1)
            .put("positions", JSONArray(positions.map {
                JSONObject()
                    .put("symbol", it.symbol)
                    .put("logo", "https://app.example/logos/${it.symbol}.png")
                    .put("price", it.price)
                    .put("pnl_percent", (it.value / it.cost - 1) * 100)
                    .put("pnl_usd", it.value - it.cost)
                    .put("url", "https://app.example/cabinet/portfolio/${it.symbol}")
            }))
            .put("total_value_usd", value)
            .put("total_pnl_usd", value - cost)
            .put("total_pnl_percent", (value / cost - 1) * 100)
    }

    /** A square PNG filled with one colour. */
    private fun logo(color: Int): ByteArray {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, color)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
