package ai.openclaw.companion.voice

import ai.openclaw.companion.network.GatewayClient
import ai.openclaw.companion.network.GatewayParams
import ai.openclaw.companion.network.RpcException
import ai.openclaw.companion.network.RpcTimeoutException
import com.google.gson.JsonObject
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

/**
 * Text bridge to the agent session via the gateway's `chat.send` RPC, polling `chat.history`
 * for the first new assistant message. Failures are not thrown; they map to an [AgentAnswer]
 * carrying an error code.
 *
 * No gateway client, or a client that is not connected, yields `NOT_CONNECTED`; this class
 * never opens a connection itself. `client.isConnected()` is the only readiness signal.
 */
class VoiceAnswerClient(
  private val clientProvider: () -> GatewayClient?,
  /**
   * Session to bridge to. `null` or blank → [DEFAULT_SESSION_KEY].
   */
  private val sessionKey: () -> String? = { null },
  private val answerTimeoutMs: Long = ANSWER_TIMEOUT_MS,
  private val pollMs: Long = POLL_MS,
  private val sendTimeoutMs: Long = SEND_TIMEOUT_MS,
  private val historyTimeoutMs: Long = HISTORY_TIMEOUT_MS,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
  suspend fun ask(text: String): AgentAnswer {
    val message = text.trim()
    if (message.isBlank()) {
      // The transcript keeps the untrimmed input here. Every other result uses the trimmed
      // message.
      return AgentAnswer(text = null, errorCode = "EMPTY", userText = text)
    }
    val client = clientProvider()
      ?: return AgentAnswer(text = null, errorCode = "NOT_CONNECTED", userText = message)
    if (!client.isConnected) {
      return AgentAnswer(text = null, errorCode = "NOT_CONNECTED", userText = message)
    }
    val target = sessionKey()?.trim()?.takeIf { it.isNotBlank() } ?: DEFAULT_SESSION_KEY
    // Count the assistant messages already present so the poll can spot the new reply.
    val baseline = try {
      assistantTexts(client, target).size
    } catch (_: Exception) {
      // A failed or timed-out read, like an RpcException.
      -1
    }
    try {
      val params = GatewayParams.chatSend(target, message, "voice-${System.nanoTime()}")
      client.sendRpc("chat.send", params, sendTimeoutMs)
    } catch (e: RpcException) {
      return AgentAnswer(text = null, errorCode = e.code, userText = message)
    } catch (_: RpcTimeoutException) {
      return AgentAnswer(text = null, errorCode = "TIMEOUT", userText = message)
    } catch (e: Exception) {
      return AgentAnswer(text = null, errorCode = e.javaClass.simpleName, userText = message)
    }
    // A failed baseline read gives -1. Polling then starts at index 0, so the first assistant
    // message in history counts as the reply.
    val start = if (baseline < 0) 0 else baseline
    val deadline = clock() + answerTimeoutMs
    var lastError: String? = null
    // The deadline is only checked before each read. A slow read can overrun it by up to
    // historyTimeoutMs. At 45_000 / 600 ms this allows at most about 75 polls.
    while (clock() < deadline) {
      val messages: List<String> = try {
        assistantTexts(client, target)
      } catch (e: RpcException) {
        lastError = e.code
        emptyList()
      } catch (e: Exception) {
        // A history read that exceeds historyTimeoutMs lands here, and its exception class name
        // becomes lastError.
        lastError = e.javaClass.simpleName
        emptyList()
      }
      if (messages.size > start) {
        // This returns the earliest message past the baseline, not the latest. If several replies
        // land between polls, only the first is used.
        return AgentAnswer(text = messages[start], errorCode = null, userText = message)
      }
      sleep(pollMs)
    }
    // lastError is never cleared by a later successful poll. The most recent read failure is
    // therefore reported in place of TIMEOUT.
    return AgentAnswer(text = null, errorCode = lastError ?: "TIMEOUT", userText = message)
  }

  private suspend fun assistantTexts(client: GatewayClient, sessionKey: String): List<String> {
    // Walk the chat.history cursor so the baseline/poll sees every assistant message instead of
    // a single page. Bounded: historyTimeoutMs and a strictly-increasing offset. The whole history
    // is read: under a page cap the count stops growing once the session outgrows it.
    return withTimeout(historyTimeoutMs) {
      val texts = ArrayList<String>()
      var offset = 0
      while (true) {
        val payload = client.sendRpc(
          "chat.history",
          GatewayParams.chatHistory(sessionKey, HISTORY_LIMIT, offset = offset),
          historyTimeoutMs,
        ) ?: break
        texts += assistantTextsOf(payload)
        val nextOffset = payload.get("nextOffset")?.takeIf { it.isJsonPrimitive }
          ?.let { runCatching { it.asInt }.getOrNull() }
        // A missing, non-integer or non-advancing cursor ends paging. This keeps the same page
        // from being read twice.
        if (nextOffset == null || nextOffset <= offset) break
        offset = nextOffset
        // A missing or non-boolean hasMore counts as false.
        val hasMore = payload.get("hasMore")?.let { runCatching { it.asBoolean }.getOrDefault(false) } ?: false
        if (!hasMore) break
      }
      texts
    }
  }

  companion object {
    internal const val ANSWER_TIMEOUT_MS: Long = 45_000
    internal const val POLL_MS: Long = 600
    /** Timeout for the chat.send RPC. */
    internal const val SEND_TIMEOUT_MS: Long = 8_000
    /** Page size for the baseline/poll chat.history read. */
    internal const val HISTORY_LIMIT: Int = 20
    /** Timeout for each chat.history RPC and for the whole paged history read. */
    internal const val HISTORY_TIMEOUT_MS: Long = 8_000
    internal const val DEFAULT_SESSION_KEY: String = "agent:main:main"

    /**
     * Every assistant text in a raw `chat.history` payload, in order. Messages without a
     * role are counted as well.
     */
    fun assistantTextsOf(payload: JsonObject?): List<String> =
      payload?.get("messages")?.takeIf { it.isJsonArray }?.asJsonArray
        ?.mapNotNull { element -> element.takeIf { it.isJsonObject }?.asJsonObject }
        ?.mapNotNull { message ->
          val role = message.get("role")?.takeIf { it.isJsonPrimitive }
            ?.let { runCatching { it.asString }.getOrNull() }
          // Elements without a string role are treated as assistant messages.
          if (role != null && role != "assistant") null else messageText(message)
        }
        .orEmpty()

    fun messageText(obj: JsonObject): String? {
      // A non-blank top-level text wins over content.
      obj.get("text")?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asString }.getOrNull() }
        ?.takeIf { it.isNotBlank() }?.let { return it }
      val content = obj.get("content") ?: return null
      return when {
        content.isJsonPrimitive -> runCatching { content.asString }.getOrNull()?.takeIf { it.isNotBlank() }
        content.isJsonArray -> content.asJsonArray
          .mapNotNull {
            val part = it.takeIf { e -> e.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val type = part.get("type")?.takeIf { t -> t.isJsonPrimitive }
              ?.let { t -> runCatching { t.asString }.getOrNull() }
            // Parts with no type are kept. If the joined text is blank, the result is null.
            if (type != null && type != "text") return@mapNotNull null
            part.get("text")?.takeIf { t -> t.isJsonPrimitive }
              ?.let { t -> runCatching { t.asString }.getOrNull() }
          }
          .joinToString("\n")
          .takeIf { it.isNotBlank() }
        else -> null
      }
    }
  }
}
