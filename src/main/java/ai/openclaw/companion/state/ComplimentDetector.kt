package ai.openclaw.companion.state

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Erkennt Lob oder Dank in einem Nutzertext anhand einfacher Ausdrücke (Deutsch und Englisch).
 * Enthält der Text eine Verneinung, gilt er nicht als Kompliment.
 */
object ComplimentDetector {
    /**
     * Word boundaries keep "kein" from matching inside longer words such as "keinesfalls".
     */
    private val negation = Regex("\\b(nicht|kein|keine|keinen|gar nicht|not|don't|dont)\\b", RegexOption.IGNORE_CASE)
    private val praise =
        Regex(
            "\\b(danke|dankeschön|vielen dank|super|toll|prima|perfekt|wunderbar|gut gemacht|" +
                "sehr gut|du bist (toll|super|großartig)|ich liebe dich|" +
                "great|awesome|amazing|thank you|thanks|good job|well done|love you|nice)\\b",
            RegexOption.IGNORE_CASE,
        )

    fun isCompliment(text: String): Boolean {
        val sentence = text.trim()
        if (sentence.isEmpty()) return false
        // Negation wins over praise anywhere in the text: "not great" and "danke, nicht nötig"
        // both return false.
        if (negation.containsMatchIn(sentence)) return false
        return praise.containsMatchIn(sentence)
    }
}
