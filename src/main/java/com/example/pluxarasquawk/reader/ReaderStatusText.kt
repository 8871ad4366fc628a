/*
 * Converts a minimum importance threshold into a short suffix that names the filter level.
 */
package com.example.pluxarasquawk.reader

fun readerImpactFilterSuffix(minImportance: Int): String {
    // Thresholds are checked from highest down: 7 gives Critical only, and anything below 3 adds
    // no suffix.
    return when {
        minImportance >= 5 -> " • Critical only"
        minImportance >= 4 -> " • High+ only"
        minImportance >= 3 -> " • Medium+ only"
        else -> ""
    }
}
