/*
 * An IllegalArgumentException for bad setup codes, so generic argument-error handlers catch it
 * too.
 */
package ai.openclaw.companion.network

class InvalidSetupCodeException(message: String) : IllegalArgumentException(message)
