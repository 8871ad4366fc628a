/*
 * Checks formattedAsPhoneNumberIfPossible under the US default locale: valid numbers come back in
 * international form with non-breaking spaces, a short number only gains a hyphen, and letters
 * stay unchanged.
 */
package com.clerk.ui.util

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneUtilsTest {
    @Test
    fun formatsValidNumbersInternationallyAndOthersAsTyped() {
        Locale.setDefault(Locale.US)
        assertEquals("+1\u00A0650-253-0000", "6502530000".formattedAsPhoneNumberIfPossible)
        assertEquals("+44\u00A020\u00A07946\u00A00958", "+442079460958".formattedAsPhoneNumberIfPossible)
        assertEquals("555-1", "5551".formattedAsPhoneNumberIfPossible)
        assertEquals("abc", "abc".formattedAsPhoneNumberIfPossible)
    }
}
