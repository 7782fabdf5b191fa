package ai.openclaw.companion.widgets

import ai.openclaw.companion.camera.Snapshot
import ai.openclaw.companion.network.GatewayClient
import ai.openclaw.companion.network.GatewayParams
import ai.openclaw.companion.network.RpcException
import ai.openclaw.companion.network.RpcTimeoutException
import ai.openclaw.companion.voice.NoopSpeechPlayer
import ai.openclaw.companion.voice.SpeechPlayer
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay

/**
 * [GatewayClient]-backed [WidgetDataSource]. Reads and writes first try the
 * gateway's widget methods via [withRetry]. When no method delivers, the agent
 * is asked on the `companion-widget-<kind>` session and its reply is parsed.
 * Agent-backed writes are re-read afterwards so the screen shows the new state.
 */
class RpcWidgetGateway(
    private val clientProvider: () -> GatewayClient?,
    private val sessionKey: () -> String = { "" },
    private val attempts: Int = 2,
    private val retryDelayMs: Long = 250L,
    private val weatherLocation: () -> String = { "" },
    private val askTimeoutMs: Long = ASK_TIMEOUT_MS,
    /** Plays spoken replies; defaults to a player that does nothing. */
    private val speechPlayer: SpeechPlayer = NoopSpeechPlayer,
) : WidgetDataSource {

    private val resolved = ConcurrentHashMap<String, String>()

    override fun isConnected(): Boolean = clientProvider()?.isConnected == true

    private fun client(): GatewayClient = clientProvider() ?: throw RpcException("NOT_CONNECTED", "Gateway is not connected")

    override suspend fun weather(): WeatherParser.Result {
        val now = System.currentTimeMillis()
        val result = try {
            val payload = call("weather", weatherMethods(), JsonObject())
            WeatherParser.parse(payload, now)
        } catch (e: Exception) {
            WeatherParser.Result.Failed(e.widgetMessage())
        }
        if (result is WeatherParser.Result.Ok) return result

        // Any error message from the method path is replaced by WEATHER_UNAVAILABLE when asking
        // also fails.
        val answer = askIn("weather", WeatherParser.prompt(weatherLocation())) ?: return WeatherParser.Result.Failed(WEATHER_UNAVAILABLE)
        val fromAsk = WeatherParser.parseText(answer, now)
        return if (fromAsk is WeatherParser.Result.Ok) fromAsk else WeatherParser.Result.Failed(WEATHER_UNAVAILABLE)
    }

    private fun weatherMethods(): List<String> = listOf("weather.get", "weather.current", "tools.invoke")

    override suspend fun todos(): TodoFetch {
        val fromMethods = runCatching {
            val payload = call(TODOS_FETCH, TodoLogic.fetchMethods(), JsonObject())
            TodoLogic.parseList(payload).ifEmpty { TodoLogic.parseListText(payload?.str("text") ?: payload?.str("content")) }
        }.getOrNull()
        // An empty list from the methods also falls through to asking the agent.
        if (!fromMethods.isNullOrEmpty()) return TodoFetch(TodoLogic.sortForDisplay(fromMethods))

        val answer = askIn("todos", TodoLogic.listPrompt()) ?: return TodoFetch(emptyList(), TODOS_UNAVAILABLE)
        return TodoFetch(TodoLogic.sortForDisplay(TodoLogic.parseLines(answer)))
    }

    override suspend fun addTodo(intent: TodoLogic.VoiceIntent): TodoWriteResult {
        // This placeholder is returned when the add method answers with no payload.
        val pending = TodoItem(id = "pending-${System.currentTimeMillis()}", title = intent.title, dueAtMs = intent.dueAtMs)
        val fromMethod = runCatching {
            call(TODOS_ADD, TodoLogic.addMethods(), TodoLogic.addParams(pending))?.let { TodoLogic.parseItem(it, 0) } ?: pending
        }.getOrNull()
        if (fromMethod != null) return TodoWriteResult.Ok(fromMethod)

        // Only whether a reply arrived matters here; its text is ignored.
        askIn("todos", TodoLogic.addPrompt(intent)) ?: return TodoWriteResult.Failed(TODOS_UNAVAILABLE)
        val reread = askIn("todos", TodoLogic.listPrompt())
        // The item is matched by title first. Failing that, the last parsed line is used, and
        // failing that, a synthesized item.
        val matched = reread?.let { TodoLogic.parseLines(it).firstOrNull { item -> item.title == intent.title } }
        return TodoWriteResult.Ok(matched ?: TodoLogic.parseLines(reread.orEmpty()).lastOrNull() ?: TodoItem(id = "agent-${System.currentTimeMillis()}", title = intent.title, dueAtMs = intent.dueAtMs))
    }

    override suspend fun toggleTodo(item: TodoItem, done: Boolean): TodoWriteResult {
        val fromMethod = runCatching {
            call(TODOS_UPDATE, TodoLogic.toggleMethods(), TodoLogic.toggleParams(item, done))?.let { TodoLogic.parseItem(it, 0) } ?: item.copy(done = done)
        }.getOrNull()
        if (fromMethod != null) return TodoWriteResult.Ok(fromMethod)

        askIn("todos", TodoLogic.togglePrompt(item, done)) ?: return TodoWriteResult.Failed(TODOS_UNAVAILABLE)
        val reread = askIn("todos", TodoLogic.listPrompt())
        return TodoWriteResult.Ok(reread?.let { TodoLogic.parseLines(it).firstOrNull { i -> i.title == item.title } } ?: item.copy(done = done))
    }

    override suspend fun removeTodo(item: TodoItem): Boolean = runCatching {
        call(TODOS_REMOVE, TodoLogic.removeMethods(), TodoLogic.removeParams(item))
        true
    }.getOrElse {
        // No remove method answered: ask the agent instead; any reply counts as success.
        askIn("todos", "Lösche das Todo '${item.title}'.") != null
    }

    override suspend fun nextAppointment(): Appointment? = try {
        val payload = call("calendar.next", listOf("calendar.next", "calendar.upcoming", "calendar.list"), sessionParams())
        payload?.let { parseAppointment(it) } ?: payload?.str("text")?.let { parseAppointmentText(it) }
    } catch (e: Exception) {
        null
    }

    override suspend fun sendSnapshot(request: JsonObject): String = sendChat(request)

    override suspend fun sendClip(frames: List<Snapshot>): String {
        require(frames.isNotEmpty()) { "a clip needs at least one frame" }
        return sendChat(CameraWidgetLogic.clipRequest(sessionKey(), frames))
    }

    private suspend fun sendChat(params: JsonObject): String {
        val resp = client().sendRpc("chat.send", params)
        // "sent" is returned when the reply carries neither runId nor messageId.
        return resp?.str("runId") ?: resp?.str("messageId") ?: "sent"
    }

    override suspend fun speak(text: String): Boolean {
        val client = clientProvider() ?: return false
        // A failure while fetching audio or while playing it yields false.
        return runCatching { client.speakAudio(text, sessionKey()) }
            .getOrNull()
            ?.let { audio -> runCatching { speechPlayer.play(audio) }.getOrDefault(false) }
            ?: false
    }

    /**
     * Uses the method remembered for [primary] if there is one; otherwise tries
     * [candidates] in order, moving on only when a method is not found, and
     * remembers the one that answered. Any other RPC error propagates.
     */
    private suspend fun call(primary: String, candidates: List<String>, params: JsonObject): JsonObject? {
        val winner = resolved[primary]
        // Once a method is recorded, later calls go straight to it and never try the candidate
        // list again.
        if (winner != null) return withRetry { client().sendRpc(winner, params) }

        var lastNotFound: RpcException? = null
        for (method in candidates) {
            try {
                // client() runs inside the retried block, so each attempt reads the provider
                // again. A NOT_CONNECTED thrown by client() is transient and gets retried like a
                // server error.
                val payload = withRetry { client().sendRpc(method, params) }
                // Recorded only after a successful reply, so failed methods are never cached.
                resolved[primary] = method
                return payload
            } catch (e: RpcException) {
                // Only a not-found error moves on to the next candidate. If every candidate is
                // missing, the last not-found error is thrown. An empty list throws NO_METHOD.
                if (e.isMethodNotFound()) { lastNotFound = e; continue }
                throw e
            }
        }
        throw lastNotFound ?: RpcException("NO_METHOD", "No method in $candidates answered")
    }

    private suspend fun <T> withRetry(block: suspend () -> T): T {
        var last: RpcException? = null
        var attempt = 0
        // coerceAtLeast(1) guarantees one attempt even when attempts is zero or negative.
        while (attempt < attempts.coerceAtLeast(1)) {
            try {
                return block()
            } catch (e: RpcException) {
                if (!e.isTransient()) throw e
                last = e
                // There is no pause after the final attempt. With attempts=2 and 250 ms: try, wait
                // 250 ms, try, then throw the last error.
                if (attempt < attempts - 1) delay(retryDelayMs)
            } catch (e: RpcTimeoutException) {
                throw e
            }
            attempt++
        }
        throw last ?: RpcException("UNKNOWN", "call failed")
    }

    override suspend fun ask(prompt: String): String? = askIn("default", prompt)

    /**
     * Sends [prompt] on the widget's own session and returns the agent's reply,
     * or null on any failure.
     *
     * Counts the assistant turns first, sends, then polls history until a new
     * assistant turn appears and returns its text.
     */
    private suspend fun askIn(kind: String, prompt: String): String? {
        val client = clientProvider() ?: return null
        val key = askSessionKey(kind)
        // Counted before sending so the reply can be recognised as a new turn. If counting fails,
        // 0 is used, so any assistant turn already in history is taken as the reply.
        val before = runCatching { assistantTurnCount(client, key) }.getOrDefault(0)
        return try {
            // The nanoTime suffix makes each send's idempotency key unique. A null response ends
            // the ask with null.
            client.sendRpc("chat.send", GatewayParams.chatSend(key, prompt, "widget-$kind-${System.nanoTime()}"), ASK_SEND_TIMEOUT_MS) ?: return null
            awaitAssistant(client, key, before)
        } catch (e: Exception) {
            null
        }
    }

    /** Polls the history of session [key] until an assistant turn beyond
     *  [knownAssistantTurns] appears, then returns that reply's text, or null
     *  on timeout. */
    private suspend fun awaitAssistant(client: GatewayClient, key: String, knownAssistantTurns: Int): String? {
        // Polls every 600 ms until 45 s by default. That is at most about 75 polls, each
        // re-reading the whole history.
        val deadline = System.currentTimeMillis() + askTimeoutMs
        while (System.currentTimeMillis() < deadline) {
            val texts = runCatching { assistantTextsOf(client, key) }.getOrNull()
            // Turns without extractable text are dropped by assistantTexts, both here and in the
            // earlier count, so both sides count the same way.
            if (texts != null && texts.size > knownAssistantTurns) return texts.last()
            delay(ASK_POLL_MS)
        }
        return null
    }

    /** The assistant turns of session [key], paging `chat.history` until
     *  `nextOffset` stops advancing or `hasMore` is not true. */
    private suspend fun assistantTextsOf(client: GatewayClient, key: String): List<String> {
        val texts = ArrayList<String>()
        var offset = 0
        // The whole history is read: under a page cap the count stops growing once the ask
        // session outgrows it, and no reply would be seen again.
        while (true) {
            val payload = client.sendRpc("chat.history", GatewayParams.chatHistory(key, HISTORY_PAGE, offset = offset), ASK_SEND_TIMEOUT_MS) ?: return texts
            texts.addAll(assistantTexts(payload))
            val next = (payload.get("nextOffset") as? JsonPrimitive)?.let { runCatching { it.asInt }.getOrNull() }
            if (next == null || next <= offset) return texts
            offset = next
            // Paging continues only when hasMore is explicitly true. A missing or unparsable value
            // stops it.
            if (payload.get("hasMore")?.let { runCatching { it.asBoolean }.getOrDefault(false) } != true) return texts
        }
    }

    private suspend fun assistantTurnCount(client: GatewayClient, key: String): Int = assistantTextsOf(client, key).size

    /** The session key the widget of [kind] asks the agent on. */
    fun askSessionKey(kind: String): String = "companion-widget-$kind"

    /** Assistant turn texts from a `chat.history` payload. */
    private fun assistantTexts(payload: JsonObject?): List<String> {
        val array = (payload?.get("messages") as? JsonArray) ?: return emptyList()
        return array.mapNotNull { el ->
            val msg = el as? JsonObject ?: return@mapNotNull null
            // Only assistant turns (or turns without a role) count.
            if (msg.str("role") != null && msg.str("role") != "assistant") return@mapNotNull null
            messageText(msg)
        }
    }

    /** A message's text: top-level `text`, string `content`, or the `"text"`
     *  blocks of a `content` array joined by newlines. */
    private fun messageText(msg: JsonObject): String? {
        val value = msg.get("text")
        // A top-level text takes precedence. If it is blank, null is returned without looking at
        // content.
        if (value != null && value.isJsonPrimitive) return runCatching { value.asString }.getOrNull()?.takeIf { it.isNotBlank() }
        val content = msg.get("content") ?: return null
        if (content.isJsonPrimitive) return runCatching { content.asString }.getOrNull()?.takeIf { it.isNotBlank() }
        if (content.isJsonArray) {
            val text = content.asJsonArray
                .mapNotNull { block ->
                    val obj = block as? JsonObject ?: return@mapNotNull null
                    // Blocks without a type are treated as text.
                    if (obj.str("type") != null && obj.str("type") != "text") null else obj.str("text")
                }
                .joinToString("\n")
            return text.ifBlank { null }
        }
        return null
    }

    /** The last assistant turn's text from a `chat.history` payload. */
    private fun lastAssistantOf(payload: JsonObject?): String? = assistantTexts(payload).lastOrNull()

    /** The most recent assistant turn in [key]'s recent history, or null. */
    private suspend fun lastAssistantText(key: String, limit: Int = 5): String? = runCatching {
        // A blank key returns null before any RPC is made.
        if (key.isBlank()) return null
        lastAssistantOf(client().sendRpc("chat.history", GatewayParams.chatHistory(key, limit)))
    }.getOrNull()

    private fun parseAppointment(payload: JsonObject): Appointment? {
        val list = payload["events"] as? JsonArray
            ?: payload["items"] as? JsonArray
            ?: payload["appointments"] as? JsonArray
        // Takes the first entry of events/items/appointments, then a single event, then the
        // payload itself if it carries a start.
        val obj = (list?.firstOrNull() as? JsonObject)
            ?: (payload["event"] as? JsonObject)
            ?: if (payload.str("start") != null || payload.str("startMs") != null) payload else return null
        // Numeric keys win over an ISO start string. Zero or negative values count as absent.
        val start = obj.longAny("startMs", "start_at", "startTime")
            ?: obj.str("start")?.let { isoToMs(it) }
            ?: return null
        val end = obj.longAny("endMs", "end_at", "endTime") ?: obj.str("end")?.let { isoToMs(it) }
        return Appointment(
            obj.str("title") ?: obj.str("summary") ?: "Termin",
            start,
            end,
            obj.boolAny("allDay", "all_day"),
        )
    }

    /** Parses a "12:30" / "um 12:30" answer into an appointment today or, if that time has passed, tomorrow. */
    private fun parseAppointmentText(text: String): Appointment? {
        val match = Regex("(\\d{1,2}):(\\d{2})").find(text) ?: return null
        val now = LocalDateTime.now()
        val hour = match.groupValues[1].toIntOrNull() ?: return null
        val minute = match.groupValues[2].toIntOrNull() ?: return null
        // Rejects out-of-range times such as 24:00 or 7:75.
        if (hour !in 0..23 || minute !in 0..59) return null
        var start = now.toLocalDate().atTime(hour, minute)
        // A time equal to or before now moves to tomorrow. At 14:00, "13:30" yields 13:30
        // tomorrow.
        if (!start.isAfter(now)) start = start.plusDays(1)
        // The title is the text before the time, without a closing "um". "Zahnarzt: 12:30" gives
        // "Zahnarzt"; nothing before the time, or "um" alone, gives "Termin".
        val title = text.substringBefore(match.value).trim().replace(Regex("\\bum$", RegexOption.IGNORE_CASE), "")
            .trim().trimEnd(',', ';', ':', '-').ifBlank { "Termin" }
        return Appointment(title, start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }

    private fun sessionParams(): JsonObject = JsonObject().apply {
        // sessionKey is omitted entirely when blank.
        sessionKey().takeIf { it.isNotBlank() }?.let { addProperty("sessionKey", it) }
    }

    // The order is instant with Z first, then with offset, then local time in the system zone.
    private fun isoToMs(s: String): Long? = runCatching { Instant.parse(s).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        .recoverCatching { LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }
        .getOrNull()

    // ---- tolerant JSON accessors ----

    private fun JsonObject.str(key: String): String? =
        (get(key) as? JsonPrimitive)?.runCatching { asString }?.getOrNull()?.takeIf { it.isNotBlank() }

    private fun JsonObject.longAny(vararg keys: String): Long? {
        for (key in keys) {
            // Non-numeric strings fail asLong and count as absent.
            val value = (get(key) as? JsonPrimitive)?.runCatching { asLong }?.getOrNull()
            if (value != null && value > 0) return value
        }
        return null
    }

    private fun JsonObject.boolAny(vararg keys: String): Boolean {
        for (key in keys) if (get(key)?.runCatching { asBoolean }?.getOrNull() == true) return true
        return false
    }

    companion object {
        private const val TODOS_FETCH = "todos"
        private const val TODOS_ADD = "todos.add"
        private const val TODOS_UPDATE = "todos.update"
        private const val TODOS_REMOVE = "todos.remove"
        private const val HISTORY_PAGE = 40
        private const val ASK_POLL_MS = 600L
        private const val ASK_SEND_TIMEOUT_MS = 8_000L

        const val TODOS_UNAVAILABLE = "Todos gerade nicht verfügbar."
        const val WEATHER_UNAVAILABLE = "Wetter gerade nicht verfügbar."

        // How long to wait for an asked reply to appear in history.
        const val ASK_TIMEOUT_MS = 45_000L

        private val DISCONNECT_CODES = setOf("NOT_CONNECTED", "DISCONNECTED")
        private val TRANSIENT_CODES = setOf("NOT_CONNECTED", "DISCONNECTED", "RATE_LIMITED", "UNAVAILABLE")

        /** Method missing: try the next candidate method name. */
        fun RpcException.isMethodNotFound(): Boolean = isMethodNotFoundCode(code)

        /** Transient failures get [withRetry]; everything else is terminal. */
        fun RpcException.isTransient(): Boolean =
            code in TRANSIENT_CODES || rpcError?.retryable == true
    }
}
