package ai.openclaw.companion.voice

/** A tiny process-global bridge: code calls [emit] with a transcript, and an
 *  owner [install]s a handler that receives it and [clear]s it again. Default
 *  [handler] is null so an [emit] without a handler is a harmless no-op. */
object VoiceTranscriptSink {
    @Volatile
    var handler: ((String, String, String?) -> Unit)? = null
        private set

    /** Token of whoever installed the current handler. */
    @Volatile private var owner: Any? = null

    /** Install the forwarder for [owner]. Overwrites a prior handler; [clear]
     *  restores the no-op. */
    fun install(owner: Any, handler: (role: String, text: String, preferredLanguage: String?) -> Unit) {
        this.owner = owner
        this.handler = handler
    }

    /** Clear the forwarder ONLY when [owner] is the token that installed it.
     *  Compares by reference, so a stale owner can't remove a newer handler. */
    fun clear(owner: Any) {
        // Reference inequality means an equal but distinct token cannot clear the handler.
        if (this.owner !== owner) return
        this.owner = null
        handler = null
    }

    /** Forward one transcript to the installed handler; no-op otherwise.
     *  Returns true if it was routed to a handler, false when none is
     *  installed or it threw. */
    fun emit(role: String, text: String): Boolean {
        // The handler is read once into h, so a concurrent clear after the null check cannot null
        // it before the call.
        val h = handler ?: return false
        // emit always passes null as preferredLanguage. runCatching turns a throwing handler into
        // false, so handler exceptions never reach the caller.
        return runCatching { h(role, text, null) }.isSuccess
    }
}
