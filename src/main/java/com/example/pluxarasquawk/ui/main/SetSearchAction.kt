/*
 * Passes search text from the UI to the view model's setSearch as a function.
 */
package com.example.pluxarasquawk.ui.main

internal class SetSearchAction(
    private val receiver: MainScreenViewModel
) : (String) -> Unit {
    override fun invoke(search: String) {
        receiver.setSearch(search)
    }
}
