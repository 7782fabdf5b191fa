/*
 * Always returns null, since the Nothing? return type admits no other value.
 */
package ai.openclaw.companion

private fun noOpCallback(): Nothing? {
    return null
}
