/*
 * Bundles the same twelve inputs as ToggleReaderAction and, when invoked, hands them by name to
 * toggleReader. The main screen can then pass the reader toggle around as a no-argument function.
 */
package com.example.pluxarasquawk.ui.main

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.pluxarasquawk.reader.ReaderSettings
import kotlinx.coroutines.CoroutineScope

/**
 * Only readerEntitled is fixed at construction. The holder fields let toggleReader read and write
 * live screen state, such as the selected tab or the pending start-after-permission flag.
 */
internal class ToggleReaderMainAction(
    private val context: Context,
    private val readerState: MutableState<ReaderUiState>,
    private val readerEntitled: Boolean,
    private val scope: CoroutineScope,
    private val notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val selectedTab: MutableState<AppTab>,
    private val auth: State<AuthUiState>,
    private val showAuthentication: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val startAfterPermission: MutableState<Boolean>,
    private val feed: State<FeedUiState>,
    private val readerSettings: MutableState<ReaderSettings>,
) : () -> Unit {
    override fun invoke() {
        toggleReader(
            context = context,
            readerState = readerState,
            readerEntitled = readerEntitled,
            scope = scope,
            notificationPermission = notificationPermission,
            selectedTab = selectedTab,
            auth = auth,
            showAuthentication = showAuthentication,
            snackbar = snackbar,
            startAfterPermission = startAfterPermission,
            feed = feed,
            readerSettings = readerSettings
        )
    }
}
