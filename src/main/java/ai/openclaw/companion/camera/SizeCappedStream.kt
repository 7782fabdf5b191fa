package ai.openclaw.companion.camera

import java.io.ByteArrayOutputStream

/**
 * Collects bytes until a write would exceed [cap]; such a write is dropped
 * and [exceeded] is set.
 */
class SizeCappedStream(private val cap: Int = SnapshotEncoder.MAX_BYTES) {
    private val out = ByteArrayOutputStream()
    var exceeded = false
        private set

    fun write(bytes: ByteArray, offset: Int, length: Int) {
        // An oversized write is dropped whole, not truncated; later smaller writes can still fit
        // after exceeded is set.
        if (out.size() + length > cap) {
            exceeded = true
            return
        }
        out.write(bytes, offset, length)
    }

    fun toByteArray(): ByteArray = out.toByteArray()
}
