/*
 * Sends action intents to HeadlineReaderService so other code can start, pause, resume and stop
 * the headline reader. Start and resume use a foreground-service start. Pause and stop use a plain
 * service start. Start writes the enabled, unpaused state before it sends its intent. If a plain
 * start throws IllegalStateException, the requested pause or stop state is written to preferences
 * instead.
 */
package com.example.pluxarasquawk.reader

import android.content.Context
import android.content.Intent

object HeadlineReader {
  fun start(context: Context) {
    // The running state is saved before the intent goes out, so any settings read afterwards
    // already report enabled and not paused.
    ReaderPreferences.setRuntimeState(
      preferences = ReaderPreferences.preferences(context),
      enabled = true,
      paused = false
    )
    startForegroundCommand(context, "com.example.pluxarasquawk.reader.action.START")
  }

  /**
   * This goes through startCommand, so if the start is refused it falls back to storing
   * enabled=true, paused=true.
   */
  fun pause(context: Context) {
    startCommand(context, "com.example.pluxarasquawk.reader.action.PAUSE")
  }

  /**
   * Unlike start, this writes no state itself and has no fallback if the start fails.
   */
  fun resume(context: Context) {
    startForegroundCommand(context, "com.example.pluxarasquawk.reader.action.RESUME")
  }

  fun stop(context: Context) {
    startCommand(context, "com.example.pluxarasquawk.reader.action.STOP")
  }

  fun settings(context: Context): ReaderSettings =
    ReaderPreferences.read(context)

  private fun startForegroundCommand(context: Context, action: String) {
    val intent = Intent(context, HeadlineReaderService::class.java).setAction(action)
    context.startForegroundService(intent)
  }

  private fun startCommand(context: Context, action: String) {
    val intent = Intent(context, HeadlineReaderService::class.java).setAction(action)
    try {
      context.startService(intent)
    } catch (_: IllegalStateException) {
      // The service could not be started from here; record the requested state instead.
      val preferences = ReaderPreferences.preferences(context)
      // Only PAUSE and STOP have a fallback state; for any other action a failed start is dropped
      // without trace.
      when (action) {
        "com.example.pluxarasquawk.reader.action.PAUSE" ->
          ReaderPreferences.setRuntimeState(preferences, enabled = true, paused = true)
        "com.example.pluxarasquawk.reader.action.STOP" ->
          ReaderPreferences.setRuntimeState(preferences, enabled = false, paused = false)
      }
    }
  }
}
