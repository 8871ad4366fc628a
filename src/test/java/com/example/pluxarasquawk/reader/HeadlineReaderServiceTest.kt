/*
 * Runs HeadlineReaderService under Robolectric against the newsdesk server. It hands the service
 * the commands that HeadlineReader sends and records the state broadcasts the service emits. The
 * receiver registered before each test collects every STATE_CHANGED intent, and last is the newest
 * one. deliver takes the next started-service intent, creates the service on the first command,
 * then passes each command to it. One test covers seeding, speaking only new headlines above the
 * importance floor, queueing while paused, resuming and stopping; the other covers a failed poll
 * while the reader keeps running.
 */
package com.example.pluxarasquawk.reader

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.example.pluxarasquawk.BuildConfig
import com.example.pluxarasquawk.StandInRule
import com.example.pluxarasquawk.advance
import com.example.pluxarasquawk.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class HeadlineReaderServiceTest {
    @get:Rule
    val standIn = StandInRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val broadcasts = mutableListOf<Intent>()
    private val last get() = broadcasts.last()
    private lateinit var service: ServiceController<HeadlineReaderService>

    @Before
    fun listen() {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts += intent
            }
        }
        // Not exported, so only broadcasts from inside the app arrive; registered before any
        // command, so no state change is missed.
        app.registerReceiver(receiver, IntentFilter("com.example.pluxarasquawk.reader.action.STATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED)
    }

    /** Hands the command that HeadlineReader sent to the service, as the system would. */
    private fun deliver(action: String) {
        val intent = shadowOf(app).nextStartedService
        assertEquals("com.example.pluxarasquawk.reader.action.$action", intent.action)
        // Created once and kept, so later commands reach the same service and its text-to-speech
        // engine.
        if (!::service.isInitialized) {
            service = Robolectric.buildService(HeadlineReaderService::class.java, intent).create()
            // Robolectric never calls the text-to-speech init listener.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        service.withIntent(intent).startCommand(0, broadcasts.size)
        idleUntil { true }
    }

    /**
     * The tests take the presence of this key as the sign that the seen store was seeded from the
     * feed.
     */
    private fun seeded() = ReaderPreferences.preferences(app).contains("seen_headline_ids_v1")

    @Test
    fun speaksEachNewHeadlineOnceAndFollowsPauseAndStop() {
        // An importance floor of 3 and half volume, both read by the service when it starts.
        ReaderPreferences.configure(app, apiBaseUrl = BuildConfig.API_BASE_URL, minImportance = 3, speechVolume = 0.5f)
        HeadlineReader.start(app)
        deliver("START")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("running", last.getStringExtra("state"))
        // Seeding only records the headlines already on the server, so nothing is spoken yet.
        idleUntil { seeded() }
        assertEquals(emptyList<String>(), tts.spokenTextList)

        // r2, at importance 2, is below the floor of 3, so only r1 is spoken.
        standIn.newsdesk.addHeadline("r1", "Gold spikes on safe-haven demand", importance = 4)
        standIn.newsdesk.addHeadline("r2", "Minor note", importance = 2)
        advance(1_100)
        idleUntil { tts.spokenTextList.isNotEmpty() }
        assertEquals(listOf("Gold spikes on safe-haven demand"), tts.spokenTextList)
        assertEquals(0.5f, ShadowTextToSpeech.getLastParams()!!.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME))
        // While r1 is being spoken, a broadcast reports a queue of one; the status adds the
        // Medium+ only suffix for a floor of 3.
        assertTrue(broadcasts.any { it.getIntExtra("queue_size", -1) == 1 })
        assertEquals("Listening for new headlines • Medium+ only", last.getStringExtra("status"))
        // Robolectric's engine reports each utterance done, which takes it off the queue.
        idleUntil { last.getIntExtra("queue_size", -1) == 0 }
        // A further poll with nothing new speaks nothing more.
        advance(1_100)
        assertEquals(1, tts.spokenTextList.size)

        // While paused, polling goes on: r3 is queued (queue size 1) but not spoken.
        HeadlineReader.pause(app)
        deliver("PAUSE")
        assertEquals("paused", last.getStringExtra("state"))
        assertTrue(HeadlineReader.settings(app).paused)
        standIn.newsdesk.addHeadline("r3", "Oil jumps", importance = 5)
        advance(1_100)
        idleUntil { last.getIntExtra("queue_size", -1) == 1 }
        assertEquals(1, tts.spokenTextList.size)

        // Resuming speaks the headline queued during the pause.
        HeadlineReader.resume(app)
        deliver("RESUME")
        assertEquals(listOf("Gold spikes on safe-haven demand", "Oil jumps"), tts.spokenTextList)

        // Stop marks the reader disabled and the service stops itself; destroying it then shuts
        // down text-to-speech.
        HeadlineReader.stop(app)
        deliver("STOP")
        assertEquals("stopped", last.getStringExtra("state"))
        assertFalse(HeadlineReader.settings(app).enabled)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertTrue(tts.isShutdown)
    }

    @Test
    fun aFailedPollIsReportedAndPollingGoesOn() {
        // The server rejects this token, so the first poll fails and the status names the 401,
        // while the state stays running.
        ReaderPreferences.configure(app, apiBaseUrl = BuildConfig.API_BASE_URL, authToken = "sess.user_x.1")
        standIn.newsdesk.rejectToken("sess.user_x.1")
        HeadlineReader.start(app)
        deliver("START")
        idleUntil { last.getStringExtra("status")!!.startsWith("Feed unavailable: API request failed with HTTP 401") }
        assertEquals("running", last.getStringExtra("state"))

        // With the token cleared, the next poll succeeds and seeds the store; the status here
        // carries no importance suffix.
        ReaderPreferences.clearAuthToken(app)
        advance(1_100)
        idleUntil { seeded() }
        assertEquals("Listening for new headlines", last.getStringExtra("status"))
    }
}
