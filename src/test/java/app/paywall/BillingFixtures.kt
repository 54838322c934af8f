package app.paywall

import android.os.Looper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Idles the main looper (letting background work run) until the condition holds or 30 s pass. */
fun idleUntil(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(5)
    }
    return condition()
}

/** Runs a suspending call on the main thread, as the app does, and waits for its outcome. */
@Suppress("OPT_IN_USAGE")
fun <T> awaitMain(block: suspend () -> T): Result<T> {
    val call = MainScope().async { runCatching { block() } }
    return if (idleUntil { call.isCompleted }) call.getCompleted() else Result.failure(IllegalStateException("still running"))
}
