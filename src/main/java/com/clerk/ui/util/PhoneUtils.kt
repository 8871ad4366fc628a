/*
 * Formats a phone string for display, parsing it against the device's country, or "US" when that
 * is blank. A valid number comes back in international format; an invalid number or a parse error
 * falls back to an as-you-type formatter. Spaces become non-breaking spaces so the number is not
 * split across lines.
 */
package com.clerk.ui.util

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

internal val String.formattedAsPhoneNumberIfPossible: String
    get() {
        val phoneUtil = PhoneNumberUtil.getInstance()
        val defaultRegion = Locale.getDefault().country.ifBlank { "US" }

        return try {
            val parsed = phoneUtil.parse(this, defaultRegion)
            if (phoneUtil.isValidNumber(parsed)) {
                phoneUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                    .replace(" ", "\u00A0")
            } else {
                val formatter = phoneUtil.getAsYouTypeFormatter(defaultRegion)
                var formatted = ""
                for (char in this) {
                    // Each call returns the whole text formatted so far, so only the last result
                    // is kept.
                    formatted = formatter.inputDigit(char)
                }
                formatted.replace(" ", "\u00A0")
            }
        } catch (_: NumberParseException) {
            val formatter = phoneUtil.getAsYouTypeFormatter(defaultRegion)
            var formatted = ""
            for (char in this) {
                formatted = formatter.inputDigit(char)
            }
            formatted.replace(" ", "\u00A0")
        }
    }
