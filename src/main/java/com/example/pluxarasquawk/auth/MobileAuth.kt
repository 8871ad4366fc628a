/*
 * Wraps Clerk session state and caches the latest session JWT. The available, initialized and
 * signedIn checks are layered, and each one requires the one before it. refreshToken fetches a new
 * token under a mutex and stores it, while cachedToken reads the stored value without suspending.
 * signOut and clearToken drop the stored token.
 */
package com.example.pluxarasquawk.auth

import com.clerk.api.Clerk
import com.clerk.api.network.serialization.ClerkResult
import com.example.pluxarasquawk.BuildConfig
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object MobileAuth {
    val available: Boolean
        get() = BuildConfig.CLERK_PUBLISHABLE_KEY.isNotBlank()

    val initialized: Boolean
        get() = available && Clerk.isInitialized.value

    val signedIn: Boolean
        get() = initialized && Clerk.userFlow.value != null

    private val token = AtomicReference<String?>(null)
    private val refreshMutex = Mutex()

    fun cachedToken(): String? = token.get()

    suspend fun refreshToken(): String? {
        // Running refreshes one at a time stops concurrent callers from racing to overwrite the
        // cached token.
        refreshMutex.withLock {
            if (!signedIn) {
                token.set(null)
                return null
            }
            return when (val result = Clerk.auth.getToken()) {
                is ClerkResult.Success -> {
                    val jwt = result.value
                    token.set(jwt)
                    jwt
                }
                is ClerkResult.Failure -> null
            }
        }
    }

    suspend fun signOut(): Boolean {
        if (!initialized) return false
        val result = Clerk.auth.signOut()
        val succeeded = result is ClerkResult.Success
        token.set(null)
        return succeeded
    }

    fun clearToken() {
        token.set(null)
    }
}
