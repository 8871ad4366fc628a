// Stand-in for the news API server, which can't be had here: a small HTTP server on this machine
// that serves what MobileApiClient and BillingRequests call (/api/feed, /api/calendar,
// /api/entitlements, /api/billing/checkout, /api/billing/portal). It filters and pages its own data
// file (newsdesk.json beside this file), answers entitlements from the bearer token that the
// sign-in stand-in issues (sess.<user id>.<serial>), and its billing answers unpaid: only markPaid,
// a test's own call, makes a user paid.
package newsdesk

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class NewsdeskStandIn private constructor(private val server: HttpServer) {
    private val startedAt = Instant.now().truncatedTo(ChronoUnit.SECONDS)
    private val data = JSONObject(
        NewsdeskStandIn::class.java.getResourceAsStream("/newsdesk/newsdesk.json")!!.bufferedReader().readText(),
    )
    private val items = CopyOnWriteArrayList(
        data.getJSONArray("items").objects().map { item ->
            item.put("received_at", startedAt.minus(Duration.ofMinutes(item.getLong("minutes_ago"))).toString())
        },
    )
    private val paidUsers = mutableSetOf<String>()
    private val rejectedTokens = mutableSetOf<String>()
    private val sessions = AtomicInteger()

    init {
        server.createContext("/api/") { exchange ->
            val response = runCatching { route(exchange) }.getOrElse { Reply(500, JSONObject().put("error", it.toString())) }
            val bytes = response.body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(response.status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** A new headline, received now, for polls from now on. */
    fun addHeadline(id: String, headline: String, importance: Int = 3, assetClass: String = "macro") {
        items.add(
            JSONObject().put("id", id).put("headline", headline).put("importance", importance)
                .put("market_impact", importance).put("asset_classes", JSONArray().put(assetClass))
                .put("received_at", Instant.now().toString()),
        )
    }

    @Synchronized
    fun markPaid(userId: String) {
        paidUsers += userId
    }

    /** Answers 401 to this token from now on, as for an expired session. */
    @Synchronized
    fun rejectToken(token: String) {
        rejectedTokens += token
    }

    fun stop() = server.stop(0)

    private class Reply(val status: Int, val body: Any)

    @Synchronized
    private fun route(exchange: HttpExchange): Reply {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val user = bearer?.let { token ->
            val parts = token.split('.')
            if (parts.size != 3 || parts[0] != "sess" || token in rejectedTokens) {
                return Reply(401, JSONObject().put("error", "invalid session token"))
            }
            parts[1]
        }
        val params = query(exchange.requestURI)
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /api/feed" -> Reply(200, feed(params, user))
            "GET /api/calendar" -> Reply(200, JSONObject().put("items", calendar(params["limit"]?.toInt() ?: 200)))
            "GET /api/entitlements" -> Reply(200, entitlement(user))
            "POST /api/billing/checkout", "POST /api/billing/portal" -> billing(exchange, user)
            else -> Reply(404, JSONObject().put("error", "not found"))
        }
    }

    private fun feed(params: Map<String, String>, user: String?): JSONObject {
        val q = params["q"]?.lowercase(Locale.ROOT)
        val language = params["language"] ?: "en"
        val matching = items
            .filter { (it.optString("language_code").ifEmpty { "en" }) == language }
            .filter { q == null || it.getString("headline").lowercase(Locale.ROOT).contains(q) }
            .filter { item -> params["asset_class"]?.let { item.strings("asset_classes").contains(it) } ?: true }
            .filter { item -> params["symbol"]?.let { item.strings("symbols").contains(it) } ?: true }
            .filter { it.getInt("importance") >= (params["min_importance"]?.toInt() ?: 1) }
            .filter { it.getInt("market_impact") >= (params["min_market_impact"]?.toInt() ?: 1) }
            .sortedByDescending { Instant.parse(it.getString("received_at")) }
        val limit = params["limit"]?.toInt() ?: 50
        val offset = params["offset"]?.toInt() ?: 0
        val page = matching.drop(offset).take(limit)
        val hasMore = offset + page.size < matching.size
        return JSONObject()
            .put("items", JSONArray(page))
            .put("tier", tier(user))
            .put("delayed_seconds", 0)
            .put("language_code", language)
            .put("limit", limit)
            .put("offset", offset)
            .put("has_more", hasMore)
            .put("next_offset", if (hasMore) offset + page.size else JSONObject.NULL)
            .put("server_time", Instant.now().toString())
    }

    private fun calendar(limit: Int): JSONArray = JSONArray(
        data.getJSONArray("calendar").objects().take(limit).map { event ->
            JSONObject(event.toString())
                .put("event_time", startedAt.plus(Duration.ofMinutes(event.getLong("minutes_from_now"))).toString())
        },
    )

    private fun tier(user: String?) = if (user in paidUsers) "pro" else "free"

    private fun entitlement(user: String?): JSONObject {
        val paid = user in paidUsers
        return JSONObject()
            .put("user_id", user ?: "anonymous")
            .put("tier", tier(user))
            .put("delayed_seconds", 0)
            .put("capabilities", JSONObject().put(READER_CAPABILITY, paid))
            .put("authenticated", user != null)
            .put("subscription_status", if (paid) "active" else JSONObject.NULL)
            .put("cancel_at_period_end", false)
            .put("current_period_end", if (paid) startedAt.plus(Duration.ofDays(30)).toString() else JSONObject.NULL)
            .put("checkout_enabled", !paid)
            .put("checkout_intervals", JSONArray().put("month").put("year"))
            .put("billing_portal_enabled", paid)
    }

    private fun billing(exchange: HttpExchange, user: String?): Reply {
        if (user == null) return Reply(401, JSONObject().put("error", "sign in required"))
        val session = sessions.incrementAndGet()
        if (exchange.requestURI.path.endsWith("/portal")) {
            return Reply(200, JSONObject().put("url", "$PAGES/portal/ps_$session"))
        }
        val request = JSONObject(exchange.requestBody.bufferedReader().readText())
        val interval = request.optString("interval")
        if (interval !in setOf("month", "year") || !request.optBoolean("terms_accepted")) {
            return Reply(400, JSONObject().put("error", "interval and accepted terms are required"))
        }
        return Reply(200, JSONObject().put("url", "$PAGES/checkout/cs_$session?interval=$interval"))
    }

    companion object {
        const val READER_CAPABILITY = "headline_reader"
        private const val PAGES = "https://billing.newsdesk.example"

        /** Serves on the host and port of baseUrl, which must name this machine. */
        fun start(baseUrl: String): NewsdeskStandIn {
            val uri = URI(baseUrl)
            return NewsdeskStandIn(HttpServer.create(InetSocketAddress(uri.host, uri.port), 0))
        }

        private fun query(uri: URI): Map<String, String> =
            uri.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }

        private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

        private fun JSONObject.strings(name: String): List<String> =
            optJSONArray(name)?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
    }
}
