package ai.openclaw.companion.camera

/** Sends a snapshot message. */
interface SnapshotSender {
    /**
     * Suspending, so it must be called from a coroutine.
     */
    suspend fun send(message: SnapshotMessage): String
}
