package com.example.pluxarasquawk.ui.main

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Returned from a DisposableEffect so the receiver is unregistered when the effect leaves
 * composition or its keys change.
 */
class UnregisterReceiverOnDispose(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: ReaderStateReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering a receiver that is no longer registered throws; that is ignored.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
