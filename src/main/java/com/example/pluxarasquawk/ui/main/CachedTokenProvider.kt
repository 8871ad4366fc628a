/*
 * Exposes MobileAuth's cached token as a plain, non-suspending function returning a nullable
 * String.
 */
package com.example.pluxarasquawk.ui.main

import com.example.pluxarasquawk.auth.MobileAuth

private class CachedTokenProvider(
    private val auth: MobileAuth,
) : () -> String? {
    override fun invoke(): String? = auth.cachedToken()
}
