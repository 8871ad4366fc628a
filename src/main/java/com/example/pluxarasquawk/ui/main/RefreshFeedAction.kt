/*
 * Adapts the view model's refreshFeed call into a no-argument function value.
 */
package com.example.pluxarasquawk.ui.main

internal class RefreshFeedAction(
    private val receiver: MainScreenViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.refreshFeed()
    }
}
