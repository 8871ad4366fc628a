/*
 * Snapshot of the reader settings built by ReaderPreferences.read, with values already clamped.
 * authToken and minMarketImpact are null when unset.
 */
package com.example.pluxarasquawk.reader

data class ReaderSettings(
  val apiBaseUrl: String,
  val authToken: String?,
  val language: String,
  val minImportance: Int,
  val search: String,
  val assetClass: String,
  val symbol: String,
  val minMarketImpact: Int?,
  val speechRate: Float,
  val speechVolume: Float,
  val pollIntervalMillis: Long,
  val enabled: Boolean,
  val paused: Boolean
)
