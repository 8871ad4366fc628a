/*
 * Wraps a MobileApiClient as a suspending no-argument function; each invoke calls
 * createBillingPortalSession on the held client.
 */
package com.example.pluxarasquawk.ui.main

import com.example.pluxarasquawk.data.mobile.BillingSession
import com.example.pluxarasquawk.data.mobile.MobileApiClient

private class BillingPortalSessionCall(
    private val client: MobileApiClient,
) : suspend () -> BillingSession {
    override suspend fun invoke(): BillingSession = client.createBillingPortalSession()
}
