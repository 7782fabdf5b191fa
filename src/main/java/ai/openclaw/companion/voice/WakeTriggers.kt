package ai.openclaw.companion.voice

import com.google.gson.JsonObject
import java.util.Locale

/**
 * Wake-Phrasen einer Instanz. Kommen sie vom Server, ist [fromGateway] gesetzt;
 * sonst gilt [FALLBACK].
 *
 * Phrasen werden normalisiert gespeichert: Lowercase, getrimmt, Whitespace
 * zu einfachen Leerzeichen zusammengefasst.
 */
data class WakeTriggers(
  val phrases: List<String>,
  val fromGateway: Boolean,
) {
  /** Die erste Phrase der Liste. */
  val primary: String get() = phrases.firstOrNull() ?: FALLBACK.primary

  companion object {
    /** Fallback, wenn noch kein Server verbunden ist oder keine Triggers liefert. */
    val FALLBACK =
      WakeTriggers(phrases = listOf("hey companion", "openclaw"), fromGateway = false)

    /** Liest das `triggers`-Array der Payload; null wenn keine brauchbare Phrase darin ist. */
    fun parse(payload: JsonObject?): WakeTriggers? {
      // A missing payload, a missing key or a non-array `triggers` value all yield null.
      val array = payload?.get("triggers")?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
      // Non-string elements are dropped; normalizing before distinct() merges variants like "Hey
      // Companion" and "hey companion", keeping first-seen order.
      val phrases =
        array
          .mapNotNull { element ->
            runCatching { element.asString }.getOrNull()
              ?.let { normalize(it) }
              ?.takeIf { it.isNotBlank() }
          }.distinct()
      // Returning null here means fromGateway = true always comes with at least one phrase.
      if (phrases.isEmpty()) return null
      return WakeTriggers(phrases = phrases, fromGateway = true)
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the device locale; " Hey\tCompanion " becomes
     * "hey companion".
     */
    fun normalize(phrase: String): String = phrase.lowercase(Locale.ROOT).trim().replace(Regex("\\s+"), " ")
  }
}
