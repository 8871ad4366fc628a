/*
 * Holds one page of feed items with its paging position and server-reported details.
 */
package com.example.pluxarasquawk.data.mobile

/**
 * Only nextOffset and serverTime are nullable, so readers must handle their absence.
 */
data class FeedResponse(
    val items: List<NewsItem>,
    val tier: String,
    val delayedSeconds: Int,
    val languageCode: String,
    val limit: Int,
    val offset: Int,
    val hasMore: Boolean,
    val nextOffset: Int?,
    val serverTime: String?
)
