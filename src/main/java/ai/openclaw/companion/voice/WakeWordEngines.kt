package ai.openclaw.companion.voice

import java.util.concurrent.ConcurrentHashMap

/**
 * Zentrale Registry der Wake-Word-Trigger-Engines. Die Registry kennt keine
 * Implementierung, nur das Kontrakt-Interface [WakeWordDetector].
 */
object WakeWordEngines {
  /**
   * A concurrent map lets register, create and names run from different threads without extra
   * locking.
   */
  private val builders = ConcurrentHashMap<String, () -> WakeWordDetector>()

  /** Registriert eine Engine unter [name]; erneute Registrierung ersetzt die alte. */
  fun register(name: String, builder: () -> WakeWordDetector) {
    builders[name] = builder
  }

  /**
   * Baut die Engine fuer [name]; `null` bei unbekanntem Namen.
   */
  fun create(name: String): WakeWordDetector? = builders[name]?.invoke()

  /** Momentaufnahme der registrierten Namen. */
  fun names(): Set<String> = builders.keys.toSet()
}
