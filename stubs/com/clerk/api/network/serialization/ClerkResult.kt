// Stand-in for the sign-in service's result type (see stubs/com/clerk/api/Clerk.kt).
package com.clerk.api.network.serialization

sealed class ClerkResult<out T> {
    data class Success<out T>(val value: T) : ClerkResult<T>()

    data class Failure(val message: String) : ClerkResult<Nothing>()
}
