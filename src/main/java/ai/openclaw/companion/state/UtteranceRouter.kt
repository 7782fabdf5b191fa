package ai.openclaw.companion.state

import java.util.Locale

/**
 * Ordnet eine erkannte Sprach-Utterance deterministisch einer Aktion zu:
 * - **Todo** („notiere dir, Müll rausbringen“[, „merke dir, …“]) liefert den
 *   Text für einen neuen Todo-Eintrag.
 * - **AlarmAck** quittiert einen aktiven Erinnerungs-Alarm.
 * - **HintReply** reicht die Utterance als Antwort auf einen offenen Hinweis
 *   weiter.
 * - alles andere → **Say**.
 *
 * Rein und zustandslos.
 */
object UtteranceRouter {

    sealed interface Route {
        data class Todo(val text: String) : Route
        data object AlarmAck : Route
        data class HintReply(val text: String) : Route
        data object Say : Route
    }

    /**
     * Klassifiziert [utterance]. [alarmActive] schaltet die Alarm-Quittierung
     * frei, [hintPending] die Hinweis-Antwort; ohne diese Flags wird nur
     * zwischen Todo und Say unterschieden.
     */
    fun route(
        utterance: String?,
        alarmActive: Boolean = false,
        hintPending: Boolean = false,
    ): Route {
        // A null, empty or blank utterance always routes to Say, whatever the flags are.
        val text = utterance?.trim().orEmpty()
        if (text.isEmpty()) return Route.Say
        // This check runs first, so a bare "ok" during an alarm is an acknowledgement even when a
        // hint is pending.
        if (alarmActive && ALARM_ACK.matches(text)) return Route.AlarmAck
        todoText(text)?.let { return Route.Todo(it) }
        if (hintPending) return Route.HintReply(text)
        return Route.Say
    }

    /** Reiner Parser: extrahiert den Todo-Text oder null. Liefert den Text mit
     *  großem Anfangsbuchstaben und ohne Schlusssatzzeichen. */
    fun todoText(raw: String): String? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        val lower = text.lowercase(Locale.ROOT)

        // Längste Präfixe zuerst probieren, damit „notiere dir“ vor „notiere“
        // greift. Leerzeichen, Doppelpunkt oder Komma müssen auf das Präfix
        // folgen – so gilt etwa „notieren“ nicht als „notiere“.
        val prefixes = TODO_PREFIXES.map { it.trimEnd() }.distinct()
            .filter { lower.startsWith(it) }
            .sortedByDescending { it.length }
        for (prefix in prefixes) {
            // The slice is taken from the original text, so the body keeps its casing. Example:
            // "Notiere dir: müll raus." gives "Müll raus".
            val remainder = text.substring(prefix.length)
            // An utterance that is only a prefix, like "merke dir", returns null without trying
            // shorter prefixes.
            if (remainder.isEmpty()) return null
            val sep = remainder.first()
            // If no separator follows, a shorter prefix is tried. "notieren" fails both "notiere"
            // and "notier" and gives null.
            if (!sep.isWhitespace() && sep != ':' && sep != ',') continue
            val body = remainder.trimStart().trimStart(':', ',').trim()
            if (body.isEmpty()) return null
            return normalize(body)
        }
        return null
    }

    fun normalize(text: String): String {
        val collapsed = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        // Only these marks are stripped. A trailing '?' is kept.
        val noTerminal = collapsed.trimEnd('.', ',', ';', '!')
        val trimmed = noTerminal.trim()
        if (trimmed.isEmpty()) return trimmed
        // Char.uppercase() can lengthen the text: a leading "ß" becomes "SS".
        return trimmed[0].uppercase() + trimmed.substring(1)
    }

    /**
     * These entries are matched against the lowercased text, so they must be lowercase.
     */
    private val TODO_PREFIXES = listOf(
        "neue aufgabe:", "neue aufgabe,", "neue aufgabe", "neues todo", "neue todo",
        "notiere dir", "notier dir", "notier mir", "schreibe auf", "schreib dir auf",
        "schreib auf", "merke dir", "merk dir", "erinnere mich", "notiere", "notier",
        "todo:", "todo,", "todo",
        "aufgabe:", "aufgabe,", "aufgabe",
    )

    /**
     * The whole utterance must be one phrase, with at most one trailing '.' or '!'. So "ok danke"
     * does not match.
     */
    private val ALARM_ACK = Regex(
        """^\s*(ok|okay|ja|ja ok|halt|stopp|stop|genug|verstanden|alles klar|passt|erledigt)\s*[.!]?\s*$""",
        RegexOption.IGNORE_CASE,
    )
}
