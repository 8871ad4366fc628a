/*
 * Listens for reader state-change broadcasts and merges their extras into the Compose state that
 * the main screen reads.
 */
package com.example.pluxarasquawk.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

class ReaderStateReceiver(
    private val readerState: MutableState<ReaderUiState>
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or any other action leaves the state untouched.
        if (intent?.action != "com.example.pluxarasquawk.reader.action.STATE_CHANGED") return
        // Fields missing from the broadcast keep their current values.
        val current = readerState.value
        // One new value is assigned, so Compose sees a single change. For example, a broadcast
        // carrying only queue_size=3 keeps the old state and status.
        readerState.value = ReaderUiState(
            state = intent.getStringExtra("state") ?: current.state,
            status = intent.getStringExtra("status") ?: current.status,
            queueSize = intent.getIntExtra("queue_size", current.queueSize)
        )
    }
}
