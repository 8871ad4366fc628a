/*
 * Forwards a chosen asset class string to the view model as a one-argument function.
 */
package com.example.pluxarasquawk.ui.main

internal class SetAssetClassAction(
    private val receiver: MainScreenViewModel
) : (String) -> Unit {
    override fun invoke(assetClass: String) {
        receiver.setAssetClass(assetClass)
    }
}
