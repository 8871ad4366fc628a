/*
 * Passes a symbol string from the UI to the view model's setSymbol as a function.
 */
package com.example.pluxarasquawk.ui.main

internal class SetSymbolAction(
    private val receiver: MainScreenViewModel
) : (String) -> Unit {
    override fun invoke(symbol: String) {
        receiver.setSymbol(symbol)
    }
}
