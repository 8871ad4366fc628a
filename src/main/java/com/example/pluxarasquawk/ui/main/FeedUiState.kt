/*
 * Immutable news feed screen state, with separate flags for initial load, refresh and loading
 * more; defaults are tier "free", zero delay and no further pages.
 */
package com.example.pluxarasquawk.ui.main

import com.example.pluxarasquawk.data.mobile.NewsItem
import java.time.Instant

data class FeedUiState(
    val items: List<NewsItem> = emptyList(),
    val filters: FeedFilters = FeedFilters(),
    val initialLoading: Boolean = true,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null,
    val tier: String = "free",
    val delayedSeconds: Int = 0,
    val serverTime: String? = null,
    val hasMore: Boolean = false,
    val lastUpdated: Instant? = null,
)
