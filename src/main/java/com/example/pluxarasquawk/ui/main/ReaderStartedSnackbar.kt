/*
 * Shows one fixed reader notice and suspends until that snackbar is dismissed or times out.
 */
package com.example.pluxarasquawk.ui.main

import androidx.compose.material3.SnackbarHostState

internal suspend fun showReaderStartedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar(
        "Reader started. Android may hide its controls from the notification drawer."
    )
}
