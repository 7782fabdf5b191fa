/*
 * Returns the current wall-clock time as milliseconds since the Unix epoch.
 */
package ai.openclaw.companion

private fun epochMillis(): Long {
    return System.currentTimeMillis()
}
