package com.example.pluxarasquawk.data.mobile

/** A checkout or billing portal session; url is the page to open. */
data class BillingSession(
    val url: String,
)
