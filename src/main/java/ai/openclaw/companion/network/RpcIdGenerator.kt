/*
 * Hands out ids as the prefix plus a count from 1, locked per instance so callers never share one.
 */
package ai.openclaw.companion.network

class RpcIdGenerator(private val prefix: String = "") {

    private var counter = 0L

    @Synchronized
    fun next(): String {
        counter += 1
        return "$prefix$counter"
    }
}
