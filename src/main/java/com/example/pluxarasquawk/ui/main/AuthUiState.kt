/*
 * Immutable snapshot of sign-in status and token refresh progress.
 */
package com.example.pluxarasquawk.ui.main

import com.example.pluxarasquawk.auth.MobileAuth

/**
 * The available default reads MobileAuth.available each time an instance is built without that
 * argument. tokenGeneration starts at 0.
 */
internal data class AuthUiState(
    val available: Boolean = MobileAuth.available,
    val initialized: Boolean = false,
    val signedIn: Boolean = false,
    val refreshing: Boolean = false,
    val tokenGeneration: Long = 0,
    val error: String? = null,
)
