/*
 * Builds the mobile API's billing requests: a checkout for one interval, sent with terms
 * acceptance and TERMS_VERSION, and a portal request that passes no body.
 */
package com.example.pluxarasquawk.data.mobile

internal object BillingRequests {
    const val TERMS_VERSION = "2026-07-16"

    /**
     * Year puts "year" in the JSON body, and trimIndent drops the raw string's margin and edge
     * newlines.
     */
    fun checkout(interval: BillingInterval): MobileApiRequest =
        MobileApiRequest(
            method = "POST",
            path = "/api/billing/checkout",
            body = """
                {"interval":"${interval.apiValue}","terms_accepted":true,"terms_version":"$TERMS_VERSION"}
            """.trimIndent(),
        )

    fun portal(): MobileApiRequest = MobileApiRequest(
        method = "POST",
        path = "/api/billing/portal",
    )
}
