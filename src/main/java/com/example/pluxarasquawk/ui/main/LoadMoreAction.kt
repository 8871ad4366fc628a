/*
 * Exposes the view model's loadMore call as a no-argument function for UI callbacks.
 */
package com.example.pluxarasquawk.ui.main

internal class LoadMoreAction(
    private val receiver: MainScreenViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.loadMore()
    }
}
