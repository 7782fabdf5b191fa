/*
 * Latch that lets exactly one of several racing callbacks proceed, using a single compare-and-set
 * on an atomic flag that never resets.
 */
package ai.openclaw.companion.voice

import java.util.concurrent.atomic.AtomicBoolean

/** Thread-safe once latch used by speech callbacks. */
internal class OneShot {
  private val fired = AtomicBoolean(false)

  /** Returns true only for the first caller. */
  fun tryFire(): Boolean = fired.compareAndSet(false, true)

  /** True after any caller has won. */
  fun isFired(): Boolean = fired.get()
}
