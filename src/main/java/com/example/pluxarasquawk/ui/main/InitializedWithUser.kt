/*
 * Pairs the initialization flag with the current user, which may be null, as one value.
 */
package com.example.pluxarasquawk.ui.main

import com.clerk.api.user.User

private suspend fun initializedWithUser(initialized: Boolean, user: User?): Pair<Boolean, User?> {
    return initialized to user
}
