/*
 * Holds the feed filter choices and turns them into a FeedQuery for paged requests; defaults are
 * empty search and symbol, asset class "all", no impact minimums and language "en".
 */
package com.example.pluxarasquawk.ui.main

import com.example.pluxarasquawk.data.mobile.FeedQuery

data class FeedFilters(
    val search: String = "",
    val assetClass: String = "all",
    val symbol: String = "",
    val minHeadlineImpact: Int? = null,
    val minMarketImpact: Int? = null,
    val language: String = "en",
) {
    /**
     * Copies each filter field unchanged and adds paging, so query(offset = 50) keeps limit 50 and
     * requests the second block of 50 items.
     */
    fun query(limit: Int = 50, offset: Int = 0) = FeedQuery(
        q = search,
        assetClass = assetClass,
        symbol = symbol,
        minHeadlineImpact = minHeadlineImpact,
        minMarketImpact = minMarketImpact,
        language = language,
        limit = limit,
        offset = offset,
    )
}
