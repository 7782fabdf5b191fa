package ai.openclaw.companion.widgets

import ai.openclaw.companion.camera.Snapshot
import com.google.gson.JsonObject

/** Everything the widgets need from the gateway. */
interface WidgetDataSource {
    fun isConnected(): Boolean

    suspend fun weather(): WeatherParser.Result

    /**
     * The result is nullable, so callers must handle having no appointment.
     */
    suspend fun nextAppointment(): Appointment?

    suspend fun todos(): TodoFetch

    /**
     * done is the target state to write, not a request to flip the current one.
     */
    suspend fun toggleTodo(item: TodoItem, done: Boolean): TodoWriteResult

    suspend fun addTodo(intent: TodoLogic.VoiceIntent): TodoWriteResult

    suspend fun removeTodo(item: TodoItem): Boolean

    /** Sends a camera snapshot request. */
    suspend fun sendSnapshot(request: JsonObject): String

    /** Sends a sequence of camera frames as a clip. */
    suspend fun sendClip(frames: List<Snapshot>): String

    /** Asks the gateway a question; by default there is no answer. */
    suspend fun ask(prompt: String): String? = null

    /** Speaks the given text; returns whether it succeeded. */
    suspend fun speak(text: String): Boolean
}
