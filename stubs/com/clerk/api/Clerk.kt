// Stand-in for the sign-in service's client library, which can't be had here: it signs a user in
// by email alone, keeps the session in memory and issues session tokens that the news API
// stand-in (stubs/newsdesk) accepts. No network.
package com.clerk.api

import android.content.Context
import com.clerk.api.network.serialization.ClerkResult
import com.clerk.api.ui.ClerkTheme
import com.clerk.api.user.User
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Clerk {
    private val initializedState = MutableStateFlow(false)
    private val userState = MutableStateFlow<User?>(null)

    val isInitialized: StateFlow<Boolean> = initializedState.asStateFlow()
    val userFlow: StateFlow<User?> = userState.asStateFlow()

    var theme: ClerkTheme? = null
        private set

    /** A new process starts signed out: sessions live in memory only. */
    fun initialize(context: Context, publishableKey: String, theme: ClerkTheme? = null) {
        require(publishableKey.isNotBlank()) { "A publishable key is required" }
        this.theme = theme
        userState.value = null
        initializedState.value = true
    }

    object auth {
        private val issued = AtomicLong()

        suspend fun signIn(emailAddress: String): ClerkResult<User> {
            val email = emailAddress.trim().lowercase(Locale.ROOT)
            if (!initializedState.value) return ClerkResult.Failure("Sign-in is not initialized")
            if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
                return ClerkResult.Failure("Enter a valid email address")
            }
            val user = User(id = "user_" + email.substringBefore('@').filter(Char::isLetterOrDigit), emailAddress = email)
            userState.value = user
            return ClerkResult.Success(user)
        }

        /** Each call issues a new token naming the user: sess.<user id>.<serial>. */
        suspend fun getToken(): ClerkResult<String> {
            val user = userState.value ?: return ClerkResult.Failure("No active session")
            return ClerkResult.Success("sess.${user.id}.${issued.incrementAndGet()}")
        }

        suspend fun signOut(): ClerkResult<Unit> {
            if (userState.value == null) return ClerkResult.Failure("No active session")
            userState.value = null
            return ClerkResult.Success(Unit)
        }
    }
}
