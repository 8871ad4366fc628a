/*
 * Adapts the view model's openBillingPortal call into a plain no-argument function value.
 */
package com.example.pluxarasquawk.ui.main

internal class OpenBillingPortalAction(
    private val receiver: MainScreenViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.openBillingPortal()
    }
}
