package com.example.pluxarasquawk.ui.main

/** A feed language: code is sent to the API, label is shown. */
data class LanguageOption(
    val code: String,
    val label: String,
)
