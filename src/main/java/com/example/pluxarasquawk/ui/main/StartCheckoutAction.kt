/*
 * Forwards the chosen billing interval to the view model's startCheckout, so the UI can hold it as
 * a function.
 */
package com.example.pluxarasquawk.ui.main

import com.example.pluxarasquawk.data.mobile.BillingInterval

internal class StartCheckoutAction(
    private val receiver: MainScreenViewModel
) : (BillingInterval) -> Unit {
    override fun invoke(interval: BillingInterval) {
        receiver.startCheckout(interval)
    }
}
