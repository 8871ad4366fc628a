/*
 * Models one news entry with original and English headlines, timing strings, importance and
 * market-impact scores, and tags; eventKey gives duplicates a shared identity.
 */
package com.example.pluxarasquawk.data.mobile

data class NewsItem(
    val id: String,
    val headline: String,
    val englishHeadline: String,
    val languageCode: String,
    val translationAvailable: Boolean,
    val publishedAt: String?,
    val receivedAt: String,
    val sourceTime: String,
    val visibleAt: String,
    val isDelayed: Boolean,
    val importance: Int,
    val marketImpact: Int,
    val marketImpactLabel: String,
    val assetClasses: List<String>,
    val symbols: List<String>,
    val topics: List<String>,
    val duplicateGroupId: String?,
    val source: String?,
    val url: String?,
) {
    /**
     * Uses duplicateGroupId when it is non-null, otherwise id, so entries in one duplicate group
     * share a key.
     */
    val eventKey: String get() = duplicateGroupId ?: id
}
