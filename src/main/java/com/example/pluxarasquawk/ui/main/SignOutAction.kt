/*
 * Adapts the view model's signOut call into a no-argument function value.
 */
package com.example.pluxarasquawk.ui.main

internal class SignOutAction(
    private val receiver: MainScreenViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.signOut()
    }
}
