/*
 * Reads new headlines aloud in the background. A coroutine loop on the main thread polls the feed
 * with the stored settings. The first successful poll only seeds the seen-headline store, and each
 * later poll queues the headlines that store reports as new. Text-to-speech speaks the head of the
 * queue, and its done or error callback removes the head and starts the next one. Start, resume,
 * pause and stop intents drive state, which is "running", "paused" or "stopped". Each change is
 * stored in ReaderPreferences, broadcast and shown in the foreground notification.
 */
package com.example.pluxarasquawk.reader

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.example.pluxarasquawk.data.mobile.FeedQuery
import com.example.pluxarasquawk.data.mobile.MobileApiClient
import com.example.pluxarasquawk.data.mobile.MobileApiConfig
import com.example.pluxarasquawk.data.mobile.NewsItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that polls the feed with the stored reader settings and speaks each new
 * headline once, in arrival order. State, status and queue size go out as STATE_CHANGED
 * broadcasts to this package.
 */
class HeadlineReaderService : Service(), TextToSpeech.OnInitListener {
  /**
   * The poll loop runs on the main dispatcher, so it shares the queue and the flags below with the
   * posted speech callbacks without locking. SupervisorJob keeps one failed child from cancelling
   * the scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  /**
   * Speech progress callbacks may arrive off the main thread. Posting them here keeps every queue
   * and flag change on the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * The head is the headline being spoken or next to be spoken. It leaves the queue only in
   * finishUtterance, after its utterance ends.
   */
  private val queue = ArrayDeque<NewsItem>()
  private lateinit var seen: SeenHeadlineStore
  private var textToSpeech: TextToSpeech? = null
  /**
   * Set by onInit. Until then speakNext does nothing, and headlines simply wait in the queue.
   */
  private var speechReady = false
  /**
   * True from a successful speak call until its done or error callback is handled. Pause and stop
   * clear it, so a callback that arrives late removes nothing from the queue.
   */
  private var speaking = false
  /**
   * The first successful poll's headlines go to seen.seed and are not queued, so only headlines
   * from later polls are spoken.
   */
  private var seeded = false
  private var pollJob: Job? = null
  private var state = "stopped"
  private var status = "Reader off"

  /**
   * The service is used only through start intents; it offers no binding.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    seen = SeenHeadlineStore(ReaderPreferences.preferences(this))
    // The engine calls onInit later. Until then speechReady is false, and anything queued waits.
    textToSpeech = TextToSpeech(this, this).apply {
      setOnUtteranceProgressListener(object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) = Unit
        override fun onDone(utteranceId: String?) {
          mainHandler.post { finishUtterance() }
        }
        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
          mainHandler.post { finishUtterance() }
        }
      })
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // After the system restarts the sticky service, the intent is null and no branch runs. The
    // reader then stays idle until a start or resume intent arrives. An unknown action is ignored
    // the same way.
    when (intent?.action) {
      ACTION_START, ACTION_RESUME -> run()
      ACTION_PAUSE -> pause()
      ACTION_STOP -> {
        stop()
        return START_NOT_STICKY
      }
    }
    return START_STICKY
  }

  override fun onInit(status: Int) {
    // On failure the state is kept and only the status text changes. speakNext then returns at its
    // speechReady check.
    speechReady = status == TextToSpeech.SUCCESS
    if (!speechReady) update(state, "Text-to-speech is unavailable")
    speakNext()
  }

  /**
   * Start and resume share this path. The pollJob check keeps a repeated start, or a resume after
   * pause, from launching a second poll loop.
   */
  private fun run() {
    ReaderPreferences.setRuntimeState(ReaderPreferences.preferences(this), enabled = true, paused = false)
    update("running", listeningStatus())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android Q the foreground type is declared. Each call posts the same notification id
      // that update later refreshes.
      startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    } else {
      startForeground(NOTIFICATION_ID, notification())
    }
    if (pollJob?.isActive != true) {
      pollJob = scope.launch {
        // The first poll runs at once. The interval is read again before each wait, so a changed
        // setting applies from the next cycle.
        while (true) {
          poll()
          delay(ReaderPreferences.read(this@HeadlineReaderService).pollIntervalMillis)
        }
      }
    }
    speakNext()
  }

  /**
   * The poll job keeps running, so headlines that arrive while paused are queued. They are spoken
   * once state returns to "running".
   */
  private fun pause() {
    ReaderPreferences.setRuntimeState(ReaderPreferences.preferences(this), enabled = true, paused = true)
    // The headline being spoken stays at the head of the queue and is read again on resume.
    textToSpeech?.stop()
    // Cleared after stopping the engine, so finishUtterance ignores any callback from the stopped
    // utterance.
    speaking = false
    update("paused", "Paused")
  }

  /**
   * Unlike pause, this cancels polling and drops every queued headline before the service stops
   * itself.
   */
  private fun stop() {
    ReaderPreferences.setRuntimeState(ReaderPreferences.preferences(this), enabled = false, paused = false)
    pollJob?.cancel()
    textToSpeech?.stop()
    speaking = false
    queue.clear()
    // Updated before the foreground notification is removed. With state "stopped", update posts no
    // notification, so nothing reappears afterwards.
    update("stopped", "Reader off")
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private suspend fun poll() {
    // Settings are read again for each poll, and a new client is built with the current base URL
    // and token, so setting changes apply on the next cycle.
    val settings = ReaderPreferences.read(this)
    runCatching {
      val client = MobileApiClient(MobileApiConfig(baseUrl = settings.apiBaseUrl), settings.authToken)
      client.fetchFeed(
        FeedQuery(
          q = settings.search,
          assetClass = settings.assetClass,
          symbol = settings.symbol,
          minHeadlineImpact = settings.minImportance,
          minMarketImpact = settings.minMarketImpact,
          language = settings.language,
        ),
      )
    }.onSuccess { response ->
      // The feed is newest first; reversed, new headlines queue in arrival order.
      val headlines = response.items.reversed()
      if (!seeded) {
        seen.seed(headlines)
        seeded = true
      } else {
        // Only headlines that takeNew returns join the queue, at its tail, after the headlines
        // still waiting.
        queue.addAll(seen.takeNew(headlines))
      }
      // The state is left as it is. While paused the status stays "Paused", and otherwise it shows
      // the listening text for this poll's minimum importance.
      update(state, if (state == "paused") "Paused" else listeningStatus(settings.minImportance))
      speakNext()
    }.onFailure { error ->
      update(state, "Feed unavailable: ${error.message}")
    }
  }

  private fun speakNext() {
    val engine = textToSpeech ?: return
    // A headline is spoken only when the reader is running, the engine is ready and nothing is
    // being spoken. Otherwise the queue is left as it is.
    if (state != "running" || !speechReady || speaking) return
    val headline = queue.firstOrNull() ?: return
    val settings = ReaderPreferences.read(this)
    // Rate and volume are read for each headline, so a settings change applies from the next
    // utterance.
    engine.setSpeechRate(settings.speechRate)
    val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, settings.speechVolume) }
    // QUEUE_FLUSH replaces anything the engine still holds. The event key is the utterance id. If
    // speak fails, speaking stays false and the head is tried again on the next speakNext call,
    // from a poll or a state change.
    speaking = engine.speak(headline.headline, TextToSpeech.QUEUE_FLUSH, params, headline.eventKey) == TextToSpeech.SUCCESS
  }

  private fun finishUtterance() {
    // Ignores callbacks for an utterance that pause or stop already cancelled.
    if (!speaking) return
    speaking = false
    queue.removeFirstOrNull()
    // The state and status are re-sent unchanged, so listeners see the smaller queue size.
    update(state, status)
    speakNext()
  }

  /**
   * With no argument, the minimum importance is read from the stored settings.
   */
  private fun listeningStatus(minImportance: Int = ReaderPreferences.read(this).minImportance): String =
    "Listening for new headlines" + readerImpactFilterSuffix(minImportance)

  private fun update(newState: String, newStatus: String) {
    state = newState
    status = newStatus
    // setPackage limits the broadcast to this app. The screen's receiver listens for the same
    // action string.
    sendBroadcast(
      Intent(ACTION_STATE_CHANGED)
        .setPackage(packageName)
        .putExtra("state", state)
        .putExtra("status", status)
        .putExtra("queue_size", queue.size),
    )
    // Re-posting under NOTIFICATION_ID replaces the foreground notification text. Nothing is
    // posted once stopped.
    if (state != "stopped") getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification())
  }

  private fun notification(): Notification {
    val manager = getSystemService(NotificationManager::class.java)
    // The channel is created on each build. Creating a channel that already exists leaves it in
    // place, so the first notification always has its channel.
    manager?.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Headline reader", NotificationManager.IMPORTANCE_LOW),
    )
    return Notification.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
      .setContentTitle("Headline reader")
      .setContentText(status)
      .setOngoing(state != "stopped")
      .build()
  }

  override fun onDestroy() {
    // Cancelling the scope ends the poll loop if stop did not already. The engine is then shut
    // down and released.
    scope.cancel()
    textToSpeech?.shutdown()
    textToSpeech = null
    super.onDestroy()
  }

  private companion object {
    const val ACTION_START = "com.example.pluxarasquawk.reader.action.START"
    const val ACTION_PAUSE = "com.example.pluxarasquawk.reader.action.PAUSE"
    const val ACTION_RESUME = "com.example.pluxarasquawk.reader.action.RESUME"
    const val ACTION_STOP = "com.example.pluxarasquawk.reader.action.STOP"
    /**
     * SquawkApp registers for this same literal string, so the two must stay equal.
     */
    const val ACTION_STATE_CHANGED = "com.example.pluxarasquawk.reader.action.STATE_CHANGED"
    const val CHANNEL_ID = "headline_reader"
    /**
     * Shared by startForeground and notify, so each update replaces the foreground notification
     * rather than adding one.
     */
    const val NOTIFICATION_ID = 4_101
  }
}
