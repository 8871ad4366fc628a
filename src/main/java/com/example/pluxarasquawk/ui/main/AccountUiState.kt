/*
 * Immutable snapshot of the account screen, with separate flags for loading and billing.
 */
package com.example.pluxarasquawk.ui.main

import com.example.pluxarasquawk.data.mobile.Entitlement

/**
 * With the defaults, a new state reads as loading with no entitlement and no errors.
 */
data class AccountUiState(
    val entitlement: Entitlement? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val billingInProgress: Boolean = false,
    val billingError: String? = null,
    val billingNavigationUrl: String? = null,
)
