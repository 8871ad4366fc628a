/*
 * Describes one API call as an HTTP method, path and optional body.
 */
package com.example.pluxarasquawk.data.mobile

internal data class MobileApiRequest(
    val method: String,
    val path: String,
    val body: String? = null,
)
