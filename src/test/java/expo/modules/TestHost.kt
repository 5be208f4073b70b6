package expo.modules

import android.os.Looper
import expo.modules.kotlin.AppContext
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Expo host for tests: an AppContext on Robolectric's application that keeps every event.
 */
class TestHost {
  val app = RuntimeEnvironment.getApplication()
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  val context = AppContext(app).apply { onEvent = { _, name, body -> events += name to (body ?: emptyMap()) } }

  fun bodies(name: String) = events.filter { it.first == name }.map { it.second }

  fun names() = events.map { it.first }

  fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** Waits for an event sent from a background thread. */
  fun await(name: String): Map<String, Any?> {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      bodies(name).firstOrNull()?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("no $name in ${names()}")
  }
}
