package ai.openclaw.companion.voice

/**
 * Matches wake triggers against transcribed speech. Matching is
 * case-insensitive and punctuation/whitespace-agnostic across scripts:
 * text is lowercased, every run of characters that is not a letter or a
 * digit collapses to one space, then spaces are dropped — so "hey, there"
 * and "Hey there!" compare equal, and a longer word containing the
 * trigger still matches. The heard text matches when it contains any
 * trigger.
 */
object TriggerMatcher {
    /**
     * Combining marks and underscores are in neither class, so they count as separators too.
     */
    private val separatorRun = Regex("[^\\p{L}\\p{N}]+")

    fun normalize(text: String): String =
        separatorRun.replace(text.lowercase(), " ").trim()

    fun compact(text: String): String = normalize(text).replace(" ", "")

    /** The first trigger that heard [text] contains, or null. Triggers shorter
     *  than two characters after normalization are ignored. */
    fun match(text: String, triggers: List<String>): String? {
        val heard = compact(text)
        if (heard.isEmpty()) return null
        return triggers.firstOrNull { trigger ->
            val needle = compact(trigger)
            // Spaces are removed before matching, so trigger "hey there" ("heythere") matches
            // "Hey, there!". A one-character needle would hit almost any speech.
            needle.length >= 2 && heard.contains(needle)
        }
    }
}
