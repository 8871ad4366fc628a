/*
 * Forwards a nullable minimum headline impact to the view model. A null value is passed through
 * unchanged.
 */
package com.example.pluxarasquawk.ui.main

internal class SetHeadlineImpactAction(
    private val receiver: MainScreenViewModel
) : (Int?) -> Unit {
    override fun invoke(minHeadlineImpact: Int?) {
        receiver.setHeadlineImpact(minHeadlineImpact)
    }
}
