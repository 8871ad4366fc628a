/*
 * Trim-or-null and percent-encoding helpers used to build feed query strings.
 */
package com.example.pluxarasquawk.data.mobile

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal fun cleaned(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() }

/**
 * URLEncoder emits form encoding, so + is mapped back to %20 and %7E to ~; "a b~" becomes a%20b~.
 */
internal fun urlEncode(value: String): String =
    URLEncoder.encode(value, StandardCharsets.UTF_8.name())
        .replace("+", "%20")
        .replace("%7E", "~", ignoreCase = true)
