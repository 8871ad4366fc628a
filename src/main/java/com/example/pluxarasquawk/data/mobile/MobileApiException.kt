package com.example.pluxarasquawk.data.mobile

import java.io.IOException

/**
 * Failure of a mobile API request, with the HTTP status when one was received.
 */
class MobileApiException(
    val status: Int?,
    val requestUrl: String,
    val responseBody: String? = null,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause) {
    val statusCode: Int? get() = status

    /**
     * Null status means no HTTP response was received, so transport failures never count as HTTP
     * errors.
     */
    val isHttpError: Boolean get() = status != null && status !in 200..299
}
