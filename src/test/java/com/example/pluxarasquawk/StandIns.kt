package com.example.pluxarasquawk

import android.os.Looper
import com.example.pluxarasquawk.auth.MobileAuth
import java.time.Duration
import newsdesk.NewsdeskStandIn
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Starts the news API stand-in at the build's API base URL for each test, and clears the cached token. */
class StandInRule : ExternalResource() {
    lateinit var newsdesk: NewsdeskStandIn

    override fun before() {
        // The token is cleared before the server starts, so none from an earlier test reaches it.
        MobileAuth.clearToken()
        newsdesk = NewsdeskStandIn.start(BuildConfig.API_BASE_URL)
    }

    override fun after() = newsdesk.stop()
}

/**
 * Runs the main looper's due tasks, letting I/O threads answer, until condition holds. Its clock
 * stands still, so no delay (poll, debounce) elapses: see advance.
 */
fun idleUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // This measures wall-clock time, not looper time. After 15 s by default it throws
        // IllegalStateException.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idle()
        // The pause lets I/O threads post their responses for the next idle to run.
        Thread.sleep(5)
    }
}

/** Moves the main looper's clock on by millis, in 10 ms steps, letting I/O threads answer between them. */
fun advance(millis: Long) {
    // Only whole 10 ms steps are taken. 1_100 gives 110 steps, 5 gives none.
    repeat((millis / 10).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }
}
