/*
 * Adapts the view model's refreshCalendar call into a no-argument function value.
 */
package com.example.pluxarasquawk.ui.main

internal class RefreshCalendarAction(
    private val receiver: MainScreenViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.refreshCalendar()
    }
}
