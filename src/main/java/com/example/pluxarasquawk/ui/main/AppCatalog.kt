/*
 * Fixed lookup lists for asset-class filters and language choices.
 */
package com.example.pluxarasquawk.ui.main

/**
 * List order is kept as declared, so any UI that iterates these lists shows items in this order.
 */
internal object AppCatalog {
    /**
     * Each pair is a lowercase key and its display label. The key can differ from the label, as in
     * "forex" to "FX".
     */
    val assetClasses = listOf(
        "all" to "All",
        "macro" to "Macro",
        "rates" to "Rates",
        "forex" to "FX",
        "indexes" to "Indexes",
        "equities" to "Equities",
        "ai" to "AI",
        "commodities" to "Commodities",
        "crypto" to "Crypto",
        "credit" to "Credit",
        "war" to "War",
        "geopolitics" to "Geopolitics",
    )

    /**
     * Each entry is built from a code and an English display name. Most codes are bare language
     * subtags, while two also carry a region, "zh-CN" and "yue-HK".
     */
    val languages = listOf(
        LanguageOption("en", "English"),
        LanguageOption("fr", "French"),
        LanguageOption("es", "Spanish"),
        LanguageOption("ja", "Japanese"),
        LanguageOption("ar", "Arabic"),
        LanguageOption("ru", "Russian"),
        LanguageOption("ko", "Korean"),
        LanguageOption("zh-CN", "Mandarin"),
        LanguageOption("yue-HK", "Cantonese"),
        LanguageOption("de", "German"),
        LanguageOption("lv", "Latvian"),
        LanguageOption("sv", "Swedish"),
        LanguageOption("ur", "Urdu"),
        LanguageOption("hi", "Hindi"),
        LanguageOption("ta", "Tamil"),
        LanguageOption("pt", "Portuguese"),
        LanguageOption("tr", "Turkish"),
        LanguageOption("vi", "Vietnamese"),
        LanguageOption("th", "Thai"),
        LanguageOption("id", "Indonesian"),
        LanguageOption("tl", "Tagalog"),
    )
}
