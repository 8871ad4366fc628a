package com.example.pluxarasquawk.ui.main

// Country presets for one-tap filtering; null codes means no country filter.
enum class CountryPreset(val label: String, val codes: Set<String>?) {
    All("All", null),
    G3("G3", setOf("US", "EU", "JP")),
    /**
     * Both GB and UK are listed so either code spelling for Britain matches the filter.
     */
    G8("G8", setOf("CA", "FR", "DE", "IT", "JP", "RU", "GB", "UK", "US")),
    G20(
        "G20",
        setOf(
            "AR", "AU", "BR", "CA", "CN", "EU", "FR", "DE", "IN", "ID", "IT", "JP", "KR", "MX", "RU", "SA", "ZA", "TR", "GB", "UK", "US",
        ),
    ),
}
