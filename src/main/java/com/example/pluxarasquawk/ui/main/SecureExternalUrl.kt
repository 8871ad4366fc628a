/*
 * Accepts a string only if, once trimmed, it parses as an https URI with a non-blank host;
 * malformed input returns false.
 */
package com.example.pluxarasquawk.ui.main

import java.net.URI

internal fun String.isSecureExternalUrl(): Boolean {
    val uri = runCatching { URI(trim()) }.getOrNull() ?: return false
    return uri.scheme == "https" && !uri.host.isNullOrBlank()
}
