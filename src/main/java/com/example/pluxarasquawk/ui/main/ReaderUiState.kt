/*
 * Immutable reader screen state whose flags are derived from the state string.
 */
package com.example.pluxarasquawk.ui.main

data class ReaderUiState(
    val state: String = "stopped",
    val status: String = "Reader off",
    val queueSize: Int = 0,
) {
    val active: Boolean get() = state != "stopped"
    /**
     * Only "running" counts as speaking, so other non-stopped states are active but not speaking.
     */
    val speaking: Boolean get() = state == "running"
}
