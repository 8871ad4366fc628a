/*
 * Validates the mobile API settings when built. Both timeouts must be positive, and the base URL
 * must be an absolute http(s) URL with a host.
 */
package com.example.pluxarasquawk.data.mobile

import java.net.URI

/**
 * Self-contained configuration for the mobile news API.
 */
data class MobileApiConfig(
    val baseUrl: String,
    val connectTimeoutMillis: Int = 5_000,
    val readTimeoutMillis: Int = 15_000,
    val userAgent: String = "PluxaraSquawk-Android/1.0",
) {
    init {
        require(connectTimeoutMillis > 0) { "connectTimeoutMillis must be positive" }
        require(readTimeoutMillis > 0) { "readTimeoutMillis must be positive" }
        // A base URL that cannot be parsed becomes null here, so it fails the scheme check below
        // instead of throwing URISyntaxException.
        val uri = runCatching { URI(baseUrl.trim()) }.getOrNull()
        require(uri?.scheme == "http" || uri?.scheme == "https") {
            "baseUrl must be an absolute http(s) URL"
        }
        require(!uri?.host.isNullOrBlank()) { "baseUrl must include a host" }
    }
}
