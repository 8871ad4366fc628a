/*
 * Forwards a nullable minimum market impact to the view model. A null value is passed through
 * unchanged.
 */
package com.example.pluxarasquawk.ui.main

internal class SetMarketImpactAction(
    private val receiver: MainScreenViewModel
) : (Int?) -> Unit {
    override fun invoke(minMarketImpact: Int?) {
        receiver.setMarketImpact(minMarketImpact)
    }
}
