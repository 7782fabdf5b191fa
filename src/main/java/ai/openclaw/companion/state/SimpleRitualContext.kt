package ai.openclaw.companion.state

import java.time.ZonedDateTime

/**
 * Assembles the ritual spoken-lines provider. Every source is an injected
 * suspend lambda; the defaults return `null`, and the clock defaults to the
 * system clock ([now]).
 */
class SimpleRitualContext(
    private val now: () -> ZonedDateTime = { ZonedDateTime.now() },
    private val weather: suspend () -> String? = { null },
    private val appointment: suspend (tomorrow: Boolean) -> String? = { null },
    private val todo: suspend () -> String? = { null },
    private val todoCount: suspend () -> Int? = { null },
) : RitualContext {
    override suspend fun weatherLine(): String? = weather()
    // The no-argument overload means today. It passes false to the same appointment lambda.
    override suspend fun nextAppointmentLine(): String? = appointment(false)
    override suspend fun nextAppointmentLine(tomorrow: Boolean): String? = appointment(tomorrow)
    override suspend fun openTodoLine(): String? = todo()
    override suspend fun openTodoCount(): Int? = todoCount()
    // The property and the method are both named now, so invoke() calls the constructor lambda
    // rather than recursing.
    override fun now(): ZonedDateTime = now.invoke()
}
