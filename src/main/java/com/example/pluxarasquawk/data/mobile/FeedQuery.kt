/*
 * Holds the filters for one feed request and renders them as URL query parameters. Construction
 * rejects out-of-range values, parameters() trims and normalizes the text fields, and
 * toQueryString() percent-encodes each pair and joins them with &.
 */
package com.example.pluxarasquawk.data.mobile

import java.util.Locale

data class FeedQuery(
    val q: String? = null,
    val assetClass: String? = null,
    val symbol: String? = null,
    val minHeadlineImpact: Int? = null,
    val minMarketImpact: Int? = null,
    val language: String = "en",
    val limit: Int = 50,
    val offset: Int = 0,
) {
    /**
     * Bad values throw IllegalArgumentException here, so any built query is in range; for example
     * limit = 0 or offset = 10001 fails.
     */
    init {
        require(limit in 1..150) { "limit must be between 1 and 150" }
        require(offset in 0..10_000) { "offset must be between 0 and 10000" }
        require(minHeadlineImpact == null || minHeadlineImpact in 1..5) {
            "minHeadlineImpact must be between 1 and 5"
        }
        require(minMarketImpact == null || minMarketImpact in 1..5) {
            "minMarketImpact must be between 1 and 5"
        }
    }

    /**
     * limit and offset always come first; each other filter appears only when it has a value.
     */
    fun parameters(): List<Pair<String, String>> = buildList {
        add("limit" to limit.toString())
        add("offset" to offset.toString())
        cleaned(q)?.let { add("q" to it) }
        // A blank value or "all" in any case drops asset_class entirely; " Crypto " becomes
        // crypto.
        val normalizedAssetClass = cleaned(assetClass)
            ?.takeUnless { it.equals("all", ignoreCase = true) }
            ?.lowercase(Locale.ROOT)
        normalizedAssetClass?.let { add("asset_class" to it) }
        cleaned(symbol)?.let { add("symbol" to it.uppercase(Locale.ROOT)) }
        minHeadlineImpact?.let { add("min_importance" to it.toString()) }
        minMarketImpact?.let { add("min_market_impact" to it.toString()) }
        // language defaults to en, but a blank value omits it.
        cleaned(language)?.let { add("language" to it) }
    }

    fun toQueryString(): String =
        parameters().joinToString("&") { (name, value) ->
            "${urlEncode(name)}=${urlEncode(value)}"
        }
}
