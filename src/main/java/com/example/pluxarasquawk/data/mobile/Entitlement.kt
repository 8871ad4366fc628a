/*
 * Immutable snapshot of one user's access: tier, delay, capability flags, subscription and
 * checkout state, and sign-in links.
 */
package com.example.pluxarasquawk.data.mobile

data class Entitlement(
    val userId: String,
    val tier: String,
    val delayedSeconds: Int,
    val capabilities: Map<String, Boolean>,
    val authenticated: Boolean,
    val subscriptionStatus: String?,
    val cancelAtPeriodEnd: Boolean,
    val currentPeriodEnd: String?,
    val checkoutEnabled: Boolean,
    val checkoutIntervals: List<BillingInterval>,
    val introOfferEligible: Boolean?,
    val billingPortalEnabled: Boolean,
    val authProvider: String?,
    val authSignInUrl: String?,
    val authSignUpUrl: String?,
) {
    /**
     * Only an explicit true grants a capability; a name missing from the map or mapped to false
     * gives false.
     */
    fun hasCapability(name: String): Boolean = capabilities[name] == true
}
