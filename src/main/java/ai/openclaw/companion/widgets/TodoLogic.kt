package ai.openclaw.companion.widgets

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Holds only read-only lists, so calls need no setup and can come in any order.
 */
object TodoLogic {

    /**
     * dueAtMs is epoch milliseconds, resolved in the zone given to parseVoice. It is null when no
     * date or time was recognised, and always null for completion intents.
     */
    data class VoiceIntent(
        val title: String,
        val dueAtMs: Long?,
        /** true, wenn die Eingabe ein Erledigt-Befehl für eine bestehende Aufgabe ist. */
        val isComplete: Boolean = false,
    )

    /** Zeilen mit diesen Phrasen sind Antworttext des Agenten, keine Aufgaben. */
    private val NON_ITEMS = listOf(
        "keine offenen",
        "keine todos",
        "nichts zu erledigen",
        "nichts offen",
        "gerade nicht",
        "leider",
        "konnte nicht",
        "no todos",
    )

    /** Spracheingabe muss einen dieser Trigger enthalten, sonst keine Aufgabe. */
    private val REMIND_TRIGGERS = listOf(
        "erinnere mich",
        "erinnere mich daran",
        "erinnern an",
        "remind me",
        "merke dir",
        "notiere",
        "todo",
        "aufgabe",
        "denk daran",
        "nicht vergessen",
    )

    // ---- Prompt-Bausteine (Intents an den Agenten) ----
    fun listPrompt(): String = "Liste meine offenen Todos auf, ein Punkt pro Zeile."

    fun addPrompt(intent: VoiceIntent): String {
        // The formatted due text and its leading space are appended only when dueAtMs is set, so
        // an intent for "Milch kaufen" without a due time gives "Erinnere mich an: Milch kaufen".
        val due = intent.dueAtMs?.let { " ${formatDue(it)}" }.orEmpty()
        return "Erinnere mich an: ${intent.title}$due"
    }

    fun togglePrompt(item: TodoItem, done: Boolean): String = if (done) {
        "Markiere das Todo '${item.title}' als erledigt."
    } else {
        "Markiere das Todo '${item.title}' als wieder offen."
    }

    /**
     * Converts to local time in the system default zone. Any exception from the conversion or the
     * formatting yields the default result instead of propagating.
     */
    private fun formatDue(ms: Long): String = runCatching {
        val t = java.time.LocalDateTime.ofInstant(
            java.time.Instant.ofEpochMilli(ms),
            java.time.ZoneId.systemDefault(),
        )
        "" +
            t.format(java.time.format.DateTimeFormatter.ofPattern("")) +
            "" +
            t.format(java.time.format.DateTimeFormatter.ofPattern(""))
    }.getOrDefault("")

    // ---- Zeilen-Parser: Zusammenfassung vom Agenten -> TodoItems ----
    fun parseLines(text: String?): List<TodoItem> {
        // Null, empty and whitespace-only input all give an empty list.
        if (text.isNullOrBlank()) return emptyList()
        // Input order is kept. Lines that parseLine rejects are simply dropped.
        return text.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .mapNotNull { parseLine(it) }
    }

    fun parseLine(line: String): TodoItem? {
        var s = line.trim()
        // A text shorter than two characters is rejected before any pattern is tried.
        if (s.length < 2) return null
        // Überschriften und kurze Einleitungen mit Doppelpunkt ignorieren.
        if (s.startsWith("#")) return null
        if (Regex("").matches(s)) return null
        if (s.endsWith(":") && s.split(" ").size <= 3) return null

        var done = false
        // Group 2 of the checkbox match decides the done state and group 3 becomes the remaining
        // text. Without a checkbox match, every match of the second pattern is removed instead.
        val checkbox = Regex("").find(s)
        if (checkbox != null) {
            // A group that is empty or holds only a space means open. Any other non-blank content
            // means done.
            done = checkbox.groupValues[2].isNotBlank() && checkbox.groupValues[2] != " "
            s = checkbox.groupValues[3]
        } else {
            s = s.replace(Regex(""), "")
        }
        // Suffix markers mark an item done even without a checkbox. All occurrences are removed,
        // so "Steuer (Erledigt)" becomes a done item titled "Steuer".
        if (Regex("""\((?:erledigt|done|fertig)\)|\s✓|\s\[x]""", RegexOption.IGNORE_CASE).containsMatchIn(s)) {
            done = true
            s = s.replace(Regex("""\s*\((?:erledigt|done|fertig)\)|\s✓|\s\[x]""", RegexOption.IGNORE_CASE), "")
        }
        val title = s.trim()
        // The length is checked again because stripping markers can leave almost nothing.
        if (title.length < 2) return null
        if (NON_ITEMS.any { title.contains(it, ignoreCase = true) }) return null
        // The id is derived only from the title, so two lines with the same title get the same id.
        // note keeps the untouched trimmed line, markers included.
        return TodoItem(
            id = "agent-${slug(title)}",
            title = title,
            done = done,
            note = line.trim(),
        )
    }

    /**
     * The slug is lowercased with German rules and capped at 48 characters.
     */
    private fun slug(title: String): String = title
        .lowercase(java.util.Locale.GERMAN)
        .replace(Regex(""), "-")
        .trim(*charArrayOf())
        .take(48)

    // ---- Mögliche Gateway-Methodennamen ----
    fun fetchMethods(): List<String> = listOf("todos.list", "todos.get", "todo.list")
    /**
     * Like the fetch list, these return alternative method names in a fixed order. Choosing among
     * them is left to the caller.
     */
    fun addMethods(): List<String> = listOf("todos.add", "todos.create", "todo.add")
    fun toggleMethods(): List<String> = listOf("todos.update", "todos.setDone", "todos.complete", "todo.update")
    fun removeMethods(): List<String> = listOf("todos.remove", "todos.delete", "todo.remove")

    // ---- Strukturierte JSON-Payloads für `todos.*`-RPCs ----

    /** Parse listing-RPC result into typed items (shape-tolerant for ISO vs ms, id Number vs String). */
    fun parseList(payload: JsonObject?): List<TodoItem> {
        // A null payload, or one without a recognised array, gives an empty list.
        val arr = listArray(payload) ?: return emptyList()
        // Non-object elements are skipped, but i still counts every array position. In [1,
        // {"title":"A"}] the object is parsed with index 1.
        return arr.mapIndexedNotNull { i, el ->
            if (el.isJsonObject) parseItem(el.asJsonObject, i) else null
        }
    }

    /** Parst eine JSON-Antwort als Text (Array oder Objekt). */
    fun parseListText(text: String?): List<TodoItem> {
        if (text.isNullOrBlank()) return emptyList()
        // Malformed JSON gives an empty list instead of an exception.
        val el = runCatching { JsonParser.parseString(text) }.getOrNull() ?: return emptyList()
        // A bare array is wrapped under "items" so that listArray finds it. JSON primitives and
        // null give an empty list.
        val obj = when {
            el.isJsonArray -> JsonObject().apply { add("items", el) }
            el.isJsonObject -> el.asJsonObject
            else -> return emptyList()
        }
        return parseList(obj)
    }

    fun parseItem(obj: JsonObject, index: Int = 0): TodoItem? {
        // The title is the first non-blank primitive among these keys, tried in order.
        val title = str(obj, "title") ?: str(obj, "text") ?: str(obj, "content")
            ?: str(obj, "task")
        val id = str(obj, "") ?: str(obj, "uuid") ?: str(obj, "key")
            ?: title?.let { "todo-$index-$it" }
        // Only an object with neither id nor title is dropped. An object with an id but no title
        // gets an empty title.
        if (id == null && title == null) return null
        // done is true if any listed key reads as boolean true. Missing keys and values that
        // cannot be read as booleans count as false.
        val done = boolAny(obj, "done", "completed", "checked", "isDone")
        // Numeric keys are tried first. The ISO text is parsed only when no key yields a
        // non-negative number.
        val dueAtMs = longAny(obj, "", "", "", "remindAt", "")
            ?: str(obj, "")?.let { isoToMs(it) }
        return TodoItem(
            id = id ?: "todo-$index",
            title = title ?: "",
            done = done,
            dueAtMs = dueAtMs,
            note = str(obj, "note") ?: str(obj, "notes") ?: "",
        )
    }

    private fun listArray(payload: JsonObject?): JsonArray? {
        if (payload == null) return null
        payload.get("todos")?.takeIf { it.isJsonArray }?.asJsonArray?.let { return it }
        payload.get("items")?.takeIf { it.isJsonArray }?.asJsonArray?.let { return it }
        payload.get("list")?.takeIf { it.isJsonArray }?.asJsonArray?.let { return it }
        payload.get("data")?.takeIf { it.isJsonObject }?.asJsonObject?.let { listArray(it) }
            ?.let { return it }
        return null
    }

    /**
     * Add-RPC params: title, optional due time as epoch ms, optional note.
     */
    fun addParams(item: TodoItem): JsonObject = JsonObject().apply {
        // The title is sent trimmed. The due time is sent only when set, and the note only when it
        // is not blank.
        addProperty("title", item.title.trim())
        item.dueAtMs?.let {
            addProperty("", it)
        }
        item.note.takeIf { it.isNotBlank() }?.let { addProperty("note", it) }
    }

    /** Toggle-RPC params: the item's id and the new done state. */
    fun toggleParams(item: TodoItem, done: Boolean = !item.done): JsonObject = JsonObject().apply {
        addProperty("", item.id)
        // With the default argument, done is the negation of item.done, so omitting it requests a
        // flip.
        addProperty("done", done)
    }

    /** Remove-RPC params: the item's id. */
    fun removeParams(item: TodoItem): JsonObject = JsonObject().apply {
        addProperty("", item.id)
    }

    /**
     * Kippt lokal den Erledigt-Status des Eintrags mit der passenden id.
     */
    fun withToggled(items: List<TodoItem>, id: String): List<TodoItem> =
        items.map { if (it.id == id) it.copy(done = !it.done) else it }

    /**
     * Sort for display: open items first (earliest due first, others last), done items last.
     * Pure function: input list -> output list, no side effects.
     */
    fun sortForDisplay(items: List<TodoItem>): List<TodoItem> {
        // partition keeps the input order within each half. Done items stay in that order
        // unsorted.
        val (open, done) = items.partition { !it.done }
        // Open items without a due time sort as Long.MAX_VALUE, and ties keep their input order.
        // For example, open items A due 200, B undated and C due 100 come out as C, A, B.
        val openSorted = open.sortedWith(compareBy<TodoItem> { it.dueAtMs ?: Long.MAX_VALUE })
        return openSorted + done
    }

    // ---- Lokale Sprach-Absicht ----
    // Parst die Spracheingabe gerätelokal.

    /**
     * Liefert Titel und optionale Frist ('dueAtMs', kann 'null' sein).
     * Ergibt 'null', wenn die Spracheingabe keine Aufgabe ist.
     * @param now Referenzpunkt für relative Angaben wie "heute"/"morgen".
     */
    fun parseVoice(
        utterance: String,
        now: java.time.Instant,
        zone: java.time.ZoneId = java.time.ZoneId.systemDefault(),
    ): VoiceIntent? {
        // Blank input is no intent. raw is kept for slicing, so the title keeps its original case,
        // while lower is used only for matching.
        val raw = utterance.trim()
        if (raw.isBlank()) return null
        val lower = raw.lowercase(java.util.Locale.GERMAN)

        // Erledigt-Befehl hat Vorrang vor neuer Aufgabe, außer die Eingabe beginnt mit einem Trigger.
        val complete = completionTarget(raw)
        // A completion command wins unless the input begins with a trigger. Such a command carries
        // no due time, and its title is capitalised.
        if (complete != null && REMIND_TRIGGERS.none { lower.startsWith(it) }) {
            return VoiceIntent(
                title = cleanTitle(complete),
                dueAtMs = null,
                isComplete = true,
            )
        }
        // Längsten passenden Trigger finden, Text nach seinem ersten Vorkommen ist die Aufgabe.
        val trigger = REMIND_TRIGGERS.filter { lower.startsWith(it) || lower.contains(" $it ") }
            .maxByOrNull { it.length } ?: return null
        // Only triggers at the start, or surrounded by spaces, count, and the longest one wins.
        // "Erinnere mich daran Müll rausbringen" matches two triggers, and the longer "erinnere
        // mich daran" leaves "Müll rausbringen". One leading colon, then one comma, is removed.
        val after = raw.substring(lower.indexOf(trigger) + trigger.length).trim()
        // Führende Trennzeichen wie ":" oder "," weg.
        var rest = after.removePrefix(":").removePrefix(",").trim()

        val nowLocal = java.time.LocalDateTime.ofInstant(now, zone)
        // parseWhen recognises date and time words only at the start of the rest.
        val parsed = parseWhen(rest, nowLocal)
        rest = parsed.rest.trim()

        // Führende Füllwörter am Rest entfernen.
        rest = stripArticle(rest)
        // A trigger followed only by date words, or by nothing, gives no task.
        if (rest.isBlank()) return null  // Trigger allein ergibt keine Aufgabe

        // The local due time is resolved in the same zone that was used to read now.
        val dueMs = parsed.due?.atZone(zone)?.toInstant()?.toEpochMilli()
        return VoiceIntent(title = cleanTitle(rest), dueAtMs = dueMs)
    }

    private data class WhenParse(val due: java.time.LocalDateTime?, val rest: String)

    /** Trennt führende Datums-/Zeitangaben vom Titel. */
    private fun parseWhen(text: String, now: java.time.LocalDateTime): WhenParse {
        val lower = text.lowercase(java.util.Locale.GERMAN)
        var rest = text
        var day: java.time.LocalDate? = null
        var time: java.time.LocalTime? = null

        // Führendes Tag-Wort ("heute/morgen/übermorgen/<Wochentag>").
        val dayWord = listOf(
            "übermorgen" to now.toLocalDate().plusDays(2),
            "uebermorgen" to now.toLocalDate().plusDays(2),
            "morgen" to now.toLocalDate().plusDays(1),
            "heute" to now.toLocalDate(),
            "heut" to now.toLocalDate(),
        )
        /**
         * A day word must be followed by a space or be the whole text, so "morgens" is not taken
         * as "morgen".
         */
        for ((word, date) in dayWord) {
            if (lower.startsWith("$word ") || lower == word) {
                day = date
                // The word is cut from the original-case text using its length, which preserves
                // the title's casing.
                rest = rest.substring(word.length).trim()
                break
            }
        }
        if (day == null) {
            val weekdays = mapOf(
                "montag" to java.time.DayOfWeek.MONDAY,
                "dienstag" to java.time.DayOfWeek.TUESDAY,
                "mittwoch" to java.time.DayOfWeek.WEDNESDAY,
                "donnerstag" to java.time.DayOfWeek.THURSDAY,
                "freitag" to java.time.DayOfWeek.FRIDAY,
                "samstag" to java.time.DayOfWeek.SATURDAY,
                "sonntag" to java.time.DayOfWeek.SUNDAY,
            )
            for ((word, dow) in weekdays) {
                if (lower.startsWith("$word ") || lower == word) {
                    // nextOrSame means naming today's weekday gives today. On a Wednesday,
                    // "montag" is five days ahead.
                    day = now.toLocalDate().with(java.time.temporal.TemporalAdjusters.nextOrSame(dow))
                    rest = rest.substring(word.length).trim()
                    break
                }
            }
        }

        // Relative Angabe ("in 15 Minuten", "in 2 Stunden") ergibt direkt die Frist.
        val inRel = Regex(
            """^in\s+(\d{1,3})\s*(min|minute|minuten|std|stunde|stunden|h|tag|tage|tagen)\b""",
            RegexOption.IGNORE_CASE,
        ).find(rest)
        /**
         * For "in 15 Minuten Tee", the due time is now plus 15 minutes with seconds zeroed, and
         * the rest is "Tee". This path returns before any clock time is read.
         */
        if (inRel != null) {
            val amount = inRel.groupValues[1].toIntOrNull() ?: 0
            val unit = inRel.groupValues[2].lowercase(java.util.Locale.GERMAN)
            // If a day word came first, the offset counts from that day at the current clock time.
            // "morgen in 15 min" is tomorrow, 15 minutes after the present time.
            val base = (day?.atTime(now.toLocalTime()) ?: now)
                .withSecond(0)
                .withNano(0)
            val due = when {
                unit.startsWith("min") -> base.plusMinutes(amount.toLong())
                unit.startsWith("") || unit.startsWith("stunde") || unit == "" -> base.plusHours(amount.toLong())
                else -> base.plusDays(amount.toLong())
            }
            // Only the text after the matched amount and unit remains for the title.
            rest = rest.substring(inRel.range.last + 1).trim()
            return WhenParse(due, rest)
        }

        // Uhrzeit erkennen.
        val clock = Regex("", RegexOption.IGNORE_CASE).find(rest)
            ?: Regex("", RegexOption.IGNORE_CASE).find(rest)
        if (clock != null) {
            val h = clock.groupValues[1].toIntOrNull() ?: 0
            val m = clock.groupValues.getOrNull(2)?.toIntOrNull() ?: 0
            // Out-of-range hours or minutes are ignored, and the rest is left untouched.
            if (h in 0..23 && m in 0..59) {
                time = java.time.LocalTime.of(h, m)
                rest = rest.substring(clock.range.last + 1).trim()
            }
        }

        /**
         * When nothing is recognised, the original text is returned unchanged.
         */
        if (day == null && time == null) return WhenParse(null, text)  // kein Datum erkannt
        val base = day ?: now.toLocalDate()
        /**
         * A time without a day that is not after now rolls to tomorrow. At 18:00, both 08:00 and
         * 18:00 become tomorrow. A day without a time is set to 09:00 and is never rolled, so
         * "heute" after 09:00 gives a time already past.
         */
        var due = base.atTime(time ?: now.toLocalTime().withSecond(0).withNano(0))
        // Uhrzeit ohne Tag kippt auf morgen, wenn sie schon vorbei ist.
        if (day == null && time != null && !due.isAfter(now)) due = due.plusDays(1)
        // Tag ohne Uhrzeit → 09:00.
        if (time == null) due = due.withHour(9).withMinute(0)
        return WhenParse(due, rest)
    }

    /**
     * Erkennt einen Erledigt-Befehl ("Zähne putzen erledigt").
     * Liefert den Ziel-Titel oder null, wenn das keine Erledigt-Geste ist.
     */
    private fun completionTarget(utterance: String): String? {
        val words = utterance.trim().split(Regex("")).filter { it.isNotBlank() }
        val verbs = setOf(
            "", "hake", "abhaken", "erledigt", "fertig", "abgehakt",
            "streiche", "complete", "done",
        )
        // Erledigt-Geste nur, wenn eines der Verben irgendwo auftaucht.
        if (words.none { normalizeWord(it) in verbs }) return null

        // Verb-Wörter und Füllwörter aus dem Ziel entfernen.
        val filler = setOf(
            "", "", "", "", "", "",
        )
        // Each word is compared in normalised form, but the kept words retain their original
        // spelling and case.
        val kept = words.filter {
            val w = normalizeWord(it)
            w !in verbs && w.isNotEmpty() && w !in filler
        }
        val target = kept.joinToString(" ").trim()
        // When the words left after filtering are shorter than two characters, there is no
        // completion target, so a bare verb is not a completion command.
        return if (target.length >= 2) target else null
    }

    private fun normalizeWord(word: String): String =
        word.lowercase(java.util.Locale.GERMAN)
            .trim(*charArrayOf())

    /** Entfernt führende Füllwörter vom Titel. */
    private fun stripArticle(text: String): String = text.trim()
        .removePrefix("daran ")
        .removePrefix("über ")
        .removePrefix("")
        .removePrefix("")
        .removePrefix("")
        .removePrefix("")
        .removePrefix("")
        .trim()

    /** Titel mit großem Anfangsbuchstaben. */
    private fun cleanTitle(text: String): String {
        val t = text.trim()
        // Only a lowercase first character is title-cased; everything else is unchanged, so "milch
        // kaufen" becomes "Milch kaufen".
        return t.replaceFirstChar { if (it.isLowerCase()) it.titlecase(java.util.Locale.GERMAN) else it.toString() }
    }

    /**
     * An ISO instant carrying a zone or offset is tried first. An ISO local date-time is then read
     * in the system default zone. If both fail, the result is null.
     */
    private fun isoToMs(text: String): Long? = runCatching {
        java.time.Instant.parse(text).toEpochMilli()
    }.getOrElse {
        runCatching {
            java.time.LocalDateTime.parse(text)
                .atZone(java.time.ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        }.getOrNull()
    }

    private fun str(obj: JsonObject, key: String): String? {
        // Missing or non-primitive values give null. Numbers come back as their string form, and
        // blank strings become null.
        val e = obj.get(key)?.takeIf { it.isJsonPrimitive } ?: return null
        return runCatching { e.asString }.getOrNull()?.takeIf(String::isNotBlank)
    }

    private fun boolAny(obj: JsonObject, vararg keys: String): Boolean = keys.any { k ->
        val e = obj.get(k) ?: return@any false
        // A missing key or a value that cannot be read as a boolean counts as false for that key
        // only; the remaining keys are still checked.
        runCatching { e.asBoolean }.getOrNull() ?: false
    }

    /**
     * Keys are tried in order. The first positive value wins, and a zero is returned as 0.
     * Negative and non-numeric values fall through, so {"remindAt": -5} moves on to the next key.
     */
    private fun longAny(obj: JsonObject, vararg keys: String): Long? {
        for (k in keys) {
            val e = obj.get(k)?.takeIf { it.isJsonPrimitive } ?: continue
            val n = runCatching { e.asLong }.getOrNull()
            if (n != null && n > 0) return n
            if (n == 0L) return 0L
        }
        return null
    }
}
