/*
 * Wraps the view model's clearFilters call as a no-argument function value.
 */
package com.example.pluxarasquawk.ui.main

internal class ClearFiltersAction(
    private val receiver: MainScreenViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.clearFilters()
    }
}
