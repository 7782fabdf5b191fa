/*
 * Test double for VoiceServiceBridge that appends every startSession transcript and every spoken
 * text to thread-safe lists and answers starts with the scriptable startResult. Tests move
 * sessionState themselves through setState. failSessionsWith turns later starts into failures and
 * fills both error fields. withGatewayClient runs the action only when a client was passed in, and
 * does nothing otherwise.
 */
package ai.openclaw.companion.voice

import ai.openclaw.companion.network.GatewayClient
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Test double — scripted session replies, recorded starts/speech. */
internal class FakeVoiceBridge(private val client: GatewayClient? = null) : VoiceServiceBridge {
  private val _state = MutableStateFlow(RealtimeState.IDLE)
  override val sessionState: StateFlow<RealtimeState> = _state

  @Volatile override var sessionError: String? = null
    private set

  @Volatile override var sessionErrorCode: String? = null
    private set

  val sessions = CopyOnWriteArrayList<String>()
  val spoken = CopyOnWriteArrayList<String>()

  /** Returned by startSession; false makes session starts fail. */
  @Volatile var startResult: Boolean = true

  /** Script a session-create failure carrying a Gateway error `code`. */
  fun failSessionsWith(code: String, message: String? = null) {
    startResult = false
    sessionErrorCode = code
    // Without a message, the text is built from the code, so code "x" gives "talk.session.create:
    // x".
    sessionError = message ?: "talk.session.create: $code"
  }

  override suspend fun withGatewayClient(action: suspend (GatewayClient) -> Unit) { client?.let { action(it) } }

  override fun startSession(transcript: String): Boolean {
    sessions.add(transcript)
    return startResult
  }

  override suspend fun speak(text: String): Boolean {
    spoken.add(text)
    // Speaking always reports success, so tests only check what was recorded.
    return true
  }

  fun setState(state: RealtimeState) { _state.value = state }
}
