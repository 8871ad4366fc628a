/*
 * Calls backend JSON endpoints over HttpURLConnection on the IO dispatcher and turns each reply
 * into a typed value through a parser function. The public fetch and billing methods build a URL
 * from the base URL and pass it, with a parser, to get or post; both of these lead into execute.
 * Execute reads the bearer token from the provider on every request, sends any body, reads the
 * success or error stream, and raises MobileApiException on HTTP, I/O, empty-body and JSON
 * failures. Billing posts require a token, while GETs send one only when it is present.
 */
package com.example.pluxarasquawk.data.mobile

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException

/** Small coroutine-friendly client for the backend mobile API contract. */
class MobileApiClient(
    config: MobileApiConfig,
    private val bearerTokenProvider: () -> String? = { null },
) {
    private val baseUrl = config.baseUrl.trim().trimEnd('/')
    private val connectTimeoutMillis = config.connectTimeoutMillis
    private val readTimeoutMillis = config.readTimeoutMillis
    private val userAgent = config.userAgent

    // This constructor fixes the token when the client is created, whereas the primary constructor
    // calls the provider again on every request.
    constructor(config: MobileApiConfig, bearerToken: String?) :
        this(config, bearerTokenProvider = { bearerToken })

    suspend fun fetchFeed(query: FeedQuery = FeedQuery()): FeedResponse =
        get(requestUrl("/api/feed", query.toQueryString()), MobileJsonParsers::parseFeed)

    suspend fun fetchCalendar(limit: Int = 200): List<CalendarEvent> {
        // Out-of-range limits throw IllegalArgumentException before any connection is opened.
        require(limit in 1..500) {
            "calendar limit must be between 1 and 500"
        }
        val url = requestUrl(
            "/api/calendar",
            "limit=" + limit,
        )
        return get(url, MobileJsonParsers::parseCalendar)
    }

    suspend fun fetchEntitlement(): Entitlement =
        get(requestUrl("/api/entitlements"), MobileJsonParsers::parseEntitlement)

    suspend fun createCheckoutSession(interval: BillingInterval): BillingSession =
        post(BillingRequests.checkout(interval), MobileJsonParsers::parseBillingSession)

    suspend fun createBillingPortalSession(): BillingSession =
        post(BillingRequests.portal(), MobileJsonParsers::parseBillingSession)

    private fun requestUrl(path: String, query: String? = null): String = buildString {
        append(baseUrl)
        append('/')
        append(path.trimStart('/'))
        if (!query.isNullOrBlank()) {
            append('?')
            append(query)
        }
    }

    private suspend fun <T> get(url: String, parser: (String) -> T): T =
        withContext(Dispatchers.IO) { execute(url, "GET", parser = parser) }

    // Posts always pass requireBearer = true, so billing calls without a token fail before a
    // connection is opened.
    private suspend fun <T> post(request: MobileApiRequest, parser: (String) -> T): T =
        withContext(Dispatchers.IO) { execute(requestUrl(request.path), request.method, request.body, true, parser) }

    private fun <T> execute(
        url: String,
        method: String,
        requestBody: String? = null,
        requireBearer: Boolean = false,
        parser: (String) -> T,
    ): T {
        // cleanToken turns a blank or whitespace-only token into null, so such a token is neither
        // sent nor accepted for billing.
        val bearerToken = bearerTokenProvider().cleanToken()
        if (requireBearer && bearerToken == null) {
            throw MobileApiException(status = null, requestUrl = url, message = "Sign in is required for billing")
        }
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (error: IOException) {
            throw MobileApiException(status = null, requestUrl = url, message = "Unable to open API connection", cause = error)
        }

        // Set once the status line has been read, so a later IOException is reported as a read
        // failure with that status instead of a failure before any response.
        var statusCode: Int? = null
        return try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMillis
            connection.readTimeout = readTimeoutMillis
            connection.instanceFollowRedirects = true
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", userAgent)
            bearerToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            requestBody?.let { body ->
                val bytes = body.toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The fixed length is the UTF-8 byte count, which can differ from the character
                // count for non-ASCII bodies.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { output -> output.write(bytes) }
            }

            val code = connection.responseCode
            statusCode = code
            val responseBody = readResponseBody(connection, code)
            if (code !in 200..299) {
                throw MobileApiException(
                    status = code,
                    requestUrl = url,
                    responseBody = responseBody.ifBlank { null },
                    message = "API request failed with HTTP $code${responseBody.ifBlank { null }?.take(512)?.let { ": $it" } ?: ""}",
                )
            }
            if (responseBody.isBlank()) throw MobileApiException(code, url, message = "API returned an empty response")

            try {
                // Only JSONException is wrapped here; any other exception from the parser
                // propagates unchanged.
                parser(responseBody)
            } catch (error: JSONException) {
                throw MobileApiException(
                    status = code,
                    requestUrl = url,
                    responseBody = responseBody.take(8_192),
                    message = "API returned malformed JSON",
                    cause = error,
                )
            }
        } catch (error: MobileApiException) {
            // The client's own exceptions are rethrown as they are, so the IOException branch
            // below does not wrap them a second time.
            throw error
        } catch (error: IOException) {
            throw MobileApiException(
                status = statusCode,
                requestUrl = url,
                message = statusCode?.let { "Unable to read API response with HTTP $it" }
                    ?: "API request failed before a response was received",
                cause = error,
            )
        } finally {
            // Runs after success and after every failure that happens once the connection is open.
            connection.disconnect()
        }
    }

    private fun readResponseBody(connection: HttpURLConnection, code: Int): String {
        val stream = if (code in 200..299) {
            connection.inputStream
        } else {
            // If the selected stream is null, the result is an empty string; for a 2xx code that
            // then triggers the empty-response error in execute.
            connection.errorStream
        } ?: return ""
        return stream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
    }
}

private fun String?.cleanToken(): String? = this?.trim()?.takeUnless(String::isEmpty)
